/*
 * Registers a user off the UI thread and hands the string response to a SignUpListener on the UI
 * thread, at most once. Any exception, including a call with no Credentials, is logged and
 * delivered as null.
 */
package com.privatro.android.task;

import android.os.AsyncTask;
import android.view.View;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.Credentials;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.util.Logger;

import java.net.URL;

/**
 * Posts the body from the first Credentials to the users endpoint, with progressView shown while
 * the request runs.
 */
public class SignUpTask extends AsyncTask<Credentials, Void, HttpResponse<String>> {

    private static final String TAG = SignUpTask.class.getSimpleName();

    private View progressView;
    private SignUpListener listener;

    public SignUpTask(SignUpListener listener, View progress) {
        this.listener = listener;
        progressView = progress;
    }

    @Override
    protected HttpResponse<String> doInBackground(Credentials... params) {

        HttpResponse<String> response = null;

        try {
            // Only the first Credentials is read; any further arguments are ignored.
            Credentials credentials = params[0];
            String json = credentials.getBody();

            // A cancelled task skips the lookup and the post and returns null, which onCancelled
            // then receives instead of the listener.
            if (!isCancelled()) {
                HttpTransport client = (HttpTransport) ServiceLocator.getService("restClient");
                URL    url    = new URL(ApiHelper.usersUrl());

                response = client.post(url, json, new StringParser());

            }

        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse<String> result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the UI thread before doInBackground, so the view stays visible for
        // the whole request.
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCancelled(HttpResponse<String> result) {
        // A cancelled run hides the progress view and drops the listener without calling it.
        progressView.setVisibility(View.GONE);
        clearListener(result);
    }

    protected void deliverResult(HttpResponse<String> result) {

        // Hidden on every delivery, before the listener runs and even if the listener was already
        // cleared.
        progressView.setVisibility(View.GONE);

        if (listener != null) {

            listener.onResult(result);
            listener = null;
        }
    }

    protected void clearListener(HttpResponse<String> result) {
        listener = null;
    }
}
