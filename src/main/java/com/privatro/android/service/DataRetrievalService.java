/*
 * Downloads nav categories, their launcher button images, public and user collections, and
 * products with their templates, then stores them through the content resolver and the model
 * classes, in one background pass per start command. onStartCommand builds a SyncTask, either a
 * full fetch or a fetch of changes since the last check, and queues it on a single-thread
 * executor. onPreExecute marks the database as updating, doInBackground runs the steps in a fixed
 * order and cancels itself at the first one that fails, and then either onCancelled or
 * onSyncFinished clears the flag and calls stopSelf with the task's start id. The
 * databaseLastCheck preference is written only after a pass that succeeds, and it sets the lower
 * bound for the next incremental pass.
 */
package com.privatro.android.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.privatro.android.R;
import com.privatro.android.repository.CollectionRepository;
import com.privatro.android.repository.NavCategorySource;
import com.privatro.android.repository.ProductRepository;
import com.privatro.android.repository.TemplateRepository;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.util.DateUtils;
import com.privatro.android.util.Logger;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.StringUtils;
import com.privatro.android.model.Alias;
import com.privatro.android.model.CardTemplate;
import com.privatro.android.model.Collection;
import com.privatro.android.model.HiddenAlias;
import com.privatro.android.model.NavCategory;
import com.privatro.android.model.NavItem;
import com.privatro.android.model.Occasion;
import com.privatro.android.model.Product;
import com.privatro.android.model.Template;
import com.privatro.android.provider.AliasesContract;
import com.privatro.android.provider.CardTemplatesContract;
import com.privatro.android.provider.DatabaseHelper;
import com.privatro.android.provider.HiddenAliasesContract;
import com.privatro.android.provider.NavCategoryContract;
import com.privatro.android.provider.NavItemsContract;
import com.privatro.android.provider.OccasionsContract;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that runs one sync pass per start command and stops itself when the pass of
 * the latest start succeeds or fails. Syncs from several starts run one after another on the
 * executor.
 */
public class DataRetrievalService extends Service {

    /**
     * Syncing involves downloading nav node data and their associated collections and card templates.
     */

    private static final String TAG = DataRetrievalService.class.getSimpleName();

    /**
     * There is only one worker thread, so passes queued by several starts run one after another
     * and never overlap; onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds only the task of the most recent start; tasks queued by earlier starts cannot be
     * reached through this field.
     */
    private SyncTask syncTask;

    private class SyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * True fetches every collection and product; false asks only for what changed since the
         * stored check time.
         */
        private boolean reSync;
        /**
         * Set on the main thread in onPreExecute, before any download, and saved only when the
         * pass succeeds, so the next incremental pass asks for everything changed since this pass
         * began.
         */
        private long lastSyncTime;
        /**
         * The start this sync serves. stopSelf(startId) stops the service only when no later start
         * came in, so a queued sync is not cancelled by onDestroy.
         */
        private final int startId;

