/*
 * Describes one API call: its URL, method, body and content type, plus headers that start from the
 * session's request headers, with any extra headers added on top.
 */
package com.privatro.android.model;

import android.content.Context;

import java.util.Map;

import com.privatro.android.util.DateUtils;
import com.privatro.android.util.SessionManager;

public class ApiRequest{

	private long requestId;
	private String url;
	private Map<String, String> headers;
	private String method;
	private String body;
	private String contentType;

	public ApiRequest(Context context, String url, String method, String body, String contentType, Map<String, String> extendedHeaders) {

		// The id has one-second resolution, so two requests built in the same second get the same
		// id.
		this.requestId = DateUtils.currentTimeSeconds();

		this.url = url;
		this.method = method;
		this.body = body;
		this.contentType = contentType;

		this.headers = SessionManager.getRequestHeaders(context);

		if (extendedHeaders != null) {
			this.headers.putAll(extendedHeaders);
		}		
	}
}
