/*
 * Loads one collection row by its id from the collections content provider on a background thread,
 * then hands the built Collection, or null, to a Callback on the UI thread. The context is held
 * through a weak reference and the callback is held strongly. Both are dropped after delivery or
 * on cancel, so the callback fires at most once and never after a cancel.
 */
package com.privatro.android.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.privatro.android.model.Collection;
import com.privatro.android.provider.CollectionsContract;

import java.lang.ref.WeakReference;

public class CollectionLoadTask extends AsyncTask<Void, Void, Collection> {

    public interface Callback {
        void onLoaded(Collection collection);
    }

    private String collectionId;
    private Callback callback;
    private WeakReference<Context> contextRef;

    public CollectionLoadTask(Context context, String collectionId, Callback callback) {

        this.contextRef = new WeakReference<Context>(context);
        this.collectionId = collectionId;
        this.callback = callback;
    }

    @Override
    protected Collection doInBackground(Void... voids) {

        Collection collection = null;

        // Let the GC handle (most of the times) a context that goes away
        // before the task completes

        if (contextRef.get() != null && callback != null && !isCancelled()) {

            // Matches on collectionId with a bound argument and no sort order, so if several rows
            // match, the provider's row order decides which one is taken.
            Cursor cursor = contextRef.get().getContentResolver().query(
                    CollectionsContract.contentUri,
                    CollectionsContract.columns,
                    "collectionId = ?",
                    new String[] { collectionId },
                    null
            );

            if(cursor != null) {

                // Only the first row is used. An empty cursor leaves collection null, and that
                // null is still delivered to the callback.
                if(cursor.moveToFirst()) {
                    collection = new Collection(cursor, contextRef.get());
                }
                cursor.close();
            }
        }
        return collection;
    }

    @Override
    protected void onPostExecute(Collection collection) {
        deliverCollection(collection);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback = null;
        contextRef = null;
    }

    protected void deliverCollection(Collection collection) {

        if(!isCancelled() && callback != null) {
            callback.onLoaded(collection);
            callback = null;
            contextRef = null;
        }
    }
}
