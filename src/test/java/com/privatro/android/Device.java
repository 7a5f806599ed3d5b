package com.privatro.android;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.privatro.android.activity.MainActivity;
import com.privatro.android.model.Credentials;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.util.PreferenceStore;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** Does the device's part for the tests and the start: the stand-in server, started services, background work, a session. */
public final class Device {
    private static int serviceId;

    public static void startServer() throws Exception {
        server.ShopServer.start();
    }

    /** Launches the home screen as the user does and waits for the catalogue sync it starts. */
    public static ActivityController<MainActivity> launchSynced() throws Exception {
        startServer();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        waitFor(() -> PreferenceStore.getLong("databaseLastCheck", home.get()) > 0);
        return home;
    }

    /** Posts e-mail and password to usersUrl (sign up) or sessionsUrl (log in); stores the session as the login does. */
    public static JSONObject signIn(String url, String email, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HttpTransport client = (HttpTransport) ServiceLocator.getService("restClient");
        JSONObject session = new JSONObject((String) client.post(new URL(url), new Credentials(email, password).getBody(),
                new StringParser()).getBody());
        PreferenceStore.setString("api_token", session.getString("api_token"), app);
        PreferenceStore.setLong("api_token_expires_at_epoch", session.getJSONObject("user").getLong("api_token_expires_at_epoch"), app);
        PreferenceStore.setString("user_id", session.getString("user_id"), app);
        PreferenceStore.setString("email", email, app);
        return session;
    }

    /** Runs each service the app has started, as the device would. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, ++serviceId);
        }
    }

    /** Lets background threads and the main looper run until the condition holds (20 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Holds back the tasks that AsyncTask.execute queues from now on, until the latch counts down. */
    public static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** Waits until no AsyncTask runs, so none outlives the test and reaches into the next test's app. */
    public static void finishTasks() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0);
    }
}
