/*
 * Sends one analytics event, made of a name and a map of string values, through
 * Analytics.trackAnalyticEvent on a background thread. There is no result and no callback.
 */
package com.privatro.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.privatro.android.util.Analytics;

import java.util.HashMap;

/**
 * Tracks an analytics event off the main thread.
 * 
 */
public class TrackAnalyticEventTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String name;
    /**
     * Only the reference is stored, so the map's contents at the time the background work runs are
     * what gets sent.
     */
    private HashMap<String, String> values;

    public TrackAnalyticEventTask(Context context, String name, HashMap<String, String> values) {
        this.context = context;
        this.name = name;
        this.values = values;
    }

    protected Void track(Void... params) {
        Analytics.trackAnalyticEvent(context, name, values);
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return track(params);
    }
}
