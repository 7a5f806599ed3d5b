/*
 * Receives the product's SVG response as text, or null when the request URL could not be built.
 */
package com.privatro.android.task;

import com.privatro.android.net.HttpResponse;

public interface ProductSvgCallback extends ContextProvider {
    void onProductSvgFetched(HttpResponse<String> response);
}
