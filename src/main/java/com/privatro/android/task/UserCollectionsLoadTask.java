/*
 * Loads the stored user's collections from the repository, using the user id and API token kept in
 * preferences. It deletes each inactive collection locally, saves each active one, and passes the
 * list to the callback once, on the main thread. With no stored user id or token the result is
 * null. When credentials exist but the fetch returns nothing, the result is an empty list.
 */
package com.privatro.android.task;

import android.os.AsyncTask;

import com.privatro.android.model.Collection;
import com.privatro.android.repository.CollectionRepository;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserCollectionsLoadTask extends AsyncTask<Void, Void, List<Collection>> {
    private static final String TAG = UserCollectionsLoadTask.class.getSimpleName();

    private CollectionLoadCallback callback;

    public UserCollectionsLoadTask(CollectionLoadCallback callback) {
        this.callback = callback;
    }

    protected List<Collection> loadCollections(Void... args) {
        List<Collection> collections = null;

        // The callback's context is read on the background thread, so the callback must still be
        // set when the task runs.
        final String userId = PreferenceStore.getString("user_id", callback.getContext());
        final String apiToken = PreferenceStore.getString("api_token", callback.getContext());
        if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(apiToken)) {
            collections = CollectionRepository.getUserCollections(userId, apiToken);
            if (collections != null) {
                // Inactive collections are deleted locally but stay in the delivered list.
                for (Collection collection : collections) {
                    if (!collection.isActive()) {
                        Collection.deleteCollection(callback.getContext(), collection);
                    }
                    else {
                        Collection.saveCollection(callback.getContext(), collection, true);
                    }
                }
            }
            else {
                // A failed fetch gives an empty list while missing credentials leave null, so the
                // callback can tell the two cases apart.
                collections = new ArrayList<>();
            }
        }

        return collections;
    }

    protected void deliverCollections(List<Collection> collections) {
        if (callback != null) {
            callback.onCollectionsLoaded(collections);
            // Cleared after the one delivery.
            callback = null;
        }
    }

    @Override
    protected List<Collection> doInBackground(Void[] args) {
        return loadCollections(args);
    }

    @Override
    protected void onPostExecute(List<Collection> result) {
        deliverCollections(result);
    }

    @Override
    protected void onCancelled() {
        // Dropping the callback here means a cancelled task delivers nothing.
        callback = null;
    }
}
