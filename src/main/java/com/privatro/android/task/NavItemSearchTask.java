/*
 * Looks up, on a background thread, the products for a slice of a nav item's card templates,
 * querying the products content provider once per template id. Each product found is published as
 * progress and forwarded to the callback along with the nav item title. The full list then goes to
 * onSearchComplete on the main thread. Cancelling stops further lookups, suppresses progress and
 * the final result, and drops the callback.
 */
package com.privatro.android.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.privatro.android.model.CardTemplate;
import com.privatro.android.model.NavItem;
import com.privatro.android.model.Product;
import com.privatro.android.provider.ProductsContract;
import com.privatro.android.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Loads the products of a nav item off the main thread.
 * 
 */
public class NavItemSearchTask extends AsyncTask<Void, Product, List<Product>> {

    private static final String TAG = NavItemSearchTask.class.getSimpleName();

    private NavItem navItem;
    /**
     * These bound the half-open range of positions in getCardTemplates(); for example, startIndex
     * 10 and endIndex 20 query positions 10 through 19.
     */
    private int startIndex;
    private int endIndex;

    private SearchCallback callback;

    public NavItemSearchTask(int startIndex, int endIndex, NavItem navItem, SearchCallback callback) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.navItem = navItem;
        this.callback = callback;
    }

    protected List<Product> searchNavItem(Void... params) {
        // This stays null only when the task is already cancelled at the start.
        List<Product> templates = null;
        if (!isCancelled()) {
            long startTime = Calendar.getInstance().getTimeInMillis();
            templates = new ArrayList<Product>();
            ContentResolver resolver = callback.getContext().getContentResolver();
            // Starting at -1 means the first increment gives position 0.
            int index = -1;
            for (CardTemplate t : navItem.getCardTemplates()) {
                if (isCancelled()) {
                    // The partial list goes to onCancelled, which discards it and clears the
                    // callback.
                    return templates;
                }
                index++;
                if (index < startIndex) {
                    continue;
                }
                // This uses continue rather than break, so templates past the range are still
                // iterated but cause no queries.
                if (index >= endIndex) {
                    continue;
                }
                int templateId = t.getTemplateId();
                Cursor cursor = resolver.query(ProductsContract.CONTENT_URI, ProductsContract.COLUMNS,
                        "productId = ?", new String[] { String.valueOf(templateId) }, null);
                if (cursor != null) {
                    // Only the first matching row is used. A template with no row adds nothing, so
                    // the list can be shorter than the range.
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
            // The elapsed time and the count are written to the log only.
            Logger.log(TAG, "Search took " + (stopTime - startTime) + " ms and found " + templates.size() + " products");
        }
        return templates;
    }

    protected void deliverResult(List<Product> templates) {
        // The callback is cleared after use, so the result is delivered at most once.
        if (!isCancelled() && callback != null) {
            callback.onSearchComplete(templates);
            callback = null;
        }
    }

    protected void deliverProgress(Product... templates) {
        // The base method runs first; then each progress call forwards one product, in the order
        // found, with the nav item title.
        super.onProgressUpdate(templates);
        if (!isCancelled()) {
            callback.onProductProgress(templates[0], navItem.getTitle());
        }
    }

    protected void clearCallback(List<Product> templates) {
        callback = null;
    }

    @Override
    protected List<Product> doInBackground(Void... params) {
        return searchNavItem(params);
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
