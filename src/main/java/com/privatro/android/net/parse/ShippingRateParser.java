/*
 * Turns a JSON object whose keys name shipping options into a list of ShippingOption, each built
 * from its key and its nested object. parseToObject forwards to parse for generic Parser callers.
 */
package com.privatro.android.net.parse;

import com.privatro.android.model.ShippingOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;

public class ShippingRateParser implements Parser {

    private static final String TAG = ShippingRateParser.class.getSimpleName();

    public List<ShippingOption> parse(String response) {
        List<ShippingOption> options = new ArrayList<ShippingOption>();
        try {
            JSONObject object = new JSONObject(response);
            // Options follow keys() order; for example, {"ground":{...},"express":{...}} gives two
            // options.
            Iterator<String> iterator = object.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                // A value that is not an object throws and ends the loop; the options built before
                // it are kept and returned.
                JSONObject optionObject = object.getJSONObject(key);
                options.add(new ShippingOption(key, optionObject));
            }
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
        return options;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
