/*
 * Drives the log-in, sign-up and edit-name dialog fragments under Robolectric against a local
 * server, reaching them from MainActivity's side panel and from the AccountActivity hub. Before
 * each test the server starts and a fresh MainActivity is built. tap opens a dialog by its tag,
 * submit fills its fields and presses submit, and results are read from PreferenceStore,
 * SessionManager, toasts and the views. A successful log-in or sign-up stores the session in
 * preferences, which the hub and panel then display. A rejected one leaves the user signed out and
 * clears a password field.
 */
package com.privatro.android.dialog;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.privatro.android.Device;
import com.privatro.android.R;
import com.privatro.android.activity.AccountActivity;
import com.privatro.android.activity.MainActivity;
import com.privatro.android.activity.ProfileActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: log in, sign up and name, from the account hub and the side panel. */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {
    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    /**
     * The application context, against which the session and stored profile fields are checked.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void start() throws Exception {
        Device.startServer();
        // A new activity per test; every flow here starts from its panel buttons or the account
        // screen it launches.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        // Runs pending main-looper work so fragment transactions commit before a lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view in the activity and returns the dialog then shown under the tag. */
    private static View tap(FragmentActivity activity, View button, String tag) {
        button.performClick();
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Types each (field id, text) pair into the dialog, then taps its submit button. */
    private static void submit(View dialog, int submit, Object... fieldsAndTexts) {
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            ((TextView) dialog.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
        }
        dialog.findViewById(submit).performClick();
    }

    private static void waitForToast(final String text) throws Exception {
        // Polls because server replies arrive asynchronously; a toast with any other text keeps it
        // waiting.
        Device.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private View panel(int id) {
        return main.findViewById(id);
    }

    @Test
    public void loginFromHubStoresSessionAndHubShowsIt() throws Exception {
        panel(R.id.btn_account).performClick();
        // Robolectric only records the started intent, so the hub is built from it.
        AccountActivity hub = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View chooser = tap(hub, hub.findViewById(R.id.account_login_or_create), "sign_up_or_login");
        View login = tap(hub, chooser.findViewById(R.id.login_button), "login");
        submit(login, R.id.login_submit_button, R.id.login_email_edit_text, "jane@example.com", R.id.login_password_edit_text, "secret1");
        // Once logged in, preferences hold the server's user id and names, and an expiry later
        // than now.
        Device.waitFor(() -> SessionManager.isLoggedIn(app));
        assertEquals("1", PreferenceStore.getString("user_id", app));
        assertEquals("Jane", PreferenceStore.getString("first_name", app));
        assertEquals("Doe", PreferenceStore.getString("last_name", app));
        assertTrue(PreferenceStore.getLong("api_token_expires_at_epoch", app) > System.currentTimeMillis());
        // The login dialog is dismissed on success, and the hub then shows the Profile label and
        // the signed-in address.
        assertNull(hub.getSupportFragmentManager().findFragmentByTag("login"));
        assertEquals("Profile", ((TextView) hub.findViewById(R.id.account_login_or_create_text)).getText().toString());
        assertEquals("jane@example.com", ((TextView) hub.findViewById(R.id.account_login_or_create_email)).getText().toString());
        hub.findViewById(R.id.account_login_or_create).performClick();
        // Signed in, the same row opens the profile screen instead of the chooser.
        assertEquals(ProfileActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginFromPanelRefusesAWrongPasswordThenTakesTheRightOne() throws Exception {
        View login = tap(main, panel(R.id.btn_login), "login");
        // A wrong password gives an error toast, leaves the user signed out and clears the
        // password field.
        submit(login, R.id.login_submit_button, R.id.login_email_edit_text, "jane@example.com", R.id.login_password_edit_text, "wrong");
        waitForToast("The e-mail address or password is incorrect.");
        assertFalse(SessionManager.isLoggedIn(app));
        assertEquals("", ((TextView) login.findViewById(R.id.login_password_edit_text)).getText().toString());
        // Only the password is retyped, because the address typed first is still in its field.
        submit(login, R.id.login_submit_button, R.id.login_password_edit_text, "secret1");
        Device.waitFor(() -> SessionManager.isLoggedIn(app));
    }

    @Test
    public void signUpCreatesAccountAndSavesName() throws Exception {
        // nanoTime gives a new address each run, so sign-up always creates an account.
        final String email = "ann" + System.nanoTime() + "@example.com";
        View signUp = tap(main, panel(R.id.btn_signup), "sign_up");
        submit(signUp, R.id.sign_up_submit_button, R.id.sign_up_email_edit_text, email,
                R.id.sign_up_password_edit_text, "pass12", R.id.sign_up_password_confirmation_edit_text, "pass12");
        // Success opens the edit-name dialog, and its appearance is what the test waits for.
        Device.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("edit_name") != null);
        assertTrue(SessionManager.isLoggedIn(app));
        assertEquals(email, PreferenceStore.getString("email", app));
        View name = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("edit_name")).getView();
        submit(name, R.id.edit_name_submit_button, R.id.edit_name_first_name_edit_text, "Ann",
                R.id.edit_name_last_name_edit_text, "Lee");
        Device.waitFor(() -> "Ann".equals(PreferenceStore.getString("first_name", app)));
        assertEquals("Lee", PreferenceStore.getString("last_name", app));
        // A second of looper time lets the panel show the new first name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ann", ((TextView) panel(R.id.text_name)).getText().toString());
        // Signing in again reads the names back from the server, showing they were stored there
        // too.
        JSONObject user = Device.signIn(ApiHelper.sessionsUrl(), email, "pass12").getJSONObject("user");
        assertEquals("Ann Lee", user.getString("first_name") + " " + user.getString("last_name"));
    }

    @Test
    public void signUpRejectsMismatchAndExistingAccount() throws Exception {
        View signUp = tap(main, panel(R.id.btn_signup), "sign_up");
        submit(signUp, R.id.sign_up_submit_button, R.id.sign_up_email_edit_text, "jane@example.com",
                R.id.sign_up_password_edit_text, "secret1", R.id.sign_up_password_confirmation_edit_text, "other");
        // The mismatch is refused before any request, so the toast is checked without waiting and
        // the form stays visible.
        assertEquals("Passwords do not match. Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.sign_up_form).getVisibility());
        // Matching passwords with the already registered address reach the server, which refuses
        // the duplicate; the confirmation field is then cleared.
        submit(signUp, R.id.sign_up_submit_button, R.id.sign_up_password_edit_text, "secret1",
                R.id.sign_up_password_confirmation_edit_text, "secret1");
        waitForToast("An account with this e-mail address already exists.");
        assertEquals("", ((TextView) signUp.findViewById(R.id.sign_up_password_confirmation_edit_text)).getText().toString());
        assertFalse(SessionManager.isLoggedIn(app));
    }
}
