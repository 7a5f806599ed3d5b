/*
 * Parses the "error" member of a server JSON reply into a flag and a list of messages. Response
 * classes run it first through super before reading their own fields. An array is tried first, and
 * the member is read as an object only when the array gave nothing.
 */
package com.privatro.android.model.response;

import com.privatro.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse {
    
    private static final String tag = BaseResponse.class.getSimpleName();
    
    private boolean hasError = false;
    private List<String> errors = new ArrayList<String>();
    
    public BaseResponse(JSONObject object) {
        if (object.has("error")) {
            try {
                JSONArray array = object.getJSONArray("error");
                for (int i = 0; i < array.length(); i++) {
                    hasError = true;
                    String error = array.getString(i); 
                    // Everything from the word "Exception" on is cut off, including any text after
                    // it: "TimeoutException: read failed" becomes "Timeout".
                    int index = error.indexOf("Exception");
                    if (index >= 0) {
                        error = error.substring(0, index);
                    }
                    errors.add(error);
                }
            }
            catch (JSONException e) {
                // not an array; read as an object below
            }
            // An empty array also leaves hasError false, so this read runs too, fails on the
            // array, and is only logged.
            if (!hasError) { 
                try {
                    JSONObject errorObject = object.getJSONObject("error");
                    if (errorObject != null) {
                        hasError = true;
                        // hasError is already true here, so if neither key exists the flag stays
                        // set with no message added.
                        errors.add(errorObject.has("Exception") ? errorObject.getString("Exception") : errorObject.getString("message"));
                    }
                } 
                catch (JSONException e) {
                    Logger.logException(tag, e);
                }
            }
        }
    }
    
    public boolean hasError() {
        return hasError;
    }
    
    public List<String> getErrors() {
        return errors;
    }
    
}
