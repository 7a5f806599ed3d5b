// Stand-in for the Zendesk support SDK's set-up and contact screen (no Zendesk server can be had): keeps the
// identity, shows the contact form as a dialog and logs what is sent from it.
package com.zendesk.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.zendesk.b.a_2;
import com.zendesk.b.f;

import java.util.UUID;

public enum ZendeskConfig {
    INSTANCE;

    private String url;
    private String externalId;
    private String name;
    private String email;

    /** Reports an access token, or an error when a setting is missing. */
    public void init(Context context, String url, String appId, String clientId, f<String> callback) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(clientId)) {
            callback.a(new a_2("Zendesk is not configured"));
            return;
        }
        this.url = url;
        callback.a(UUID.randomUUID().toString());
    }

    /** The anonymous identity that requests are sent under. */
    public void setIdentity(String externalId, String name, String email) {
        this.externalId = externalId;
        this.name = name;
        this.email = email;
    }

    /** Shows the contact form; Send hands the request on (logged here). */
    public void showContactForm(Activity activity) {
        final EditText message = new EditText(activity);
        message.setHint("How can we help?");
        new AlertDialog.Builder(activity)
                .setTitle("Contact us")
                .setView(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("Zendesk", "request to " + url + " from " + name + " <" + email + "> ("
                                + externalId + "): " + message.getText());
                    }
                })
                .show();
    }
}
