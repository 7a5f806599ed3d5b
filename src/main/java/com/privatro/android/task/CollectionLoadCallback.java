/*
 * Callback that receives the collections list a load task produces. It also gives access to a
 * context.
 */
package com.privatro.android.task;

import com.privatro.android.model.Collection;

import java.util.List;

public interface CollectionLoadCallback extends ContextProvider {
    void onCollectionsLoaded(List<Collection> collections);
}
