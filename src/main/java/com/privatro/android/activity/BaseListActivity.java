/*
 * ListActivity base with the same lifecycle wiring as BaseActivity. One ActivityHelper is made in
 * onCreate, runs the analytics session from onStart to onStop, and checks the network on every
 * onResume.
 */
package com.privatro.android.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.privatro.android.activity.helper.ActivityHelper;

public class BaseListActivity extends ListActivity {

	private ActivityHelper helper;

	/**
	 * Valid only once onCreate has run, because helper is null until then.
	 */
	protected void setupNavigation(String selectedItem) {
		helper.setupNavigation(selectedItem);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		helper = new ActivityHelper(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		helper.checkNetwork();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		helper.startSession();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		helper.endSession();
	}
}
