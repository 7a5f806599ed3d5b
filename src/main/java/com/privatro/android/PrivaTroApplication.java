/*
 * Sets up app-wide services when the process is created: the service registry, the Intercom,
 * Zendesk and analytics helpers, the local database with its sync and image deletion services, a
 * launch event, and the user identity for both helpers. onCreate runs these in a fixed order.
 * ensureServicesRunning starts only those of its two services that it does not find running. The
 * static accessors let screens share the current design, the sent item and one bitmap.
 */
package com.privatro.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.privatro.android.model.Design;
import com.privatro.android.model.SavedDesign;
import com.privatro.android.provider.DatabaseHelper;
import com.privatro.android.service.DataRetrievalService;
import com.privatro.android.service.ImageDeletionService;
import com.privatro.android.task.TrackEventTask;
import com.privatro.android.util.IntercomHelper;
import com.privatro.android.util.Logger;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.SessionManager;
import com.privatro.android.util.ZendeskHelper;
import com.zendesk.b.f;

import java.io.IOException;
import java.util.Map;

/**
 * Holds process-wide static state: the current document, the sent item and one cached bitmap.
 * These are shared by every screen and last only as long as the process.
 */
public class PrivaTroApplication extends Application {
    public static final String TAG = PrivaTroApplication.class.getSimpleName();
    private static Design currentDocument;
    private static SavedDesign sentItem;

    public static Design getCurrentDocument() {
        return currentDocument;
    }

    private static Bitmap cachedBitmap;

    public static void setCachedBitmap(Bitmap cachedBitmap) {
        PrivaTroApplication.cachedBitmap = cachedBitmap;
    }

    public static void setCurrentDocument(Design currentDocument) {
        PrivaTroApplication.currentDocument = currentDocument;
    }

    public static void setSentItem(SavedDesign sentItem) {
        PrivaTroApplication.sentItem = sentItem;
    }

    public static Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    public static SavedDesign getSentItem() {
        return sentItem;
    }

    /**
     * Scans running services for the data retrieval and image deletion services by class name and
     * starts any that is missing; the loop stops early once both have been seen. The data service
     * gets the update action, and the image service gets a plain intent.
     */
    private void ensureServicesRunning() {
        boolean dataRetrievalRunning = false;
        boolean imageDeletionRunning = false;

        ActivityManager manager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DataRetrievalService.class.getName().equals(service.service.getClassName())) {
                dataRetrievalRunning = true;
            }

            if (ImageDeletionService.class.getName().equals(service.service.getClassName())) {
                imageDeletionRunning = true;
            }

            if (dataRetrievalRunning && imageDeletionRunning) {
                break;
            }
        }

        if (!dataRetrievalRunning) {
            Intent intent = new Intent(this, DataRetrievalService.class);
            intent.setAction("actionDatabaseUpdate");
            startService(intent);
        }

        if (!imageDeletionRunning) {
            Intent intent = new Intent(this, ImageDeletionService.class);
            startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent;

        // Must run first, because ServiceLocator.getService throws IllegalStateException until
        // initialize has filled its map.
        ServiceLocator.initialize(this);
        IntercomHelper.initialize(this);

        //setup the Zendesk SDK
        ZendeskHelper.initZendesk(PrivaTroApplication.this, new f<String>() {
            @Override
            public void a(com.zendesk.b.a_2 zendeskException) {
                // Shows the SDK error as a long toast; the success callback below ignores the
                // token.
                Toast error = Toast.makeText(PrivaTroApplication.this, zendeskException.b(), Toast.LENGTH_LONG);
                error.show();
            }

            @Override
            public void a(String accessToken) {
            }
        });

        //Initialize analytics
        String userId = PreferenceStore.getString("user_id", this);
        // Both branches fetch the instance for the same token; only the call on it differs,
        // a(userId) when a non-empty user id is stored and b() otherwise.
        if (null != userId && userId.length() > 0) {
            com.a.a.a_2 analytics = com.a.a.a_2.a("YOUR_ANALYTICS_TOKEN", this);
            analytics.a(userId);
        } else {
            com.a.a.a_2 analytics = com.a.a.a_2.a("YOUR_ANALYTICS_TOKEN", this);
            analytics.b();
        }

        Map<String, String> requestHeaders = SessionManager.getRequestHeaders(this);
        com.a.a.a_2 analytics = com.a.a.a_2.a("YOUR_ANALYTICS_TOKEN", this);
        analytics.a("Visited Site", requestHeaders);

        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        boolean resetDatabase = getResources().getBoolean(R.bool.resetDb);
        // With resetDb set, only the resync action is sent; ensureDatabase and
        // ensureServicesRunning are skipped in that branch.
        if (resetDatabase) {
            intent = new Intent(this, DataRetrievalService.class);
            intent.setAction("actionDatabaseReSync");
            startService(intent);
        } else {
            try {
                // A failed ensureDatabase is only logged, and the services are still started
                // afterwards.
                helper.ensureDatabase();
            } catch (IOException e) {
                Logger.logException(TAG, e);
            }

            ensureServicesRunning();
        }

        Map<String, String> headers = SessionManager.getRequestHeaders(this);
        // The launch event uses the UDID header, which is null if the headers map lacks that key.
        TrackEventTask task = new TrackEventTask(this,
                headers.get("UDID"),
                "Launch", "App Launched",
                "RSLaunchEvent", null);
        task.execute();

        SessionManager.handleVersionUpgrade(this);


        //intercom Identifiers
        String uid = PreferenceStore.getString("user_id", this);
        String fname = PreferenceStore.getString("first_name", this);
        String lname = PreferenceStore.getString("last_name", this);
        String email = PreferenceStore.getString("email", this);

        // The same four preference values go to both helpers, and they are read after
        // handleVersionUpgrade has run.
        IntercomHelper.registerUser(uid, fname, lname, email);

        ZendeskHelper.setIdentity(uid, fname, lname, email);
    }
}
