/*
 * Builds a share Uri from a file path through ImageManager on a background thread. The Uri is
 * returned on the main thread with the position given at construction, so the receiver can match
 * results to items. Cancelling drops the callback instead of delivering.
 */
package com.privatro.android.task;

import android.net.Uri;
import android.os.AsyncTask;

import com.privatro.android.util.ImageManager;

/**
 * Load uri off the main thread.
 * 
 */
public class UriLoadTask extends AsyncTask<String, Void, Uri> {

    private UriCallback callback;

    /**
     * The position is passed back unchanged with the result.
     */
    private int position;

    public UriLoadTask(int position, UriCallback callback) {
        this.position = position;
        this.callback = callback;
    }

    protected Uri resolveUri(String... params) {
        // Only the first parameter is read as the path.
        String path = params[0];
        return ImageManager.createShareUri(path, callback.getContext());
    }

    protected void deliverResult(Uri uri) {
        if (callback != null) {
            callback.onUriResolved(uri, position);
            // The callback is released after use, so the Uri is delivered at most once.
            callback = null;
        }
    }

    protected void clearCallback(Uri uri) {
        callback = null;
    }

    @Override
    protected Uri doInBackground(String... params) {
        return resolveUri(params);
    }

    @Override
    protected void onCancelled(Uri uri) {
        clearCallback(uri);
    }

    @Override
    protected void onPostExecute(Uri uri) {
        deliverResult(uri);
    }
}
