/*
 * Runs a sign-in request off the UI thread and passes the string response to a LoginListener on
 * the UI thread, at most once. Any exception, including a call with no Credentials, is logged and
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
 * Posts the body from the first Credentials to the sessions endpoint, with progressView shown
 * while it runs.
 */
public class LoginTask extends AsyncTask<Credentials, Void, HttpResponse<String>> {

    private static final String TAG = LoginTask.class.getSimpleName();

    private View progressView;
    private LoginListener listener;

    public LoginTask(LoginListener listener, View progress) {
        this.listener = listener;
        progressView = progress;
    }

    @Override
    protected HttpResponse<String> doInBackground(Credentials... params) {

        HttpResponse<String> response = null;

        try {
            Credentials credentials = params[0];

            String json = credentials.getBody();

            // The transport is looked up before the cancel check, unlike in SignUpTask and
            // EditNameTask. A cancelled task still skips the post and returns null.
            HttpTransport client = (HttpTransport) ServiceLocator.getService("restClient");

            if (!isCancelled()) {
                URL    url    = new URL(ApiHelper.sessionsUrl());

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
        // Runs on the UI thread before doInBackground, so the progress view shows for the whole
        // request; deliverResult and onCancelled hide it again.
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCancelled(HttpResponse<String> result) {
        // A cancelled run hides the progress view and drops the listener without calling it.
        progressView.setVisibility(View.GONE);
        clearListener(result);
    }

    protected void deliverResult(HttpResponse<String> result) {

        progressView.setVisibility(View.GONE);

        // The listener is cleared after its call, so a second deliverResult still hides the
        // progress view but calls nothing.
        if (listener != null) {

            listener.onResult(result);
            listener = null;
        }
    }

    protected void clearListener(HttpResponse<String> result) {
        listener = null;
    }
}
