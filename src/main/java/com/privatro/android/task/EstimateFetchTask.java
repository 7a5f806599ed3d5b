/*
 * Posts a product order as JSON to the order estimate endpoint on a background thread, using the
 * transport registered under "restClient". The parsed response and the caller's refresh flag go to
 * the callback once, on the main thread. A malformed endpoint URL delivers a null response. A
 * cancel before the request sends nothing, and onCancelled drops the callback instead of
 * delivering.
 */
package com.privatro.android.task;

import android.os.AsyncTask;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.Estimate;
import com.privatro.android.model.ProductOrder;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.EstimateParser;
import com.privatro.android.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class EstimateFetchTask extends AsyncTask<ProductOrder, Void, HttpResponse<Estimate>> {
    private static final String TAG = EstimateFetchTask.class.getSimpleName();

    private EstimateCallback callback;
    /**
     * Handed back unchanged with the result.
     */
    private boolean refresh;

    public EstimateFetchTask(EstimateCallback callback, boolean refresh) {
        this.callback = callback;
        this.refresh = refresh;
    }

    protected HttpResponse<Estimate> fetchEstimate(ProductOrder... orders) {

        HttpResponse<Estimate> response = null;

        // Only the first order is used, so execute must be given at least one.
        final ProductOrder order = orders[0];
        try {
            HttpTransport httpTransport = (HttpTransport) ServiceLocator.getService("restClient");
            // The cancel check comes after the transport lookup but before the network call, so a
            // task cancelled by then sends no request.
            if (!isCancelled()) {
                URL url = new URL(ApiHelper.orderEstimateUrl());
                response = httpTransport.post(url, order.toJson(), new EstimateParser());
            }
        } catch (MalformedURLException e) {
            Logger.logException(TAG, e);
        }

        return response;
    }

    protected void deliverResult(HttpResponse<Estimate> result) {
        if (callback != null) {
            callback.onEstimateFetched(result, refresh);
            // Clearing the callback keeps delivery to a single call.
            callback = null;
        }
    }

    protected void cancelDelivery(HttpResponse<Estimate> response) {
        callback = null;
    }

    @Override
    protected HttpResponse<Estimate> doInBackground(ProductOrder[] orders) {

        return fetchEstimate(orders);
    }

    @Override
    protected void onPostExecute(HttpResponse<Estimate> result) {
        deliverResult(result);
    }

    @Override
    protected void onCancelled(HttpResponse<Estimate> result) {
        cancelDelivery(result);
    }
}
