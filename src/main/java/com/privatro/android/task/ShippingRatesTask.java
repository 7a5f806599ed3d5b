/*
 * Downloads a shipping rates JSON from a fixed URL on a background thread and parses it with
 * ShippingRateParser into ShippingOption models. The response goes once to the callback on the
 * main thread, and cancelling drops the callback instead.
 */
package com.privatro.android.task;

import android.os.AsyncTask;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.ShippingOption;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.ShippingRateParser;
import com.privatro.android.util.Logger;

import java.net.URL;
import java.util.List;

public class ShippingRatesTask extends AsyncTask<Void, Void, HttpResponse<List<ShippingOption>>> {

    private static final String TAG = ShippingRatesTask.class.getSimpleName();

    private ShippingRatesCallback callback;

    public ShippingRatesTask(ShippingRatesCallback callback) {
        this.callback = callback;
    }

    protected HttpResponse<List<ShippingOption>> fetchShippingRates(Void... params) {
        try {
            if (!isCancelled()) {
                HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
                // The endpoint is fixed, and no execute parameters are read.
                URL url = new URL("http://shop-assets.example/static/shipping_rates.json");
                // The transport applies ShippingRateParser to the body, so the callback gets a
                // typed list instead of text.
                return transport.get(url, new ShippingRateParser());
            }
        } catch (Exception exception) {
            // Any exception is logged, and the callback then receives null.
            Logger.logException(TAG, exception);
        }
        return null;
    }

    protected void deliverResult(HttpResponse<List<ShippingOption>> response) {
        if (callback != null) {
            callback.onShippingRatesLoaded(response);
            // The callback is released after use, so the response is delivered at most once.
            callback = null;
        }
    }

    protected void clearCallback(HttpResponse<List<ShippingOption>> response) {
        callback = null;
    }

    @Override
    protected HttpResponse<List<ShippingOption>> doInBackground(Void... params) {
        return fetchShippingRates(params);
    }

    @Override
    protected void onCancelled(HttpResponse<List<ShippingOption>> response) {
        clearCallback(response);
    }

    @Override
    protected void onPostExecute(HttpResponse<List<ShippingOption>> response) {
        deliverResult(response);
    }
}
