/*
 * Sets up the Zendesk SDK's shared ZendeskConfig instance with fixed account values, then hands it
 * the user's identity and opens its contact form.
 */
package com.privatro.android.util;

import android.app.Activity;
import android.content.Context;

import com.zendesk.b.f;
import com.zendesk.sdk.ZendeskConfig;

/**
 * Static helpers around the Zendesk support client.
 */
public final class ZendeskHelper {

    private ZendeskHelper() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    /** The callback hears the access token, or the error. */
    public static void initZendesk(Context context, f<String> callback) {
        ZendeskConfig.INSTANCE.init(context, "YOUR_ZENDESK_URL", "YOUR_ZENDESK_APP_ID",
                "YOUR_ZENDESK_CLIENT_ID", callback);
    }

    public static void setIdentity(String userId, String firstName, String lastName, String email) {
        // The display name joins first and last name with a space and trims it, so null parts drop
        // out. A first name alone gives just that name with no trailing space, and both null give
        // an empty string.
        ZendeskConfig.INSTANCE.setIdentity(userId, ((firstName == null ? "" : firstName) + " "
                + (lastName == null ? "" : lastName)).trim(), email);
    }

    public static void showSupport(Activity activity) {
        ZendeskConfig.INSTANCE.showContactForm(activity);
    }
}
