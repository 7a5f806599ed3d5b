/*
 * Looks up one navigation category by exact title in the nav-category content provider on a
 * background thread and passes the NavCategory, or null, to a Callback on the UI thread. The
 * context is held through a weak reference. The callback and the reference are cleared after one
 * delivery or on cancel, so the callback runs at most once.
 */
package com.privatro.android.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.privatro.android.model.NavCategory;
import com.privatro.android.provider.NavCategoryContract;

import java.lang.ref.WeakReference;

public class NavCategoryLoadTask extends AsyncTask<Void, Void, NavCategory> {

    public interface Callback {
        void onLoaded(NavCategory category);
    }

    private String title;
    private Callback callback;
    private WeakReference<Context> contextRef;

    public NavCategoryLoadTask(Context context, String title, Callback callback) {

        this.contextRef = new WeakReference<Context>(context);
        this.title = title;
        this.callback = callback;
    }

    @Override
    protected NavCategory doInBackground(Void... voids) {

        NavCategory category = null;

        // Let the GC handle (most of the times) a context that goes away
        // before the task completes

        if (contextRef.get() != null && callback != null && !isCancelled()) {

            // The title is bound as a selection argument. With no sort order, the provider's row
            // order decides which match is used when titles repeat.
            Cursor cursor = contextRef.get().getContentResolver().query(
                    NavCategoryContract.CONTENT_URI,
                    NavCategoryContract.COLUMNS,
                    "title = ?",
                    new String[] { title },
                    null
            );

            if(cursor != null) {

                if(cursor.moveToFirst()) {
                    category = new NavCategory(cursor, contextRef.get());
                }
                cursor.close();
            }
        }
        return category;
    }

    @Override
    protected void onPostExecute(NavCategory category) {
        deliverCategory(category);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback = null;
        contextRef = null;
    }

    protected void deliverCategory(NavCategory category) {

        // Null categories are delivered too, when there is no match or the context was collected.
        if(!isCancelled() && callback != null) {

            callback.onLoaded(category);
            callback = null;
            contextRef = null;
        }
    }
}
