/*
 * Sends one analytics event, with a name, category, action, label and extra parameters, through
 * Analytics.trackEvent on a background thread. There is no result and no callback.
 */
package com.privatro.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.privatro.android.util.Analytics;

import java.util.Map;

/**
 * Tracks an analytics event off the main thread.
 * 
 */
public class TrackEventTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String name;
    private String category;
    private String action;
    private String label;
    /**
     * This field shares its name with track's varargs parameter, so inside track it must be
     * reached as this.params.
     */
    private Map<String, String> params;

    public TrackEventTask(Context context, String name, String category, String action, String label, Map<String, String> params) {
        this.context = context;
        this.name = name;
        this.category = category;
        this.action = action;
        this.label = label;
        this.params = params;
    }

    protected Void track(Void... params) {
        // this.params is the stored map; a bare params here would refer to the unused Void
        // varargs.
        Analytics.trackEvent(context, name, category, action, label, this.params);
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return track(params);
    }
}
