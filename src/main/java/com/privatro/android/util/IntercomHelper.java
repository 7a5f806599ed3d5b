package com.privatro.android.util;

import android.app.Application;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import io.intercom.android.sdk.Intercom;

/**
 * Static helpers around the Intercom messaging client. initialize must run first.
 */
public final class IntercomHelper {

    private IntercomHelper() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    public static void initialize(Application application) {
        Intercom.initialize(application, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
    }

    /**
     * Without a user id the user is registered anonymously and the other values are not sent.
     */
    public static void registerUser(String userId, String firstName, String lastName, String email) {
        if (StringUtils.isEmpty(userId)) {
            Intercom.client().registerUnidentifiedUser();
            return;
        }
        Intercom.client().registerIdentifiedUser(userId);
        updateUserInfo(firstName, lastName, email);
    }

    public static void updateUserInfo(String firstName, String lastName, String email) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("name", ((firstName == null ? "" : firstName) + " "
                + (lastName == null ? "" : lastName)).trim());
        attributes.put("email", email);
        Intercom.client().updateUser(attributes);
    }

    public static void logEvent(String name, Map<String, ?> data) {
        Intercom.client().logEvent(name, data);
    }

    /** Opens the conversations when the intent came from an Intercom push. */
    public static void handlePush(Intent intent) {
        Intercom.client().openGCMMessage(intent);
    }

    public static void showConversations() {
        Intercom.client().displayConversationsList();
    }
}
