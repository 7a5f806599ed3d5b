/*
 * Performs blocking GET, POST and PUT calls through one shared execute path. That path opens a
 * connection, copies the session's request headers looked up with the stored Context, writes any
 * JSON body as UTF-8, and reads the reply as text for the caller's parser. I/O failures become a
 * 503 response with a JSON error body instead of an exception.
 */
package com.privatro.android.net;

import android.content.Context;

import com.privatro.android.net.parse.Parser;
import com.privatro.android.util.Logger;
import com.privatro.android.util.SessionManager;
import com.privatro.android.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HttpTransport over HttpURLConnection, sending the session's request headers with every call.
 */
public class UrlConnectionHttpClient implements HttpTransport {

    private static final String TAG = UrlConnectionHttpClient.class.getSimpleName();

    /**
     * Used on each call to look up the session's request headers.
     */
    private final Context context;

    public UrlConnectionHttpClient(Context context) {
        this.context = context;
    }

    @Override
    public <T> HttpResponse<T> get(URL url, Parser<T> parser) {
        // GET passes a null body, so no output stream is opened and no Content-Type is set.
        return execute("GET", url, null, parser);
    }

    @Override
    public <T> HttpResponse<T> post(URL url, String body, Parser<T> parser) {
        return execute("POST", url, body, parser);
    }

    @Override
    public <T> HttpResponse<T> put(URL url, String body, Parser<T> parser) {
        return execute("PUT", url, body, parser);
    }

    /**
     * 4xx and 5xx bodies come from the error stream. An I/O failure gives status 503 with a JSON
     * error body, as DocumentSendTask builds its own failures.
     */
    private <T> HttpResponse<T> execute(String method, URL url, String body, Parser<T> parser) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // Read fresh on each call rather than cached in this client.
            for (Map.Entry<String, String> header : SessionManager.getRequestHeaders(context).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                // Encoded as UTF-8 explicitly, independent of the platform default charset.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // The error stream can be null when an error reply has no body, so the parser may then
            // receive an empty string.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse<T>(readString(in), status, parser);
        } catch (IOException e) {
            Logger.logException(TAG, e);
            // The exception text is JSON-escaped so a quote in the message cannot break the body
            // the parser receives.
            return new HttpResponse<T>("{\"error\":\"" + StringUtils.escapeJson(e.toString()) + "\"}",
                    HttpURLConnection.HTTP_UNAVAILABLE, parser);
        } finally {
            if (connection != null) {
                // Runs only after the body has been read and parsed, because the response is built
                // inside the return expression.
                connection.disconnect();
            }
        }
    }

    /**
     * The whole stream as UTF-8; a null stream (no body) gives "".
     */
    private static String readString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // n is the count actually read, so only those bytes are copied.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
