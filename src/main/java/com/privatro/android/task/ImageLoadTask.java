package com.privatro.android.task;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.privatro.android.net.ApiHelper;

/**
 * Loads an image drawable into a new ImageView off the main thread and
 * delivers it back to the caller together with the tag.
 * 
 */
public class ImageLoadTask extends AsyncTask<String, Void, ImageView> {

    private static final String TAG = ImageLoadTask.class.getSimpleName();

    private String tag;

    private ImageCallback callback;

    /**
     * Constructs an image load task.
     * 
     * @param tag
     *            tag delivered with the loaded image
     * @param callback
     */
    public ImageLoadTask(String tag, ImageCallback callback) {
        this.callback = callback;
        this.tag = tag;
    }

    /**
     * Returns null when cancelled or when no drawable loads. The view's own tag is set to the url,
     * while the constructor's tag is delivered alongside it.
     */
    protected ImageView loadImage(String... params) {
        ImageView view = null;
        String url = params[0];
        if (!isCancelled()) {
            Drawable drawable = ApiHelper.loadRemoteDrawable(url, callback.getContext());
            if (drawable != null) {
                // The view is built on the background thread with the callback's context.
                view = new ImageView(callback.getContext());
                view.setImageDrawable(drawable);
                view.setTag(url);
            }
        }
        return view;
    }

    protected void deliverResult(ImageView view) {
        if (callback != null) {
            // view is null when loading failed. tag is the value given to the constructor.
            callback.onImageLoaded(view, tag);
            callback = null;
        }
    }

    protected void clearCallback(ImageView view) {
        callback = null;
    }

    @Override
    protected ImageView doInBackground(String... params) {
        return loadImage(params);
    }

    @Override
    protected void onCancelled(ImageView imageView) {
        clearCallback(imageView);
    }

    @Override
    protected void onPostExecute(ImageView result) {
        deliverResult(result);
    }
}
