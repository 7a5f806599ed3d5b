package com.privatro.android.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in session that LoginDialog and SignUpDialog store, and the headers sent with every
 * request.
 */
public final class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();

    private static final String[] SESSION_KEYS = {"api_token", "user_id", "email", "first_name", "last_name"};

    private SessionManager() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    /**
     * True while a token is stored and its expiry (epoch milliseconds) lies ahead.
     */
    public static boolean isLoggedIn(Context context) {
        return !StringUtils.isEmpty(PreferenceStore.getString("api_token", context))
                && PreferenceStore.getLong("api_token_expires_at_epoch", context) > DateUtils.currentTimeMillis();
    }

    /**
     * A new map on every call, so callers may add to it.
     */
    public static Map<String, String> getRequestHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("UDID", DeviceInfo.getAndroidId(context));
        headers.put("App-Version", DeviceInfo.getAppVersion());
        headers.put("App-Version-Code", String.valueOf(DeviceInfo.getAppVersionCode()));
        return headers;
    }

    public static void logout(Context context) {
        for (String key : SESSION_KEYS) {
            PreferenceStore.setString(key, null, context);
        }
        PreferenceStore.setLong("api_token_expires_at_epoch", 0, context);
    }

    /**
     * Records the running version code, logging when it differs from the one stored by an
     * earlier launch.
     */
    public static void handleVersionUpgrade(Context context) {
        long previous = PreferenceStore.getLong("appVersionCode", context);
        int current = DeviceInfo.getAppVersionCode();
        if (previous != current) {
            Logger.logInfo(TAG, String.format("Upgraded from version %d to %d", previous, current));
            PreferenceStore.setLong("appVersionCode", current, context);
        }
    }
}
