/*
 * Sends a name-change body with PUT to the user endpoint for the request's user id and token,
 * showing a progress view while it runs. The response, parsed as a plain string, goes to an
 * EditNameListener on the UI thread at most once. Any failure yields null.
 */
package com.privatro.android.task;

import android.os.AsyncTask;
import android.view.View;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.EditNameRequest;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.util.Logger;

import java.net.URL;

public class EditNameTask extends AsyncTask<EditNameRequest, Void, HttpResponse<String>> {

    private static final String TAG = EditNameTask.class.getSimpleName();

    private View progressView;
    private EditNameListener listener;

    public EditNameTask(EditNameListener listener, View progress) {
        this.listener = listener;
        progressView = progress;
    }

    @Override
    protected HttpResponse<String> doInBackground(EditNameRequest... params) {

        HttpResponse<String> response = null;

        try {

            // Only the first request is used. Calling execute with no arguments throws here, and
            // the catch below turns that into a null result.
            EditNameRequest request = params[0];

            String json = request.getBody();
            String userId = request.getUserId();
            String token = request.getToken();

            if (!isCancelled()) {
                HttpTransport client = (HttpTransport) ServiceLocator.getService("restClient");
                // Both the user id and the token are passed to userUrl to build the address.
                URL    url    = new URL(ApiHelper.userUrl(userId, token));

                response = client.put(url, json, new StringParser());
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
        // onPreExecute runs on the UI thread before doInBackground, so the view is visible for the
        // whole request.
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCancelled(HttpResponse<String> result) {
        // A cancelled run hides the progress view and drops the listener without calling it.
        progressView.setVisibility(View.GONE);
        clearListener(result);
    }

    protected void deliverResult(HttpResponse<String> result) {

        // Hidden before the listener runs, whether the result is null or not.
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
