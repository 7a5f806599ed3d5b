/*
 * Turns a JSON object response into a single Product, paired with the product id given at
 * construction. parseToObject forwards to parse for callers that use the generic Parser interface.
 */
package com.privatro.android.net.parse;

import com.privatro.android.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;

/**
 * Parser to take JSON string and map to a {@link Product} model.
 * 
 */
public class ProductParser implements Parser {

    private static final String TAG = ProductParser.class.getSimpleName();

    /**
     * This id goes to the Product constructor with the parsed object, so each parser instance is
     * bound to one product.
     */
    private String productId;

    public ProductParser(String productId) {
        this.productId = productId;
    }

    public Product parse(String response) {
        Product product = null;
        try {
            // Null or empty text returns null without parsing; a JSON error is logged and also
            // gives null.
            if (response != null && response.length() > 0) {
                JSONObject object = new JSONObject(response);
                product = new Product(object, productId);
            }
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
        return product;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
