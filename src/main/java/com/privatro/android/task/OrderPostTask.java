/*
 * Posts an order request's JSON to the orders endpoint on a background thread and passes the
 * parsed CheckoutInfo response to an OrderListener on the UI thread. Exceptions during the post
 * are logged and produce a null result. A cancel clears the listener without calling it.
 */
package com.privatro.android.task;

import android.os.AsyncTask;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.OrderRequest;
import com.privatro.android.model.response.CheckoutInfo;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.CheckoutInfoParser;
import com.privatro.android.util.Logger;

import java.net.URL;

public class OrderPostTask extends AsyncTask<Void, Void, HttpResponse<CheckoutInfo>> {

    private static final String TAG = OrderPostTask.class.getSimpleName();

    private OrderRequest request;
    private OrderListener listener;

    public OrderPostTask(OrderRequest request, OrderListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    protected HttpResponse<CheckoutInfo> doInBackground(Void... params) {

        HttpResponse<CheckoutInfo> response = null;

        // request must not be null, because toJson runs outside the logged try block.
        String json = request.toJson();

        try {
            if (!isCancelled()) {
                // The cancel check guards only the service lookup and the post; the JSON is
                // already built by this point.
                HttpTransport client = (HttpTransport) ServiceLocator.getService("restClient");
                URL    url    = new URL(ApiHelper.ordersUrl());

                response = client.post(url, json, new CheckoutInfoParser());

            }
        } catch (Exception e) {
            // Covers the service lookup, URL building and post; response stays null and is still
            // delivered.
            Logger.logException(TAG, e);
        }

        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse<CheckoutInfo> result) {
        deliverResult(result);
    }

    @Override
    protected void onCancelled(HttpResponse<CheckoutInfo> result) {
        // AsyncTask calls this instead of onPostExecute after a cancel, so onOrderResult is never
        // reached for a cancelled task.
        clearListener(result);
    }

    protected void deliverResult(HttpResponse<CheckoutInfo> result) {

        // Every result, null included, goes to onOrderResult. The listener is then cleared so it fires
        // at most once.
        if (listener != null) {

            listener.onOrderResult(result);
            listener = null;
        }
    }

    protected void clearListener(HttpResponse<CheckoutInfo> result) {
        listener = null;
    }
}
