/*
 * Turns a JSON object response into a PromoCode. parseToObject forwards to parse for callers that
 * use the generic Parser interface.
 */
package com.privatro.android.net.parse;

import com.privatro.android.util.StringUtils;
import com.privatro.android.model.PromoCode;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;

/**
 * Parser to take JSON string and map to a {@link PromoCode}.
 * 
 */
public class PromoCodeParser implements Parser {

    private static final String TAG = PromoCodeParser.class.getSimpleName();

    public PromoCode parse(String response) {
        PromoCode promo = null;
        // Text that StringUtils.isEmpty reports as empty returns null without logging. Only
        // malformed JSON, or a JSONException from PromoCode, is logged.
        if (!StringUtils.isEmpty(response)) {
            try {
                JSONObject object = new JSONObject(response);
                promo = new PromoCode(object);
            } catch (JSONException e) {
                Logger.logException(TAG, e);
            }
        }
        return promo;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
