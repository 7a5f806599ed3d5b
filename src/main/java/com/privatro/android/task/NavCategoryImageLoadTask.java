/*
 * Builds pressed and normal state drawables for navigation categories stored in the nav-category
 * content provider, skipping any title already in the built-in tag list. Each drawable reaches the
 * listener as a tagged ImageView. It reuses the parent's loadDrawable and its weak-context fields,
 * but does not call onLoadStart and tolerates a null list. A missing database is logged, and the
 * items built so far are delivered.
 */
package com.privatro.android.task;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.widget.ImageView;

import com.privatro.android.R;
import com.privatro.android.model.NavCategory;
import com.privatro.android.provider.NavCategoryContract;
import com.privatro.android.util.Logger;
import com.privatro.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavCategoryImageLoadTask extends LauncherButtonLoadTask {

    private static final String TAG = NavCategoryImageLoadTask.class.getSimpleName();

    public NavCategoryImageLoadTask(Context context, ImageLoadListener listener, String normalUrlFormat, String normalFallbackFormat, String pressedUrlFormat, String pressedFallbackFormat) {
        super(context, listener, normalUrlFormat, normalFallbackFormat, pressedUrlFormat, pressedFallbackFormat);
    }

    // This is what we do in the background
    @Override
    protected List<ImageItem> doInBackground(Void... params) {

        List<ImageItem> drawables = null;

        if (!isCancelled() && contextRef.get() != null && listener != null) {

            // Created before the query, so a null cursor still delivers an empty list instead of
            // null.
            drawables = new ArrayList<ImageItem>();

            Resources res = contextRef.get().getResources();
            // These are the parent's built-in tags; a category whose title matches one of them
            // gets no second view here.
            List<String> tags = Arrays.asList(res.getStringArray(R.array.tag_list));

            try {
                Cursor cursor = contextRef.get().getContentResolver().query(
                        NavCategoryContract.CONTENT_URI,
                        NavCategoryContract.COLUMNS,
                        null,
                        null,
                        null
                );

                if (cursor != null) {

                    while (cursor.moveToNext()) {

                        // Checked on each row because every loadDrawable call may be slow. A
                        // cancel, or a collected context, closes the cursor and returns null at once.
                        Context context = contextRef.get();
                        if (isCancelled() || context == null) {
                            cursor.close();
                            return null;
                        }

                        // The category is built from the cursor's current row, and its title
                        // becomes the tag used both for the image URL formats and for the view
                        // tag.
                        NavCategory category = new NavCategory(cursor, context);
                        String tag = category.getTitle();

                        // Skip tags that are already part of the built-in tag list
                        if (!StringUtils.isEmpty(tag) && !tags.contains(tag)) {
                            ImageItem item = new ImageItem();
                            item.tag = tag;
                            // loadDrawable returns null when the context was collected, so an item
                            // can carry a null drawable.
                            item.drawable = loadDrawable(tag);
                            drawables.add(item);
                        }
                    }

                    cursor.close();
                }

            } catch(SQLiteException exc) {
                // Only SQLiteException is caught; the task then returns whatever items were added
                // before it.
                Logger.logInfo(TAG, "No database!");
            }

        }

        return drawables;
    }

    @Override
    protected void deliverImages(List<ImageItem> drawables) {

        // Unlike the parent, this checks drawables for null, which happens after a cancel or a
        // collected context in doInBackground, and it skips onLoadStart.
        if (!isCancelled() && contextRef.get() != null && listener != null && drawables != null) {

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
    protected void onPostExecute(List<NavCategoryImageLoadTask.ImageItem> result) {
        deliverImages(result);
    }
}
