/*
 * Loads several images on a background thread from a map of key to URL and delivers a map of key
 * to bitmap to the callback on the main thread. Each image is tried through ImageManager first,
 * with a remote download as fallback. Cancelling stops the loop between entries and drops the
 * callback, so nothing is delivered. After a delivery, the callback is also released.
 */
package com.privatro.android.task;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.privatro.android.net.ApiHelper;
import com.privatro.android.util.ImageManager;

import java.util.HashMap;
import java.util.Map;

public class BitmapsLoadTask extends AsyncTask<HashMap<String, String>, Void, HashMap<String, Bitmap>> {

    private BitmapsCallback callback;

    public BitmapsLoadTask(BitmapsCallback callback) {
        this.callback = callback;
    }

    protected HashMap<String, Bitmap> loadBitmaps(HashMap<String, String>... params) {
        HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
        // Only the first map passed to execute is read.
        for (Map.Entry<String, String> entry : params[0].entrySet()) {
            // This is checked before each entry, so after a cancel the remaining URLs are never
            // fetched.
            if (isCancelled()) {
                break;
            }
            String url = entry.getValue();
            Bitmap bitmap = ImageManager.getBitmap(url, callback.getContext());
            if (bitmap == null) {
                Drawable drawable = ApiHelper.loadRemoteDrawable(url, callback.getContext());
                if (drawable != null) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
            }
            // A key whose image failed both ways still gets an entry with a null bitmap, so
            // callers must check each value.
            map.put(entry.getKey(), bitmap);
        }
        return map;
    }

    protected void deliverResult(HashMap<String, Bitmap> response) {
        if (callback != null) {
            callback.onBitmapsLoaded(response);
            // Clearing the callback makes any later call a no-op and stops the task from holding
            // the callback.
            callback = null;
        }
    }

    protected void clearCallback(HashMap<String, Bitmap> response) {
        callback = null;
    }

    @Override
    protected HashMap<String, Bitmap> doInBackground(HashMap<String, String>... params) {
        return loadBitmaps(params);
    }

    @Override
    protected void onCancelled(HashMap<String, Bitmap> response) {
        // After a cancel, AsyncTask calls this instead of onPostExecute, so the callback never
        // hears back.
        clearCallback(response);
    }

    @Override
    protected void onPostExecute(HashMap<String, Bitmap> result) {
        deliverResult(result);
    }
}
