package com.privatro.android.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.privatro.android.util.ImageManager;
import com.privatro.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Builds the API URLs and moves images between the network and the image cache.
 */
public final class ApiHelper {

    private static final String TAG = ApiHelper.class.getSimpleName();

    private static final String API = "https://api2.giftshop.example/api/v5";
    private static final String BUCKET = "https://example-production.s3.amazonaws.com/";

    private ApiHelper() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    public static String templateUrl(String templateId) {
        return API + "/templates/" + templateId;
    }

    public static String productSvgUrl(String productId) {
        return API + "/products/" + productId + "/svg";
    }

    public static String sessionsUrl() {
        return API + "/sessions";
    }

    public static String usersUrl() {
        return API + "/users";
    }

    public static String userUrl(String userId, String token) {
        return API + "/users/" + userId + "?api_token=" + token;
    }

    public static String documentsUrl() {
        return API + "/documents";
    }

    public static String recentDocumentsUrl(String userId, String token, String page) {
        return API + "/users/" + userId + "/documents?api_token=" + token + "&page=" + page;
    }

    public static String orderEstimateUrl() {
        return API + "/orders/estimate";
    }

    public static String ordersUrl() {
        return API + "/orders";
    }

    /**
     * The code is typed by the user, so it is encoded.
     */
    public static String promoCodeUrl(String code, String token) {
        return API + "/promo_codes/" + Uri.encode(code) + "?api_token=" + token;
    }

    /**
     * Downloads the launcher image for the slug into the image cache, keyed by its URL; if that
     * fails, the asset named by assetFormat is cached under the same key. Null when neither loads.
     */
    public static Drawable loadIcon(String slug, String urlFormat, String assetFormat, Context context) {
        String url = String.format(urlFormat, slug);
        Bitmap bitmap = download(url);
        if (bitmap != null) {
            ImageManager.putBitmap(url, bitmap);
        } else {
            bitmap = ImageManager.loadAssetBitmap(String.format(assetFormat, slug), url, true, context);
        }
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The cached bitmap for url, else downloaded and cached. A path without a scheme is relative to
     * the image bucket. Null when the download fails.
     */
    public static Drawable loadRemoteDrawable(String url, Context context) {
        Bitmap bitmap = ImageManager.getBitmap(url, context);
        if (bitmap == null) {
            bitmap = download(url.startsWith("http") ? url : BUCKET + url);
            if (bitmap == null) {
                return null;
            }
            ImageManager.putBitmap(url, bitmap);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * PUTs the bitmap as a publicly readable PNG named after key and a random UUID into the image
     * bucket. Returns its public URL, or null when the upload fails.
     */
    public static String uploadImage(Bitmap bitmap, String key) {
        String url = BUCKET + key + "_" + UUID.randomUUID() + ".png";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/png");
            connection.setRequestProperty("x-amz-acl", "public-read");
            OutputStream out = connection.getOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status == HttpURLConnection.HTTP_OK) {
                return url;
            }
            Logger.log(TAG, "Upload failed with status " + status);
        } catch (IOException e) {
            Logger.logException(TAG, e);
        }
        return null;
    }

    /**
     * The decoded image on HTTP 200, else null.
     */
    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            }
        } catch (IOException e) {
            Logger.logException(TAG, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
