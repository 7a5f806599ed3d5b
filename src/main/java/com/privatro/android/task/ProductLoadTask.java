/*
 * Fetches a product by id from the repository and saves it locally. It then fetches and saves the
 * product's template and attaches it, all off the main thread. A missing product or template
 * delivers null. Cancellation clears the callback, so nothing is delivered.
 */
package com.privatro.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.privatro.android.model.Product;
import com.privatro.android.model.Template;
import com.privatro.android.repository.ProductRepository;
import com.privatro.android.repository.TemplateRepository;
import com.privatro.android.util.Logger;

public class ProductLoadTask extends AsyncTask<String, Void, Product> {
    private static final String TAG = ProductLoadTask.class.getSimpleName();

    private ProductLoadCallback callback;
    /**
     * The context used for the local saves; the callback's own context is not used here.
     */
    private Context context;

    public ProductLoadTask(ProductLoadCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    protected Product loadProduct(String... productIds) {
        Product product = null;

        // Only the first id is used, so execute needs at least one.
        final String productId = productIds[0];
        if (!isCancelled()) {
            product = ProductRepository.getProduct(productId);
            if (product != null) {
                // The product is saved before its template is fetched. It stays saved even when a
                // missing template turns the result into null.
                Product.save(context, product);
                Template template = TemplateRepository.getTemplate(product.getTemplateId());
                if (template != null) {
                    Template.save(context, template);
                    product.setTemplate(template);
                }
                else {
                    product = null;
                    Logger.log(TAG, "Problem retrieving template");
                }
            }
            else {
                Logger.log(TAG, "Problem retrieving product");
            }
        }

        return product;
    }

    protected void deliverProduct(Product product) {
        if (callback != null) {
            callback.onProductLoaded(product);
            // Nulling the callback allows only one delivery.
            callback = null;
        }
    }

    protected void cancelDelivery(Product product) {
        callback = null;
    }

    @Override
    protected Product doInBackground(String[] productIds) {

        return loadProduct(productIds);
    }

    @Override
    protected void onPostExecute(Product result) {
        deliverProduct(result);
    }

    @Override
    protected void onCancelled(Product result) {
        cancelDelivery(result);
    }
}
