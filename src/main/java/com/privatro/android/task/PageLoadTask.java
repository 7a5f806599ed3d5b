/*
 * Fetches one page of recent documents as raw text on a background thread and shows the given view
 * for the duration of the load. The execute parameters are collection, slug and an optional page
 * number. On completion the view is hidden and the response, or null on failure, goes to the
 * callback once. Cancelling only drops the callback.
 */
package com.privatro.android.task;

import android.os.AsyncTask;
import android.view.View;

import com.privatro.android.ServiceLocator;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.util.Logger;

import java.net.URL;

/**
 * Fetches raw text on a background thread.
 * 
 */
public class PageLoadTask extends AsyncTask<String, Void, HttpResponse<String>> {

    private static final String TAG = PageLoadTask.class.getSimpleName();

    private PageLoadCallback callback;

    private View view;

    public PageLoadTask(PageLoadCallback callback, View view) {
        this.callback = callback;
        this.view = view;
    }

    protected HttpResponse<String> fetch(String... params) {
        try {
            // At least collection and slug are required; with fewer than two parameters the index
            // error is caught below and null is returned.
            String collection = params[0];
            String slug = params[1];

            String page = null;
            if (params.length > 2) {
                page = params[2];
            }
            // A missing, null or empty page falls back to "1".
            if (page == null || page.isEmpty()) {
                page = "1";
            }

            if (!isCancelled()) {
                HttpTransport client = (HttpTransport) ServiceLocator.getService("restClient");
                URL url = new URL(ApiHelper.recentDocumentsUrl(collection, slug, page));
                // The transport is looked up under "restClient" on each fetch, and StringParser
                // keeps the body as the raw string.
                return client.get(url, new StringParser());
            }
        } catch (Exception exception) {
            // Any failure here, such as a malformed URL or an error from the transport, is logged
            // and gives null.
            Logger.logException(TAG, exception);
        }
        return null;
    }

    protected void deliverResult(HttpResponse<String> response) {
        // The view is hidden before delivery, whether or not the response is null.
        view.setVisibility(View.GONE);
        if (callback != null) {
            callback.onPageLoaded(response);
            callback = null;
        }
    }

    protected void clearCallback(HttpResponse<String> response) {
        callback = null;
    }

    @Override
    protected HttpResponse<String> doInBackground(String... params) {
        return fetch(params);
    }

    @Override
    protected void onCancelled(HttpResponse<String> response) {
        clearCallback(response);
    }

    @Override
    protected void onPostExecute(HttpResponse<String> response) {
        deliverResult(response);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This runs on the main thread before doInBackground, so the view is visible while the
        // fetch runs.
        view.setVisibility(View.VISIBLE);
    }
}
