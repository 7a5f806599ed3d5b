/*
 * Fetches the raw text at a full URL on a background thread and delivers the response once to the
 * PageCallback on the main thread. The URL is the first execute parameter. Cancelling drops the
 * callback instead of delivering.
 */
package com.privatro.android.task;

import android.os.AsyncTask;

import com.privatro.android.ServiceLocator;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches raw text on a background thread.
 * 
 */
public class PageUrlTask extends AsyncTask<String, Void, HttpResponse<String>> {

    private static final String TAG = PageUrlTask.class.getSimpleName();

    private PageCallback callback;

    public PageUrlTask(PageCallback callback) {
        this.callback = callback;
    }

    protected HttpResponse<String> fetch(String... params) {
        // Only the first parameter is read.
        String url = params[0];
        HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
        try {
            // The transport is looked up before this check, so the lookup happens even for a task
            // that is already cancelled.
            if (!isCancelled()) {
                return transport.get(new URL(url), new StringParser());
            }
        } catch (MalformedURLException e) {
            // Only a malformed URL is caught here; it is logged and the result is null.
            Logger.logException(TAG, e);
        }
        return null;
    }

    protected void deliverResult(HttpResponse<String> response) {
        if (callback != null) {
            callback.onPageLoaded(response);
            // The callback is released after use, so the response is delivered at most once.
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
}
