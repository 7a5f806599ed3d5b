/*
 * Fetches lists of product collections from the remote REST API through static calls. Each method
 * formats a GET URL, takes the HttpTransport registered as "restClient" in ServiceLocator and
 * parses the response with CollectionListParser. On HTTP 200 it returns the parsed body cast to a
 * list. Any other status, or a malformed URL (which is logged), yields a new empty list instead.
 */
package com.privatro.android.repository;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.Collection;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.CollectionListParser;
import com.privatro.android.util.Logger;
import com.privatro.android.util.StringUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wraps the remote REST API for accessing product collections from the server.
 */
public final class CollectionRepository {

    /**
     * Throwing here keeps the class static-only, even against reflective construction.
     */
    private CollectionRepository() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    private static final String tag = CollectionRepository.class.getSimpleName();

    /**
     * Asks for collections with since fixed at 1 and no include_inactive flag. The body is an
     * unchecked cast, so its element type is whatever CollectionListParser produced.
     */
    public static List<Collection> getCollections() {
        List<Collection> colls = new ArrayList<Collection>();
        String urlStr = String.format("%s/%s?since=1", "https://api2.giftshop.example", "api/v5/product_collections");
        try {
            URL url = new URL(urlStr);
            HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
            HttpResponse response = transport.get(url, new CollectionListParser());
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return (List) response.getBody();
            }
        }
        catch (MalformedURLException e) {
            Logger.logException(tag, e);
        }
        return colls;
    }

    public static List<Collection> getCollectionsIncludingInactive(long since) {
        List<Collection> colls = new ArrayList<Collection>();
        // Locale.US keeps the %d digits ASCII whatever the device locale, so since 1500 yields
        // since=1500.
        String urlStr = String.format(Locale.US, "%s/%s?include_inactive=true&since=%d", "https://api2.giftshop.example", "api/v5/product_collections", since);
        try {
            URL url = new URL(urlStr);
            HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
            HttpResponse response = transport.get(url, new CollectionListParser());
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return (List) response.getBody();
            }
        }
        catch (MalformedURLException e) {
            Logger.logException(tag, e);
        }
        return colls;
    }

    /**
     * Returns an empty list without any request when StringUtils.isEmpty reports either argument
     * empty. Username and token go into the path and query exactly as passed, since String.format
     * does no URL encoding.
     */
    public static List<Collection> getUserCollections(String username, String apiToken) {
        List<Collection> colls = new ArrayList<Collection>();
        if ((StringUtils.isEmpty(username)) || (StringUtils.isEmpty(apiToken))) {
            return colls;
        }
        String urlStr = String.format("%s/%s/%s/collections?api_token=%s", "https://api2.giftshop.example", "api/v5/users", username, apiToken);
        try {
            URL url = new URL(urlStr);
            HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
            HttpResponse response = transport.get(url, new CollectionListParser());
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return (List) response.getBody();
            }
        }
        catch (MalformedURLException e) {
            Logger.logException(tag, e);
        }
        return colls;
    }
}
