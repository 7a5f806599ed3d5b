/*
 * Receives the loaded product with its template attached, or null.
 */
package com.privatro.android.task;

import com.privatro.android.model.Product;

public interface ProductLoadCallback extends ContextProvider {
    void onProductLoaded(Product product);
}
