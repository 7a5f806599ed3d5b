/*
 * Reports a card-sent analytics event with the given category and action on a background thread;
 * it returns nothing and has no callback.
 */
package com.privatro.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.privatro.android.util.Analytics;

public class ShareEventTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String eventCategory;
    private String eventAction;

    public ShareEventTask(Context context, String eventCategory, String eventAction) {
        this.context = context;
        this.eventCategory = eventCategory;
        this.eventAction = eventAction;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The Context is held strongly until the task finishes.
        Analytics.trackCardSent(context, eventCategory, eventAction);
        return null;
    }
}
