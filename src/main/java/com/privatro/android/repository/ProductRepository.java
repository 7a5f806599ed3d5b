/*
 * Fetches products from the remote REST API through static calls: one fetches a single product by
 * id, two fetch lists. Each builds a GET URL, takes the HttpTransport registered as "restClient"
 * in ServiceLocator and parses the response with a product parser, returning the body only on HTTP
 * 200. On another status, or a malformed URL (which is logged), getProduct returns null while the
 * list methods return a new empty list.
 */
package com.privatro.android.repository;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.Product;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.ProductListParser;
import com.privatro.android.net.parse.ProductParser;
import com.privatro.android.util.Logger;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wraps the remote REST API for accessing products from the server.
 */
public final class ProductRepository {

    /**
     * Throwing here keeps the class static-only, even against reflective construction.
     */
    private ProductRepository() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    private static final String tag = ProductRepository.class.getSimpleName();

    /**
     * The id is inserted into the path without URL encoding and is also given to ProductParser;
     * callers must handle a null result.
     */
    public static Product getProduct(String productId) {
        String urlStr = String.format(Locale.US, "%s/%s/%s", "https://api2.giftshop.example", "api/v5/products", productId);
        try {
            URL url = new URL(urlStr);
            HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
            HttpResponse response = transport.get(url, new ProductParser(productId));
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return (Product) response.getBody();
            }
        }
        catch (MalformedURLException e) {
            Logger.logException(tag, e);
        }
        return null;
    }
    
    public static List<Product> getProducts() {
        List<Product> prods = new ArrayList<Product>();
        // since is fixed at 1, and unlike getProductsIncludingInactive no include_inactive flag is
        // sent.
        String urlStr = String.format(Locale.US, "%s/%s?since=1", "https://api2.giftshop.example", "api/v5/products");
        try {
            URL url = new URL(urlStr);
            HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
            HttpResponse response = transport.get(url, new ProductListParser());
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return (List) response.getBody();
            }
        }
        catch (MalformedURLException e) {
            Logger.logException(tag, e);
        }
        return prods;
    }
    
    public static List<Product> getProductsIncludingInactive(long since) {
        List<Product> prods = new ArrayList<Product>();
        // Locale.US keeps the since digits ASCII, so 1500 gives since=1500 under any device
        // locale.
        String urlStr = String.format(Locale.US, "%s/%s?include_inactive=true&since=%d", "https://api2.giftshop.example", "api/v5/products", since);
        try {
            URL url = new URL(urlStr);
            HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
            HttpResponse response = transport.get(url, new ProductListParser());
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return (List) response.getBody();
            }
        }
        catch (MalformedURLException e) {
            Logger.logException(tag, e);
        }
        return prods;
    }
}
