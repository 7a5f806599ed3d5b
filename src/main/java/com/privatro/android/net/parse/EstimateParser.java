/*
 * Turns a JSON object response into an Estimate model. parseToObject forwards to parse for callers
 * that use the generic Parser interface.
 */
package com.privatro.android.net.parse;

import com.privatro.android.model.Estimate;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;

/**
 * Parser to take JSON string and map to map type of {@link Estimate}.
 * 
 */
public class EstimateParser implements Parser {

    private static final String TAG = EstimateParser.class.getSimpleName();

    public Estimate parse(String response) {
        Estimate estimate = null;
        try {
            // Null input returns null without logging. Empty or malformed text, or a JSONException
            // from Estimate, is logged and also gives null.
            if (response != null) {
                JSONObject object = new JSONObject(response);
                estimate = new Estimate(object);
            }
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
        return estimate;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
