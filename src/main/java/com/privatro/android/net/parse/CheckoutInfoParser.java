/*
 * Turns a JSON object response into a CheckoutInfo model. parseToObject is the generic Parser
 * entry point and forwards to parse, so both paths give the same result.
 */
package com.privatro.android.net.parse;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.model.response.CheckoutInfo;
import com.privatro.android.util.Logger;

/**
 * Parser to take JSON string and map to map type of {@link CheckoutInfo}.
 * 
 */
public class CheckoutInfoParser implements Parser {

    private static final String TAG = CheckoutInfoParser.class.getSimpleName();

    public CheckoutInfo parse(String response) {
        CheckoutInfo info = null;
        try {
            JSONObject object = new JSONObject(response);
            info = new CheckoutInfo(object);
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
        // This is null when the text is not a JSON object or when CheckoutInfo throws
        // JSONException; the error is only logged.
        return info;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
