/*
 * Loads every row of the collections content provider on a background thread, ordered by sortOrder
 * ascending. The resulting list of Collection objects goes to a Callback on the UI thread. The
 * context is held weakly, and both the callback and the context reference are cleared after one
 * delivery or on cancel.
 */
package com.privatro.android.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.privatro.android.model.Collection;
import com.privatro.android.provider.CollectionsContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CollectionsLoadTask extends AsyncTask<Void, Void, List<Collection>> {

    public interface Callback {
        void onLoaded(List<Collection> collections);
    }

    private Callback callback;
    private WeakReference<Context> contextRef;

    public CollectionsLoadTask(Context context, Callback callback) {

        this.contextRef = new WeakReference<Context>(context);
        this.callback = callback;
    }

    @Override
    protected List<Collection> doInBackground(Void... voids) {

        // Stays null, not empty, when the context is gone, there is no callback or the task was
        // cancelled; the callback then receives null.
        List<Collection> collections = null;

        // Let the GC handle (most of the times) a context that goes away
        // before the task completes

        if (contextRef.get() != null && callback != null && !isCancelled()) {

            // Created before the query, so a null cursor yields an empty list rather than null.
            collections = new ArrayList<Collection>();

            Cursor cursor = contextRef.get().getContentResolver().query(
                    CollectionsContract.contentUri,
                    CollectionsContract.columns,
                    null,
                    null,
                    "sortOrder ASC"
            );

            if(cursor != null) {

                // moveToNext starts from before the first row, so the loop visits each row once,
                // and each Collection is built from the cursor at that row.
                while(cursor.moveToNext()) {
                    collections.add(new Collection(cursor, contextRef.get()));
                }

                cursor.close();
            }
        }
        return collections;
    }

    @Override
    protected void onPostExecute(List<Collection> collections) {
        deliverCollections(collections);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        contextRef = null;
        callback = null;
    }

    protected void deliverCollections(List<Collection> collections) {

        if(!isCancelled() && callback != null) {
            callback.onLoaded(collections);
            contextRef = null;
            callback = null;
        }
    }
}
