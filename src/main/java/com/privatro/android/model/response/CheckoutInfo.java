/*
 * Reads a checkout reply: errors first through the base constructor, then the invoice number and
 * state in that order. A missing "invoice_number" leaves both fields null, and a missing "state"
 * leaves only state null.
 */
package com.privatro.android.model.response;

import com.privatro.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutInfo extends BaseResponse {
    
    private static final String tag = CheckoutInfo.class.getSimpleName();
    
    private String invoiceNumber;
    private String state;
    
    public CheckoutInfo(JSONObject object) {
        super(object);
        try {
            invoiceNumber = object.getString("invoice_number");
            state = object.getString("state");
        } catch (JSONException e) {
            Logger.logException(tag, e);
        }
    }
    
    public String getInvoiceNumber() {
        return invoiceNumber;
    }
    
}
