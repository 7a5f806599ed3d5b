package com.privatro.android.net;

import com.privatro.android.net.parse.Parser;

import java.net.URL;

/**
 * Blocking HTTP calls with JSON bodies. Never returns null: a call that fails before an answer
 * arrives gives a response with an error status.
 */
public interface HttpTransport {

    <T> HttpResponse<T> get(URL url, Parser<T> parser);

    <T> HttpResponse<T> post(URL url, String body, Parser<T> parser);

    <T> HttpResponse<T> put(URL url, String body, Parser<T> parser);
}
