package com.privatro.android.net.parse;

import com.privatro.android.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;

/**
 * Parser to take JSON string and map to list of {@link Product} models.
 * 
 */
public class ProductListParser implements Parser {

    private static final String TAG = ProductListParser.class.getSimpleName();

    /**
     * Never returns null. Null or empty input gives an empty list, and a JSON error keeps the
     * products parsed before it. Products use the one-argument constructor: id from the JSON.
     */
    public List<Product> parse(String response) {
        List<Product> products = new ArrayList<Product>();
        try {
            if (response != null && response.length() > 0) {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    products.add(new Product(object));
                }
            }
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
        return products;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
