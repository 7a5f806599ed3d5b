/*
 * Holds shared services in a static map keyed by name; initialize must run before getService and
 * registers one HTTP client under restClient.
 */
package com.privatro.android;

import android.content.Context;

import com.privatro.android.net.UrlConnectionHttpClient;

import java.util.HashMap;
import java.util.Map;

public final class ServiceLocator {
    private static Map<String, Object> services;


    public static Object getService(String serviceName) {
        if (services == null) {
            throw new IllegalStateException("You must call initialize before obtaining a service");
        }

        return services.get(serviceName);
    }

    /**
     * Each call replaces the map and discards earlier entries; the client gets the application
     * context.
     */
    public static void initialize(Context context) {
        services = new HashMap<String, Object>();

        UrlConnectionHttpClient client = new UrlConnectionHttpClient(context.getApplicationContext());
        services.put("restClient", client);
    }

}
