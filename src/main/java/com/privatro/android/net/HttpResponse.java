package com.privatro.android.net;

import com.privatro.android.net.parse.Parser;

/**
 * A status code and the body as the parser made it; the body is parsed for every status.
 */
public class HttpResponse<T> {

    private final int statusCode;
    private final T body;

    public HttpResponse(String raw, int status, Parser<T> parser) {
        statusCode = status;
        body = parser.parseToObject(raw);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getBody() {
        return body;
    }
}
