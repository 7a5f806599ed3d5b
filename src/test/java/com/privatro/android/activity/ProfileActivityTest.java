/*
 * Exercises the profile screen of a freshly signed-up user against the server started by
 * Device.startServer. openProfile walks from the main screen through the account hub to the
 * profile, keeping both controllers so tests can drive each lifecycle. The tests check that new
 * names are saved both locally and on the server, and that a refused token leaves the form up with
 * a toast. They also check that the form returns after the screen is left mid-update, and that
 * logging out clears the session so the hub shows its logged-out text.
 */
package com.privatro.android.activity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.privatro.android.Device;
import com.privatro.android.R;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the profile screen, reached from the account hub of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * nanoTime makes the address differ on every run, so repeated sign-ups against one server do
     * not collide.
     */
    private final String email = "pro" + System.nanoTime() + "@example.com";
    private ActivityController<AccountActivity> hub;
    private ActivityController<ProfileActivity> profileScreen;
    private ProfileActivity profile;

    /** Signs up a new user, stores the session as the sign-up does, and opens the profile from the hub. */
    @Before
    public void openProfile() throws Exception {
        Device.startServer();
        Device.signIn(ApiHelper.usersUrl(), email, "pass12");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_account).performClick();
        hub = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // With a session present, the hub's login-or-create button leads to the profile; the
        // recorded intent is replayed to build that screen.
        hub.get().findViewById(R.id.account_login_or_create).performClick();
        profileScreen = Robolectric.buildActivity(ProfileActivity.class, shadowOf(hub.get()).getNextStartedActivity()).setup();
        profile = profileScreen.get();
    }

    private void submitNames(String first, String last) {
        ((TextView) profile.findViewById(R.id.profile_first_name_edit)).setText(first);
        ((TextView) profile.findViewById(R.id.profile_last_name_edit)).setText(last);
        profile.findViewById(R.id.profile_done_button).performClick();
    }

    @Test
    public void renamesUserOnServer() throws Exception {
        submitNames("Bo", "Ng");
        // The screen finishes once the update returns, so the stored names are read only after
        // that.
        Device.waitFor(() -> profile.isFinishing());
        assertEquals("Bo", PreferenceStore.getString("first_name", app));
        assertEquals("Ng", PreferenceStore.getString("last_name", app));
        // Signing in again fetches the user fresh from the server, showing that the rename reached
        // it rather than only the local store.
        JSONObject user = Device.signIn(ApiHelper.sessionsUrl(), email, "pass12").getJSONObject("user");
        assertEquals("Bo Ng", user.getString("first_name") + " " + user.getString("last_name"));
    }

    @Test
    public void rejectedTokenShowsItsMessageAndKeepsForm() throws Exception {
        // Overwriting the stored token makes the server refuse the update; the server's message
        // must reach the toast and no name may be stored.
        PreferenceStore.setString("api_token", "stale", app);
        submitNames("Bo", "Ng");
        Device.waitFor(() -> "Invalid access credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_form).getVisibility());
        assertFalse(profile.isFinishing());
        assertNull(PreferenceStore.getString("first_name", app));
    }

    @Test
    public void formComesBackAfterLeavingDuringTheUpdate() throws Exception {
        // The update is held while the screen is paused and stopped, then released; after restart
        // the form must be visible again instead of being left hidden by the interrupted request.
        CountDownLatch hold = Device.holdTasks();
        submitNames("Bo", "Ng");
        profileScreen.pause().stop();
        hold.countDown();
        profileScreen.restart().resume();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_form).getVisibility());
    }

    @Test
    public void logOutEndsSessionAndHubOffersLogin() {
        // Before logout the hub labels its button Profile, which confirms the signed-in state.
        assertEquals("Profile", ((TextView) hub.get().findViewById(R.id.account_login_or_create_text)).getText().toString());
        profile.findViewById(R.id.profile_logout_button).performClick();
        assertTrue(profile.isFinishing());
        assertFalse(SessionManager.isLoggedIn(app));
        assertNull(PreferenceStore.getString("email", app));
        // Pausing and resuming the hub makes it read the session again, after which it shows the
        // login text and an empty email.
        hub.pause().resume();
        assertEquals("Log in or create an account", ((TextView) hub.get().findViewById(R.id.account_login_or_create_text)).getText().toString());
        assertEquals("", ((TextView) hub.get().findViewById(R.id.account_login_or_create_email)).getText().toString());
    }
}
