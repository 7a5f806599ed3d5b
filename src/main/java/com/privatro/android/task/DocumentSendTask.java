/*
 * Uploads a design's images, posts the design as JSON to the documents endpoint, and hands the
 * parsed DocumentInfo response to a DocumentResultListener on the UI thread. Failures before the
 * post come back as 500 responses built locally with an error JSON body. An exception during the
 * post is logged and yields null. The listener is called at most once and is cleared on cancel
 * without being called.
 */
package com.privatro.android.task;

import android.os.AsyncTask;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.Design;
import com.privatro.android.model.OrderItem;
import com.privatro.android.model.response.DocumentInfo;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.DocumentInfoParser;
import com.privatro.android.Options.ShareType;
import com.privatro.android.util.Logger;

import java.io.IOException;
import java.net.URL;

public class DocumentSendTask extends AsyncTask<Void, Void, HttpResponse<DocumentInfo>> {

    private static final String TAG = DocumentSendTask.class.getSimpleName();

    private String token;
    private Design document;
    private OrderItem envelope;
    private String templateId;
    private ShareType sendMode;
    private String userId;
    private DocumentResultListener listener;

    public DocumentSendTask(Design document, OrderItem envelope, String templateId, String token, ShareType sendMode, String userId, DocumentResultListener listener) {

        this.token      = token;
        this.document   = document;
        this.envelope   = envelope;
        this.templateId = templateId;
        this.sendMode   = sendMode;
        this.userId     = userId;
        this.listener   = listener;
    }

    @Override
    protected HttpResponse<DocumentInfo> doInBackground(Void... params) {

        HttpResponse<DocumentInfo> response = null;

        // A missing document or an early cancel returns a locally built 500 response, so the
        // listener sees an error body rather than null.
        if(document == null) {
            return new HttpResponse<DocumentInfo>("{\"error\":\"Bad document\"}", 500, new DocumentInfoParser());
        }
        else if (isCancelled()) {
            return new HttpResponse<DocumentInfo>("{\"error\":\"Canceled\"}", 500, new DocumentInfoParser());
        }

        try {
            // Must finish before the JSON is built. An IOException ends the task with a 500
            // "Unable to process document" response, and nothing is posted.
            document.uploadImages(userId);
        } catch (IOException exc) {
            return new HttpResponse<DocumentInfo>("{\"error\":\"Unable to process document\"}", 500, new DocumentInfoParser());
        }

        String json;

        if(envelope != null) {
            // token, templateId and sendMode (in its string form) are placed inside quotes as
            // given. envelope.toJson(true) and document.toJson() are inserted as raw JSON values,
            // and the envelope key appears only when an envelope was given.
            json = String.format("{\"api_token\": \"%s\", \"document\": {\"template_id\": \"%s\", \"send_mode\": \"%s\", \"envelope\": %s, \"document\": %s}}", token, templateId, sendMode, envelope.toJson(true), document.toJson());
        }
        else {
            json = String.format("{\"api_token\": \"%s\", \"document\": {\"template_id\": \"%s\", \"send_mode\": \"%s\", \"document\": %s}}", token, templateId, sendMode, document.toJson());
        }

        // Checked again after the upload and JSON building, so a task cancelled during them makes
        // no post.
        if (isCancelled()) {
            return new HttpResponse<DocumentInfo>("{\"error\":\"Canceled\"}", 500, new DocumentInfoParser());
        }

        try {
            HttpTransport client = (HttpTransport) ServiceLocator.getService("restClient");
            URL    url    = new URL(ApiHelper.documentsUrl());

            // post
            response = client.post(url, json, new DocumentInfoParser());

        } catch (Exception e) {
            // Any exception from the service lookup, URL building or post is logged, and response
            // stays null, which the listener then receives.
            Logger.logException(TAG, e);
        }

        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse<DocumentInfo> result) {
        deliverResult(result);
    }

    @Override
    protected void onCancelled(HttpResponse<DocumentInfo> result) {
        clearListener(result);
    }

    protected void deliverResult(HttpResponse<DocumentInfo> result) {

        if (listener != null) {

            listener.onResult(result);
            listener = null;
        }
    }

    protected void clearListener(HttpResponse<DocumentInfo> result) {
        listener = null;
    }
}
