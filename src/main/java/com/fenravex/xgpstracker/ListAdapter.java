package com.fenravex.xgpstracker;

import android.content.Context;
import android.widget.ArrayAdapter;

/** ListView adapter of strings; the third argument is not used by its callers (null). */
public class ListAdapter extends ArrayAdapter<String> {

	public ListAdapter(Context context, String[] items, int[] icons) {
		super(context, android.R.layout.simple_list_item_1, items);
	}
}
