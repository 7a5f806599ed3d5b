// Stand-in for Flurry's FlurryAgent (its server can't be had, and the served
// com.flurry.android:analytics 12.1-13.1 has no onStartSession(Context, String)): logs the sessions.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
        Log.i("FlurryAgent", "session start " + apiKey + " " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.i("FlurryAgent", "session end " + context.getClass().getName());
    }
}
