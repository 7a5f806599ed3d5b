/*
 * Downloads a product's SVG as a string on a background thread, over the transport registered
 * under "restClient". The response goes once to the callback on the main thread. A malformed URL
 * yields a null response, and cancellation drops the callback instead of delivering.
 */
package com.privatro.android.task;

import android.os.AsyncTask;

import com.privatro.android.ServiceLocator;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class ProductSvgFetchTask extends AsyncTask<String, Integer, HttpResponse<String>> {
    private static final String TAG = ProductSvgFetchTask.class.getSimpleName();

    private ProductSvgCallback callback;

    public ProductSvgFetchTask(ProductSvgCallback callback) {
        this.callback = callback;
    }

    protected HttpResponse<String> fetchProductSvg(String... productIds) {
        HttpResponse<String> response = null;
        // Progress 0 is published at the start; this class does not override onProgressUpdate.
        publishProgress(0);
        if (!isCancelled()) {
            try {
                // Only the first id is used. The URL is built inside the try, so a malformed
                // result is caught and logged.
                String productUrl = ApiHelper.productSvgUrl(productIds[0]);
                HttpTransport httpTransport = (HttpTransport) ServiceLocator.getService("restClient");
                URL url = new URL(productUrl);
                response = httpTransport.get(url, new StringParser());
            } catch (MalformedURLException e) {
                Logger.logException(TAG, e);
            }
        }

        return response;
    }

    protected void deliverResult(HttpResponse<String> response) {
        if (callback != null) {
            callback.onProductSvgFetched(response);
            // Cleared after delivery so the callback fires once.
            callback = null;
        }
    }

    protected void cancelDelivery(HttpResponse<String> response) {
        callback = null;
    }

    @Override
    protected HttpResponse<String> doInBackground(String[] productIds) {
        return fetchProductSvg(productIds);
    }

    @Override
    protected void onPostExecute(HttpResponse<String> result) {
        deliverResult(result);
    }

    @Override
    protected void onCancelled(HttpResponse<String> result) {
        cancelDelivery(result);
    }
}
