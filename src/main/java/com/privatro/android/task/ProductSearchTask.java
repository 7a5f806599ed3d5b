/*
 * Looks up, on a background thread, the products for a slice of a collection's product ids,
 * querying the products content provider once per id. Each product found is published as progress
 * and forwarded to the callback along with the collection name. The full list then goes to
 * onSearchComplete on the main thread. Cancelling stops further lookups, suppresses progress and
 * the final result, and drops the callback.
 */
package com.privatro.android.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.privatro.android.model.Collection;
import com.privatro.android.model.Product;
import com.privatro.android.provider.ProductsContract;
import com.privatro.android.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Loads the products of a collection off the main thread.
 * 
 */
public class ProductSearchTask extends AsyncTask<Void, Product, List<Product>> {

    /**
     * Log lines from this task carry NavItemSearchTask's simple name.
     */
    private static final String TAG = NavItemSearchTask.class.getSimpleName();

    private Collection collection;
    private int startIndex;
    /**
     * These bound the half-open range of positions in getProductIds(); for example, 0 and 5 query
     * the first five ids.
     */
    private int endIndex;

    private SearchCallback callback;

    public ProductSearchTask(int startIndex, int endIndex, Collection collection, SearchCallback callback) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.collection = collection;
        this.callback = callback;
    }

    protected List<Product> searchProducts(Void... params) {
        // This stays null only when the task is already cancelled at the start.
        List<Product> templates = null;
        if (!isCancelled()) {
            long startTime = Calendar.getInstance().getTimeInMillis();
            templates = new ArrayList<Product>();
            ContentResolver resolver = callback.getContext().getContentResolver();
            // Starting at -1 means the first increment gives position 0.
            int index = -1;
            for (String productId : collection.getProductIds()) {
                if (isCancelled()) {
                    // The partial list goes to onCancelled, which discards it and clears the
                    // callback.
                    return templates;
                }
                index++;
                if (index < startIndex) {
                    continue;
                }
                if (index >= endIndex) {
                    // This uses continue rather than break, so ids past the range are still
                    // iterated but cause no queries.
                    continue;
                }
                // The selection matches the productId column against the id as text.
                Cursor cursor = resolver.query(ProductsContract.CONTENT_URI, ProductsContract.COLUMNS,
                        "productId = ?", new String[] { String.valueOf(productId) }, null);
                if (cursor != null) {
                    // Only the first matching row is used. An id with no row adds nothing, so the
                    // list can be shorter than the range.
                    if (cursor.moveToFirst()) {
                        Product template = new Product(cursor, callback.getContext(), false);
                        templates.add(template);
                        publishProgress(template);
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            }
            long stopTime = Calendar.getInstance().getTimeInMillis();
            Logger.log(TAG, "Search took " + (stopTime - startTime) + " ms and found " + templates.size() + " products");
        }
        return templates;
    }

    protected void deliverResult(List<Product> templates) {
        if (callback != null) {
            callback.onSearchComplete(templates);
            // The callback is released after use, so the result is delivered at most once.
            callback = null;
        }
    }

    protected void deliverProgress(Product... templates) {
        // The base method runs first; then each progress call forwards one product, in the order
        // found, with the collection name.
        super.onProgressUpdate(templates);
        if (!isCancelled()) {
            callback.onProductProgress(templates[0], collection.getName());
        }
    }

    protected void clearCallback(List<Product> templates) {
        callback = null;
    }

    @Override
    protected List<Product> doInBackground(Void... params) {
        return searchProducts(params);
    }

    @Override
    protected void onCancelled(List<Product> templates) {
        clearCallback(templates);
    }

    @Override
    protected void onPostExecute(List<Product> templates) {
        deliverResult(templates);
    }

    @Override
    protected void onProgressUpdate(Product... templates) {
        deliverProgress(templates);
    }
}
