/*
 * Turns a JSON object response into a DocumentInfo model. parseToObject forwards to parse for
 * callers that use the generic Parser interface.
 */
package com.privatro.android.net.parse;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.model.response.DocumentInfo;
import com.privatro.android.util.Logger;

/**
 * Parser to take JSON string and map to map type of {@link DocumentInfo}.
 * 
 */
public class DocumentInfoParser implements Parser {

    private static final String TAG = DocumentInfoParser.class.getSimpleName();

    public DocumentInfo parse(String response) {
        DocumentInfo info = null;
        try {
            JSONObject object = new JSONObject(response);
            info = new DocumentInfo(object);
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
        // This is null when the text is not a JSON object or when DocumentInfo throws
        // JSONException; the error is only logged.
        return info;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
