// Stand-in for Google Analytics v3's EasyTracker (its server can't be had): logs each screen start and stop.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.i("EasyTracker", "start " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i("EasyTracker", "stop " + activity.getClass().getName());
    }
}
