/*
 * Runs DataRetrievalService under Robolectric against the local test server and checks what a sync
 * leaves behind: broadcasts, preference flags, and rows in the content providers. Receivers that
 * listen registers on the LocalBroadcastManager record broadcast actions in the order they arrive.
 * column reads one provider column as a sorted string, so the assertions compare plain strings.
 * Services started by a test run through Device.runStartedServices, and Device.waitFor polls until
 * the expected state appears. Device.finishTasks runs after every test.
 */
package com.privatro.android.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridLayout;

import com.privatro.android.Device;
import com.privatro.android.R;
import com.privatro.android.activity.MainActivity;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.provider.CollectionsContract;
import com.privatro.android.provider.ColorSchemesContract;
import com.privatro.android.provider.NavCategoryContract;
import com.privatro.android.provider.NavItemsContract;
import com.privatro.android.provider.ProductsContract;
import com.privatro.android.provider.TemplatesContract;
import com.privatro.android.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataRetrievalServiceTest {
    /**
     * Runs after every test, including tests whose assertions failed.
     */
    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled as broadcasts arrive, and shared by every receiver that listen registers; the tests
     * compare its order and its size.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Registers one receiver per action, so each matching intent is recorded exactly once.
     */
    private void listen(String... actions) {
        for (String action : actions) {
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent.getAction());
                }
            }, new IntentFilter(action));
        }
    }

    /**
     * Returns the column's values as a list string such as "[1, 2, 4]". Values are read with
     * getString, so numbers appear as their text.
     */
    private String column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // The column name is also the sort order, so the result does not depend on the order in
        // which rows were inserted.
        Cursor cursor = app.getContentResolver().query(uri, new String[] {column}, null, null, column);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values.toString();
    }

    @Test
    public void syncFillsTheDatabaseAndClearsTempImages() throws Exception {
        Device.startServer();
        Device.signIn(ApiHelper.sessionsUrl(), "jane@example.com", "secret1");
        // Puts an old image under the editor folder next to the cache directory; the sync is
        // expected to delete it.
        final File tempImage = new File(app.getCacheDir().getParent(), "privatro/editor/old.png");
        tempImage.getParentFile().mkdirs();
        tempImage.createNewFile();
        // Registered before the services run, so the first databaseUpdate is not missed.
        listen("imagesReceived", "databaseUpdate");

        Device.runStartedServices();
        // Waits for both a stored last-check time and the image's deletion, not just one of them.
        Device.waitFor(() -> PreferenceStore.getLong("databaseLastCheck", app) > 0 && !tempImage.exists());
        assertEquals("[databaseUpdate, imagesReceived, databaseUpdate]", broadcasts.toString());
        assertFalse(PreferenceStore.getBoolean("isDatabaseUpdating", app));
        assertEquals("[birthday, holiday, thanks, wedding]", column(NavCategoryContract.CONTENT_URI, "title"));
        assertEquals("[Christmas, Funny, New Year, Sweet, Thank You, Weddings]", column(NavItemsContract.CONTENT_URI, "title"));
        assertEquals("[1, 2, 4]", column(CollectionsContract.contentUri, "collectionId"));
        String products = column(ProductsContract.CONTENT_URI, "productId");
        // Splitting the list string on commas counts its items; for example, "[101, 102]" splits
        // into 2 pieces.
        assertEquals(20, products.split(",").length);
        // Product 121 must not be stored; the deep-link test also finds no card 121.
        assertFalse(products.contains("121"));
        // Each product has its own template, and each template its own two colour schemes.
        assertEquals(products, column(TemplatesContract.CONTENT_URI, "templateId"));
        assertEquals(40, column(ColorSchemesContract.contentUri, "colorSchemeId").split(",").length);
    }

    @Test
    public void aSecondStartDuringASyncRunsItsOwnSync() throws Exception {
        Device.startServer();
        listen("databaseUpdate");
        // Two start commands, with ids 1 and 2, reach the same service instance.
        ServiceController<DataRetrievalService> service = Robolectric.buildService(DataRetrievalService.class,
                new Intent(app, DataRetrievalService.class).setAction("actionDatabaseUpdate")).create().startCommand(0, 1).startCommand(0, 2);
        // As on a device, the service is destroyed once it stops itself with no start id or with its latest one.
        final ShadowService shadow = shadowOf(service.get());
        // A stopSelf(1) does not count here, because start 2 is still outstanding.
        Device.waitFor(() -> shadow.isStoppedBySelf() && shadow.getStopSelfId() != 1);
        // The test destroys the service itself, because Robolectric's shadow only records the
        // stopSelf call.
        service.destroy();
        // Four broadcasts, because each of the two syncs sends two databaseUpdate broadcasts, as
        // in the first test.
        Device.waitFor(() -> broadcasts.size() == 4);
        // Two success lines in the service's log show that the second start ran a full sync of its
        // own.
        assertEquals(2, ShadowLog.getLogsForTag("DataRetrievalService").stream().filter(log -> log.msg.equals("Sync successful!")).count());
    }

    @Test
    public void unreachableServerEndsTheSyncKeepingTheCatalogueAReSyncFilled() throws Exception {
        // Stopped before MainActivity is set up, so the sync that runs next cannot reach the
        // server.
        ShopServer.stop();
        try {
            listen("databaseUpdate");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Device.runStartedServices();
            final GridLayout grid = (GridLayout) activity.findViewById(R.id.main_grid);
            // Two databaseUpdate broadcasts from the failed sync, and the home grid still gets
            // four children although no categories are stored.
            Device.waitFor(() -> broadcasts.size() == 2 && grid.getChildCount() == 4);
            assertFalse(PreferenceStore.getBoolean("isDatabaseUpdating", app));
            // 0 means the failed sync stored no last-check time.
            assertEquals(0, PreferenceStore.getLong("databaseLastCheck", app));
            assertEquals("[]", column(NavCategoryContract.CONTENT_URI, "title"));
        } finally {
            // Restarts the server even when an assertion fails, so the re-sync and later tests
            // find it running.
            Device.startServer();
        }
        app.startService(new Intent(app, DataRetrievalService.class).setAction("actionDatabaseReSync"));
        Device.runStartedServices();
        Device.waitFor(() -> PreferenceStore.getLong("databaseLastCheck", app) > 0);
        // No one signs in during this test; the signed-in sync in the first test stored [1, 2, 4]
        // instead.
        assertEquals("[1, 2]", column(CollectionsContract.contentUri, "collectionId"));

        ShopServer.stop();
        try {
            // Saved so the test can show that the failed update leaves it unchanged.
            long lastCheck = PreferenceStore.getLong("databaseLastCheck", app);
            app.startService(new Intent(app, DataRetrievalService.class).setAction("actionDatabaseUpdate"));
            Device.runStartedServices();
            // Six is the first failed sync's two broadcasts plus four more from the re-sync and
            // this update.
            Device.waitFor(() -> broadcasts.size() == 6);
            assertEquals(lastCheck, PreferenceStore.getLong("databaseLastCheck", app));
            // The catalogue stored by the re-sync survives an update that cannot reach the server.
            assertEquals("[birthday, holiday, thanks, wedding]", column(NavCategoryContract.CONTENT_URI, "title"));
            assertEquals("[Christmas, Funny, New Year, Sweet, Thank You, Weddings]", column(NavItemsContract.CONTENT_URI, "title"));
        } finally {
            Device.startServer();
        }
    }
}
