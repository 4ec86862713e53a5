/*
 * Shows the find-route layout under the shared toolbar menu of MyBaseActivity and sets the
 * screen's title.
 */
package com.fenravex.xgpstracker;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

public class FindRouteActivity extends MyBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_route);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.find_route_title));
	}
}
