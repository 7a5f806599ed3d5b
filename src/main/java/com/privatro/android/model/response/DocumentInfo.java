/*
 * Reads a document reply: errors first through the base constructor, then message, document id and
 * image in that order. The first missing key stops the rest, so an error-only reply leaves all
 * three null and getDocumentId returns null.
 */
package com.privatro.android.model.response;

import com.privatro.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentInfo extends BaseResponse {
    
    private static final String tag = DocumentInfo.class.getSimpleName();

    private String message;
    private String documentId;
    private String image;

    public DocumentInfo(JSONObject object) {
        super(object);
        try {
            message = object.getString("message");
            documentId = object.getString("document_id");
            image = object.getString("image");
        } catch (JSONException e) {
            Logger.logException(tag, e);
        }
    }
    
    public String getDocumentId() {
        return documentId;
    }

}
