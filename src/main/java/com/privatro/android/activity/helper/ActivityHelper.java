/*
 * Performs shared activity chores through a weak reference, so the helper does not keep the
 * activity alive, and each method does nothing once the activity is gone. It toasts when there is
 * no connection and opens and closes Flurry and EasyTracker sessions together. It also builds an
 * action-bar spinner of navigation categories from the tag_list array plus titles in the
 * NavCategoryContract provider. Picking a different category starts its activity and finishes the
 * current one.
 */
package com.privatro.android.activity.helper;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.privatro.android.R;
import com.privatro.android.adapter.NavCategoryAdapter;
import com.privatro.android.activity.CollectionActivity;
import com.privatro.android.activity.ProductListingActivity;
import com.privatro.android.util.ImageManager;
import com.privatro.android.util.NetworkUtil;
import com.privatro.android.util.StringUtils;
import com.privatro.android.provider.NavCategoryContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityHelper {

	private WeakReference<Activity> activityRef;
	
	public ActivityHelper(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}
		
	public void checkNetwork() {
		if (activityRef.get() != null && !NetworkUtil.isConnected(activityRef.get())) {
			Toast.makeText(activityRef.get(), R.string.no_network, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Pair with endSession: the base activities call this from onStart and endSession from onStop.
	 */
	public void startSession() {
		if (activityRef.get() != null) {
	        FlurryAgent.onStartSession(activityRef.get(), "YOUR_FLURRY_API_KEY");
	        EasyTracker.getInstance(activityRef.get()).activityStart(activityRef.get());
		}
    }

	public void endSession() {
		if (activityRef.get() != null) {
			FlurryAgent.onEndSession(activityRef.get());
	        EasyTracker.getInstance(activityRef.get()).activityStop(activityRef.get());
		}
    }
	
	public void setupNavigation(final String selectedItem) {
		if (activityRef.get() != null) {
			List<String> list = new ArrayList<String>(Arrays.asList(activityRef.get().getResources().getStringArray(R.array.tag_list)));
			
			// indexOf gives -1 for an unknown item, which Math.max turns into 0, the first entry.
			int selectedIx = Math.max(0, list.indexOf(selectedItem));
			
			Cursor cursor = activityRef.get().getContentResolver().query(NavCategoryContract.CONTENT_URI, NavCategoryContract.COLUMNS, null, null, null);

			if (cursor != null) {
				// Provider titles go after the array entries, skipping empty titles and any
				// already listed. A title equal to selectedItem moves the selection to that
				// title's index. selectedItem must not be null.
				while (cursor.moveToNext()) {
					String name = cursor.getString(NavCategoryContract.COLUMN_INDEXES.get("title"));

					if (!list.contains(name) && !StringUtils.isEmpty(name)) {
						list.add(name);
					}

					if (selectedItem.equals(name)) {
						selectedIx = list.indexOf(name);
					}
				}

				cursor.close();
			}
			
			NavCategoryAdapter adapter = new NavCategoryAdapter(activityRef.get(), R.layout.spinner_item, list);

			Spinner spinner = new Spinner(activityRef.get());
			spinner.setAdapter(adapter);
			ImageManager.setBackgroundCompat(activityRef.get().getResources().getDrawable(R.drawable.spinner_ab_default), spinner);

			spinner.setSelection(selectedIx);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					// The spinner also reports its starting selection; comparing with selectedItem
					// keeps that report from relaunching the current screen.
					String item = view.getTag().toString();

					if (!item.equals(selectedItem)) {
						Intent intent;

						if (item.equals("collections")) {
							intent = new Intent(activityRef.get(), CollectionActivity.class);						
						} else {
							intent = new Intent(activityRef.get(), ProductListingActivity.class);
							intent.putExtras(ProductListingActivity.createArguments("navCategory", item, null));						
						}

						activityRef.get().startActivity(intent);

						// Leaving the collections screen sets RESULT_OK on it before it finishes.
						if (selectedItem.equals("collections")) {
							activityRef.get().setResult(Activity.RESULT_OK);
						}
						
						activityRef.get().finish();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// nothing to do
				}
			});

			// Hook it all up
			ActionBar actionBar = activityRef.get().getActionBar();

			// Without an action bar, the spinner is built but never shown.
			if (actionBar != null) {
				actionBar.setCustomView(spinner);
				actionBar.setDisplayShowCustomEnabled(true);
			}
		}
	}
}
