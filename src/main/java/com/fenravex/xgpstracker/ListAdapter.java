package com.fenravex.xgpstracker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** ListView adapter of strings; icons (may be null) puts a drawable at the start of each row. */
public class ListAdapter extends ArrayAdapter<String> {
	private final int[] icons;

	public ListAdapter(Context context, String[] items, int[] icons) {
		super(context, android.R.layout.simple_list_item_1, items);
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		if (icons != null) view.setCompoundDrawablesRelativeWithIntrinsicBounds(icons[position], 0, 0, 0);
		return view;
	}
}
