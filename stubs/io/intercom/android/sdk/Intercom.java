// Stand-in for the Intercom messaging SDK's client (no Intercom server can be had): logs the user and events,
// keeps the messages that Intercom pushes bring and lists them in IntercomMessengerActivity.
package io.intercom.android.sdk;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Intercom {
    private static final String TAG = "Intercom";
    private static Intercom client;

    final List<String> conversations = new ArrayList<>();
    private final Application application;

    private Intercom(Application application) {
        this.application = application;
    }

    public static void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(application);
        Log.i(TAG, "initialize " + appId);
    }

    public static Intercom client() {
        return client;
    }

    public void registerIdentifiedUser(String userId) {
        Log.i(TAG, "user " + userId);
    }

    public void registerUnidentifiedUser() {
        Log.i(TAG, "anonymous user");
    }

    public void updateUser(Map<String, ?> attributes) {
        Log.i(TAG, "update " + attributes);
    }

    public void logEvent(String name, Map<String, ?> data) {
        Log.i(TAG, "event " + name + " " + data);
    }

    /** An Intercom push (extra "receiver" = "intercom_sdk") adds its "message" and opens the conversations. */
    public void openGCMMessage(Intent intent) {
        if ("intercom_sdk".equals(intent.getStringExtra("receiver"))) {
            conversations.add(intent.getStringExtra("message"));
            displayConversationsList();
        }
    }

    public void displayConversationsList() {
        application.startActivity(new Intent(application, IntercomMessengerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