        /**
         * lastSyncTime stays zero until onPreExecute sets it.
         */
        public SyncTask(boolean reSync, int startId) {
            super();

            this.reSync = reSync;
            this.startId = startId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // onPreExecute has already run, so lastSyncTime holds this pass's start time here.
            Logger.log(TAG, "Starting sync at " + lastSyncTime);

            // The nav index is fetched and stored first, and its list, nulls included, drives the
            // image preload.
            List<NavCategory> navCategories = syncNavCategories();
            // If onDestroy cancels the task during the nav step, every later step is skipped.
            if (!isCancelled()) {
                // Each step runs before isCancelled is read, so a step that has started always
                // finishes. The first step that fails or is cancelled cancels the task, which
                // sends completion to onCancelled instead of onPostExecute, and the later branches
                // are not tried. Example: if the images load but syncCollections returns false,
                // private collections and products are never fetched.
                if (!preloadNavImages(navCategories) || isCancelled()) {
                    Logger.logInfo(TAG, "Failure due to bad Nav Categories");
                    this.cancel(true);
                    stopSelf(startId);
                } else if (!syncCollections(reSync) || isCancelled()) {
                    Logger.logInfo(TAG, "Failure due to bad Collections");
                    this.cancel(true);
                    stopSelf(startId);
                } else if (!syncPrivateCollections() || isCancelled()) {
                    Logger.logInfo(TAG, "Failure due to bad Private Collections");
                    this.cancel(true);
                    stopSelf(startId);
                } else if (!syncProducts(reSync)) {
                    Logger.logInfo(TAG, "Failure due to bad Remote Products");
                    this.cancel(true);
                    stopSelf(startId);
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread both when a failed step cancels the task and when onDestroy
            // does. It never writes databaseLastCheck, so the next incremental pass asks for the
            // same window again.
            super.onCancelled();

            // Clears the stored flag so it no longer reports an update in progress once the pass
            // has stopped.
            setDatabaseUpdating(false);

            Logger.log(TAG, "Partial sync canceled!");

            // Uses the same start id as any stopSelf already called in doInBackground; the service
            // stops only if no later start has arrived.
            stopSelf(startId);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onSyncFinished checks for cancellation again before it commits anything.
            onSyncFinished(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread inside executeOnExecutor, before the task reaches the
            // executor, so the flag turns on as soon as the start command is handled.
            setDatabaseUpdating(true);

            lastSyncTime = DateUtils.currentTimeSeconds();
        }

        /**
         * Only a pass that was not cancelled gets here, which means every step in doInBackground
         * returned true; it records the start time as the new check and clears the flag.
         */
        protected void onSyncFinished(Void aVoid) {
            if (!isCancelled()) {
                PreferenceStore.setLong("databaseLastCheck", lastSyncTime, getApplicationContext()); // Long
                setDatabaseUpdating(false);

                Logger.log(TAG, "Sync successful!");

                stopSelf(startId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; returning null means no client can bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts a running task, which then stops at its next isCancelled check,
        // or keeps a queued task's body from running; either way onCancelled follows.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // shutdown refuses new work but still lets tasks that were already submitted run.
        executor.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start builds a new task, and the action picks the mode. Java matches the string
        // cases first, so default applies only to other actions and shares the incremental path
        // with actionDatabaseUpdate.
        switch(intent.getAction()) {
            case "actionDatabaseUpdate":
            default:
                syncTask = new SyncTask(false, startId);
                break;
            case "actionDatabaseReSync":
                syncTask = new SyncTask(true, startId);
                break;
        }

        // Waits behind any pass still running on the single thread.
        syncTask.executeOnExecutor(executor);

        // If the process dies before stopSelf runs for this start, the system restarts the service
        // and delivers the same intent again, so the pass is retried.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Fetches the normal and the highlighted launcher icon for one slug through
     * ApiHelper.loadIcon. The screen flags pick one of three sets of format-string resources, and
     * iphone is checked before ipad. Returns true only when both icons loaded; an empty slug
     * returns false without any request.
     */
    private boolean preloadButtonImages(String titleSlug, boolean ipad, boolean iphone) {
        boolean success = false;

        if (!StringUtils.isEmpty(titleSlug)) {
            final int maxRetryCount = 3;
            final int retryCount = 0;

            String icon;
            String iconHighlight;
            String iconAssets;
            String iconHighlightAssets;

            if (iphone) {
                icon = getString(R.string.launcher_button_format_string);
                iconHighlight = getString(R.string.launcher_button_format_string_highlight);
                iconAssets = getString(R.string.launcher_button_assets_format_string);
                iconHighlightAssets = getString(R.string.launcher_button_assets_format_string_highlight);
            } else if (ipad) {
                icon = getString(R.string.launcher_button_format_string_ipad);
                iconHighlight = getString(R.string.launcher_button_format_string_highlight_ipad);
                iconAssets = getString(R.string.launcher_button_assets_format_string_ipad);
                iconHighlightAssets = getString(R.string.launcher_button_assets_format_string_highlight_ipad);
            } else {
                icon = getString(R.string.launcher_button_format_string2x);
                iconHighlight = getString(R.string.launcher_button_format_string_highlight2x);
                iconAssets = getString(R.string.launcher_button_assets_format_string2x);
                iconHighlightAssets = getString(R.string.launcher_button_assets_format_string_highlight2x);
            }

            Drawable iconDrawable = null;
            Drawable iconHighlightDrawable = null;

            // Tries at most three times, with i running 0, 1, 2, and stops at the first drawable
            // that is not null; null counts as a failed attempt.
            for (int i = retryCount; i < maxRetryCount; i++) {
                iconDrawable = ApiHelper.loadIcon(titleSlug, icon, iconAssets, getApplicationContext());
                if (iconDrawable != null) break;
            }

            for (int i = retryCount; i < maxRetryCount; i++) {
                iconHighlightDrawable = ApiHelper.loadIcon(titleSlug, iconHighlight, iconHighlightAssets, getApplicationContext());
                if (iconHighlightDrawable != null) break;
            }

            success = (iconDrawable != null && iconHighlightDrawable != null);
        }

        return success;
    }

    /**
     * Chooses a screen class from the pixel width, loads the generic collections button and then
     * one button per category title, and broadcasts imagesReceived whatever the loads returned.
     */
    private boolean preloadNavImages(List<NavCategory> navCategories) {
        int metric = getResources().getDisplayMetrics().widthPixels;

        Boolean iphone = false;
        Boolean ipad = false;

        // A width of at most 282 px picks the small set, more than 564 px picks the large set, and
        // anything in between, such as 480 px, leaves both flags false and uses the 2x set.
        if (metric <= Math.round(282f)) {
            iphone = true;
        } else if (metric > Math.round(564f)) {
            ipad = true;
        }

        // collections
        boolean success = preloadButtonImages("collections", ipad, iphone);

        // Null entries are skipped, as the nav sync skips them.
        for (NavCategory navCategory : navCategories) {
            if (navCategory != null) {
                // &= does not short-circuit, so every title is still loaded after an earlier one
                // fails.
                success &= preloadButtonImages(navCategory.getTitle(), ipad, iphone);
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("imagesReceived"));

        // The result depends only on whether the index has entries. An empty index stops the pass
        // before any collection is fetched.
        return !navCategories.isEmpty();
    }

    /**
     * Fetches public collections: all of them for a resync, otherwise those changed since the
     * later of databaseLastCheck and the seed_time resource, inactive ones included so that
     * removals reach the device. Example: a stored check of 1000 and a seed_time of 5000 give
     * 5000. Returns true once every entry is handled.
     */
    private boolean syncCollections(boolean reSync) {
        List<Collection> collections;
        if (reSync) {
            collections = CollectionRepository.getCollections();
        } else {
            final long lastSyncTime = Math.max(PreferenceStore.getLong("databaseLastCheck", getApplicationContext()),
                    getResources().getInteger(R.integer.seed_time));

            collections = CollectionRepository.getCollectionsIncludingInactive(lastSyncTime);
        }

        // Save active collections and delete inactive ones.
        Collection collection;
        // This 1-based counter feeds only the progress log.
        int i = 1;
        for (Iterator<Collection> iterator = collections.iterator(); iterator
                .hasNext(); ) {
            collection = iterator.next();

            Logger.log(DataRetrievalService.TAG, String.format(
                    "Collection %d of %d", i, collections.size()));

            // An inactive entry deletes the local copy; an active one is saved with the flag
            // false, whereas syncPrivateCollections passes true.
            if (!collection.isActive()) {
                Collection.deleteCollection(getApplicationContext(), collection);
            } else {
                Collection.saveCollection(getApplicationContext(), collection, false);
            }

            i++;
        }

        return true;
    }

    /**
     * Rows go into temp tables and are swapped in only after every category is inserted; an empty
     * index (a failed fetch) swaps nothing, so the stored tables stay. Null entries are skipped but
     * still counted in the progress log.
     */
    private List<NavCategory> syncNavCategories() {
        // An empty result still creates the temp tables below but, as the method comment says,
        // swaps nothing in.
        List<NavCategory> navCategories = NavCategorySource.getSearchIndex();
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase wdb = helper.getWritableDatabase();
        NavCategory navCategory;
        int i = 1;
        int itemCount = 0;

        // Created before the inserts below, all of which target temp URIs.
        helper.createTempTables(wdb);

        Logger.log(DataRetrievalService.TAG, "Retrieved " + navCategories.size() + " NavCategory nodes");

        ContentResolver resolver = getContentResolver();

        for (Iterator<NavCategory> iterator = navCategories.iterator(); iterator.hasNext(); ) {
            navCategory = iterator.next();

            Logger.log(DataRetrievalService.TAG, String.format("Navigation Categories %d of %d", i, navCategories.size()));

            if (navCategory != null) {
                Logger.log(DataRetrievalService.TAG, "Adding nav category node " + navCategory.getTitle() + " to temp data row");

                resolver.insert(NavCategoryContract.TEMP_CONTENT_URI, navCategory.toContentValues());

                // Each item goes to its own temp table, and so do its occasions, aliases, hidden
                // aliases and card templates, in that order.
                for (NavItem navItem : navCategory.getItems()) {
                    Logger.log(DataRetrievalService.TAG, "Adding nav Item " + navItem.getTitle() + " to temp data row");

                    // Counts items across all non-null categories, only for the closing log.
                    itemCount++;

                    resolver.insert(NavItemsContract.TEMP_CONTENT_URI, navItem.toContentValues());

                    for (Occasion occasion : navItem.getOccasions()) {
                        resolver.insert(OccasionsContract.TEMP_CONTENT_URI, occasion.toContentValues());
                    }

                    for (Alias alias : navItem.getAliases()) {
                        resolver.insert(AliasesContract.tempContentUri, alias.toContentValues());
                    }

                    for (HiddenAlias alias : navItem.getHiddenAliases()) {
                        resolver.insert(HiddenAliasesContract.TEMP_CONTENT_URI, alias.toContentValues());
                    }

                    for (CardTemplate cardTemplate : navItem.getCardTemplates()) {
                        resolver.insert(CardTemplatesContract.tempContentUri, cardTemplate.toContentValues());
                    }
                }
            }
            i++;
        }

        if (!navCategories.isEmpty()) {
            // Reached only after every insert returned; if an insert throws, the swap is skipped
            // and the stored tables stay as they were.
            helper.swapTempTables(helper.getReadableDatabase());
        }
        helper.close();

        Logger.log(DataRetrievalService.TAG, "Added " + navCategories.size() + " Navigation Categories");
        Logger.log(DataRetrievalService.TAG, "Added " + itemCount + " Navigation Items");

        // Returns the list as fetched, nulls included, for preloadNavImages.
        return navCategories;
    }

    /**
     * Fetches products, either all of them or those changed since the same bound that
     * syncCollections uses. Inactive products are deleted; active ones are saved together with the
     * template fetched by their template id. An empty list, or failures within the limit, count as
     * success.
     */
    private boolean syncProducts(boolean reSync) {
        List<Product> products;
        if (reSync) {
            products = ProductRepository.getProducts();
        } else {
            final long lastSyncTime = Math.max(PreferenceStore.getLong("databaseLastCheck", getApplicationContext()),
                    getResources().getInteger(R.integer.seed_time));

            products = ProductRepository.getProductsIncludingInactive(lastSyncTime);
        }

        int productsFailedNum = 0;

        for (int i = 0; i < products.size(); ++i) {
            Product currentProduct = products.get(i);

            if (!currentProduct.isActive()) {
                Product.delete(getApplicationContext(), currentProduct);
                Logger.log(DataRetrievalService.TAG, String.format("Product %d of %d was deleted",i + 1, products.size()));
            } else {
                // Download template.
                Template template = TemplateRepository.getTemplate(currentProduct.getTemplateId());
                // The template is saved before the product. A product whose template cannot be
                // fetched is not saved and counts as a failure.
                if (template != null) {
                    // Save template.
                    Template.save(getApplicationContext(), template);

                    // Save product.
                    Product.save(getApplicationContext(), currentProduct);
                    Logger.log(DataRetrievalService.TAG, String.format("Product %d of %d was added",i + 1, products.size()));
                } else {
                    ++productsFailedNum;

                    // If more than 10% of products fail to download, abandon the download altogether
                    if (productsFailedNum > (products.size() * 0.1)) {
                        Logger.logInfo(DataRetrievalService.TAG
                                , String.format("Cancel download because %s of %s product downloads failed"
                                , productsFailedNum, products.size()));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void setDatabaseUpdating(boolean updating) {
        // The flag is stored before the broadcast, which carries no extras, so a receiver can read
        // the new value from the preference when the broadcast arrives.
        PreferenceStore.setBoolean("isDatabaseUpdating", updating, getApplicationContext());

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("databaseUpdate"));
    }

    private boolean syncPrivateCollections() {
        // The step runs only when both the stored api_token and user_id are non-empty; if either
        // is missing it is skipped and still counts as success.
        String apiToken = PreferenceStore.getString("api_token", getApplicationContext());
        String userId = PreferenceStore.getString("user_id", getApplicationContext());

        if (!StringUtils.isEmpty(apiToken) && !StringUtils.isEmpty(userId)) {

            List<Collection> collections = CollectionRepository.getUserCollections(userId, apiToken);

            // Save active collections and delete inactive ones.
            int i = 1;

            for (Collection collection : collections) {

                Logger.log(DataRetrievalService.TAG, String.format("Collection %d of %d", i, collections.size()));

                if (!collection.isActive()) {
                    Collection.deleteCollection(getApplicationContext(), collection);
                } else {
                    // Saved with the flag true, unlike the public collections.
                    Collection.saveCollection(getApplicationContext(), collection, true);
                }

                i++;
            }

            return true;
        } else {
            return true;
        }
    }
}
