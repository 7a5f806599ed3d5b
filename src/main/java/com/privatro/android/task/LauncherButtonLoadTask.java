package com.privatro.android.task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.privatro.android.R;
import com.privatro.android.util.ImageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asynchronous task used to asynchronously load images:
 * In the background we build a list of Drawable resources and in the UI thread we
 * create the corresponding view hierarchy.
 */
public class LauncherButtonLoadTask extends AsyncTask<Void, Void, List<LauncherButtonLoadTask.ImageItem>> {

    private static final String TAG = LauncherButtonLoadTask.class.getSimpleName();

    protected WeakReference<Context> contextRef;
    protected ImageLoadListener      listener;

    private String normalUrlFormat;

    private String normalFallbackFormat;

    private String pressedUrlFormat;

    private String pressedFallbackFormat;

    /**
     * Each format takes the tag as its single %s argument. The context is held weakly so the task
     * does not keep it alive.
     */
    public LauncherButtonLoadTask(Context context,
                          ImageLoadListener listener,
                          String normalUrlFormat,
                          String normalFallbackFormat,
                          String pressedUrlFormat,
                          String pressedFallbackFormat) {

        contextRef = new WeakReference<Context>(context);
        this.listener = listener;

        this.normalUrlFormat = normalUrlFormat;
        this.normalFallbackFormat = normalFallbackFormat;
        this.pressedUrlFormat = pressedUrlFormat;
        this.pressedFallbackFormat = pressedFallbackFormat;
    }

    /**
     * Loads the normal state and the "pressed" state into
     * a drawable state list, assigned to a given tag.
     */
    protected Drawable loadDrawable(String tag) {

        // Held for the whole load. A context collected while the loop runs builds no drawable, and
        // nothing is delivered then.
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        // For example, the format "img/%s.png" with the tag "sun" gives "img/sun.png".
        String URL = String.format(normalUrlFormat, tag);
        Bitmap bm = ImageManager.getBitmap(URL, context);
        // When getBitmap returns null, the asset named by the fallback format is used, and the URL
        // is passed along with it.
        if (bm == null) {
            bm = ImageManager.loadAssetBitmap(String.format(normalFallbackFormat, tag), URL, false, context);
        }

        URL = String.format(pressedUrlFormat, tag);
        Bitmap bmPressed = ImageManager.getBitmap(URL, context);
        if (bmPressed == null) {
            bmPressed = ImageManager.loadAssetBitmap(String.format(pressedFallbackFormat, tag), URL, false, context);
        }

        Drawable normalDrawable = new BitmapDrawable(context.getResources(), bm);
        Drawable pressedDrawable = new BitmapDrawable(context.getResources(), bmPressed);

        StateListDrawable listDrawable = new StateListDrawable();

        // The order matters. StateListDrawable picks the first matching entry, and the empty state
        // set matches every state, so the pressed entry must come first.
        listDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        listDrawable.addState(new int[] {}, normalDrawable);

        return listDrawable;
    }


    // This is what we do in the background
    @Override
    protected List<ImageItem> doInBackground(Void... params) {

        List<ImageItem> drawables = null;

        // With no context or no listener, nothing is loaded and null is returned.
        if (!isCancelled() && contextRef.get() != null && listener != null) {

            Resources res = contextRef.get().getResources();

            // One item per entry of R.array.tag_list, in array order.
            List<String> tags = Arrays.asList(res.getStringArray(R.array.tag_list));

            drawables = new ArrayList<ImageItem>();

            for (String tag : tags) {
                ImageItem item = new ImageItem();
                item.tag = tag;
                item.drawable = loadDrawable(tag);
                drawables.add(item);
            }
        }

        return drawables;
    }

    protected void deliverImages(List<ImageItem> drawables) {

        super.onPostExecute(drawables);

        // Checked again on the UI thread because the task can be cancelled, or the context
        // collected, after loading.
        if (!isCancelled() && contextRef.get() != null && listener != null) {

            // Called once, before any view is handed to the listener.
            listener.onLoadStart();

            for (ImageItem item : drawables) {

                ImageView imageView = new ImageView(contextRef.get());
                imageView.setImageDrawable(item.drawable);
                imageView.setTag(item.tag);

                // Hand the finished image view to the listener
                listener.onImageReady(imageView);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Dropping both references keeps a cancelled task from holding on to the context or the
        // listener.
        contextRef = null;
        listener = null;
    }

    @Override
    protected void onPostExecute(List<ImageItem> result) {
        deliverImages(result);
    }

    /**
     * Pairs a tag with its two-state drawable. The tag is also set on the ImageView built from it.
     */
    class ImageItem {

        Drawable drawable;
        String tag;
    }
}
