// Stand-in for the obfuscated analytics client com.a.a.a_2 (its server can't be had): logs what it is given.
package com.a.a;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final String TAG = "a_2";
    private static final Map<String, a_2> instances = new HashMap<>();

    private final String token;
    private String userId;

    private a_2(String token) {
        this.token = token;
    }

    /** The one client for a project token. */
    public static synchronized a_2 a(String token, Context context) {
        a_2 client = instances.get(token);
        if (client == null) {
            client = new a_2(token);
            instances.put(token, client);
        }
        return client;
    }

    /** Identifies the user that later events belong to. */
    public void a(String userId) {
        this.userId = userId;
        Log.i(TAG, token + " identify " + userId);
    }

    /** Goes back to an anonymous user. */
    public void b() {
        userId = null;
        Log.i(TAG, token + " anonymous");
    }

    public void a(String event, Map<String, String> properties) {
        Log.i(TAG, token + " track " + event + " user=" + userId + " " + properties);
    }
}
