/*
 * Turns a JSON object response into a Template tied to the template id given at construction.
 * parseToObject forwards to parse for callers that use the generic Parser interface.
 */
package com.privatro.android.net.parse;

import com.privatro.android.model.Template;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;

/**
 * Parser to take JSON string and map to a {@link Template} model.
 * 
 */
public class TemplateParser implements Parser {

    private static final String TAG = TemplateParser.class.getSimpleName();

    /**
     * This id is passed to the Template constructor along with the parsed object.
     */
    private String templateId;

    public TemplateParser(String templateId) {
        this.templateId = templateId;
    }

    public Template parse(String response) {
        Template template = null;
        try {
            // Null input returns null without logging. Empty or malformed text, or Template's own
            // JSONException, is logged and gives null.
            if (response != null) {
                template = new Template(new JSONObject(response), templateId);
            }
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
        return template;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
