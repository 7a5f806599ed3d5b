/*
 * Builds one ImageView per color scheme of a template on a background thread. Each view is tagged
 * with its scheme and filled from the cached preview bitmap or, when none is cached, a remotely
 * loaded drawable. The finished list reaches the callback once, on the main thread. Cancellation
 * drops the callback, so nothing is delivered.
 */
package com.privatro.android.task;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.privatro.android.model.ColorScheme;
import com.privatro.android.model.Template;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class ColorSchemeViewsTask extends AsyncTask<Void, Void, List<ImageView>> {
    private ColorSchemeViewsCallback callback;
    private Template template;

    public ColorSchemeViewsTask(Template template, ColorSchemeViewsCallback callback) {
        this.callback = callback;
        this.template = template;
    }

    /**
     * A null template gives an empty list. A cancel during the loop stops it and returns only the
     * views built so far.
     */
    protected List<ImageView> buildColorSchemeViews(Void... args) {
        List<ImageView> colorSchemeViews = new ArrayList<ImageView>();

        if (template != null) {
            for (ColorScheme colorScheme : template.getColorSchemes()) {
                if (!isCancelled()) {
                    // Views are created with the callback's context, so the callback must be set
                    // while the task runs.
                    ImageView schemeView = new ImageView(callback.getContext());
                    // The scheme is stored as the view's tag, tying each view back to the scheme
                    // it shows.
                    schemeView.setTag(colorScheme);
                    Bitmap cachedPreview = ImageManager.getBitmap(colorScheme.getPreviewUrl(), callback.getContext());
                    if (cachedPreview != null) {
                        schemeView.setImageBitmap(cachedPreview);
                    }
                    else {
                        Drawable schemeSprite = ApiHelper.loadRemoteDrawable(colorScheme.getPreviewUrl(), callback.getContext());
                        schemeView.setImageDrawable(schemeSprite);
                    }
                    colorSchemeViews.add(schemeView);
                }
                else {
                    break;
                }
            }
        }
        return colorSchemeViews;
    }

    protected void deliverViews(List<ImageView> views) {
        if (callback != null) {
            callback.onViewsBuilt(views);
            // Clearing the callback limits delivery to one call and releases the reference.
            callback = null;
        }
    }

    protected void cancelDelivery(List<ImageView> views) {
        // Only drops the reference; any views built before the cancel are discarded.
        callback = null;
    }

    @Override
    protected List<ImageView> doInBackground(Void[] args) {
        return buildColorSchemeViews(args);
    }

    @Override
    protected void onPostExecute(List<ImageView> result) {
        deliverViews(result);
    }

    @Override
    protected void onCancelled(List<ImageView> result) {
        cancelDelivery(result);
    }
}
