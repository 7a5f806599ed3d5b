/*
 * Turns a JSON array response into a list of Collection models, one per element, in array order.
 * parseToObject forwards to parse for callers that use the generic Parser interface.
 */
package com.privatro.android.net.parse;

import com.privatro.android.model.Collection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;

/**
 * Parser to take JSON string and map to list of {@link Collection} models.
 * 
 */
public class CollectionListParser implements Parser {

    private static final String TAG = CollectionListParser.class.getSimpleName();

    public List<Collection> parse(String response) {
        List<Collection> collections = new ArrayList<Collection>();
        try {
            // Null or empty text skips parsing and yields an empty list, never null.
            if (response != null && response.length() > 0) {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    collections.add(new Collection(object));
                }
            }
        } catch (JSONException e) {
            // A failing element ends the loop, and the list keeps what was built before it; for
            // example, a bad third element returns two collections.
            Logger.logException(TAG, e);
        }
        return collections;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
