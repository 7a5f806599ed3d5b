/*
 * Exercises MainActivity's side navigation panel under Robolectric. The toggle and horizontal
 * swipes open and close it, which the test reads through the panel's left margin. Its greeting
 * follows the local hour and the sign-in state. Its buttons start the account, messages and
 * sent-items screens, open the blog URL or show a help dialog. The clock is faked by replacing the
 * default time zone in at(), and the @After method puts the saved zone back so later tests keep
 * the real one.
 */
package com.privatro.android.address;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privatro.android.Device;
import com.privatro.android.R;
import com.privatro.android.activity.AccountActivity;
import com.privatro.android.activity.MainActivity;
import com.privatro.android.activity.SentItemsActivity;
import com.privatro.android.util.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import io.intercom.android.sdk.IntercomMessengerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainNavigationFragmentTest {
    /**
     * Captured when the test instance is created, before any at() call changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity activity;

    @After
    public void restoreZone() throws Exception {
        TimeZone.setDefault(zone);
        Device.finishTasks();
    }

    /** Sets the clock's zone so that it is half past the hour, then lets the panel refresh. */
    private void at(int hour) {
        long now = System.currentTimeMillis() % 86400000L;
        // now is milliseconds since UTC midnight, and the offset moves local time to hour:30.
        // Example: now 3600000 (01:00 UTC) and hour 11 give (39600000 + 1800000 - 3600000 +
        // 86400000) % 86400000 = 37800000, a 10.5-hour offset that yields 11:30. Adding a day
        // before the modulo keeps the offset non-negative, and half past keeps the hour if some
        // time passes before the panel reads it.
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 3600000L + 1800000L - now + 86400000L) % 86400000L), "test"));
        // Idling one second runs any main-looper work due in that time, so the panel shows the new
        // hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(int id) {
        View view = activity.findViewById(id);
        // A hidden view reads as "-", so one joined string checks both visibility and text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    private String startedBy(int id) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Explicit intents give the target class name, and implicit ones such as the blog link
        // give their data URI. This throws if the click started no activity.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down, a move halfway, then up 100 ms later, all at y = 200; the 200 ms idle lets the
        // panel finish moving.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private int panelMargin() {
        // 0 means fully open; a negative margin means the panel has slid off to the left.
        return ((FrameLayout.LayoutParams) activity.findViewById(R.id.main_navigation).getLayoutParams()).leftMargin;
    }

    @Test
    public void panelGreetsOffersSignInAndOpensEachScreen() throws Exception {
        Device.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toggle lives in the action bar's custom view, not in the activity layout.
        activity.getActionBar().getCustomView().findViewById(R.id.nav_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, panelMargin());
        // A swipe from right to left closes the panel, and one from left to right reopens it.
        swipe(250, 50);
        assertTrue(panelMargin() < 0);
        swipe(50, 250);
        assertEquals(0, panelMargin());

        at(11);
        // Signed out at 11:30: the greeting stands alone with a period, the name is hidden and
        // both sign-in buttons are shown.
        assertEquals("Good morning. - Log in Sign up", text(R.id.text_time_of_day) + " " + text(R.id.text_name)
                + " " + text(R.id.btn_login) + " " + text(R.id.btn_signup));
        activity.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
        ((TextView) login.getDialog().findViewById(R.id.login_email_edit_text)).setText("jane@example.com");
        ((TextView) login.getDialog().findViewById(R.id.login_password_edit_text)).setText("secret1");
        login.getDialog().findViewById(R.id.login_submit_button).performClick();
        // The login completes asynchronously, so the test polls instead of asserting at once.
        Device.waitFor(() -> SessionManager.isLoggedIn(activity));
        at(12);
        // Signed in at 12:30, the greeting takes a comma and the first name, and both sign-in
        // buttons are hidden.
        assertEquals("Good afternoon, Jane - -", text(R.id.text_time_of_day) + " " + text(R.id.text_name)
                + " " + text(R.id.btn_login) + " " + text(R.id.btn_signup));
        at(17);
        assertEquals("Good evening,", text(R.id.text_time_of_day));

        assertEquals(AccountActivity.class.getName(), startedBy(R.id.btn_account));
        assertEquals(IntercomMessengerActivity.class.getName(), startedBy(R.id.btn_messages));
        assertEquals(SentItemsActivity.class.getName(), startedBy(R.id.btn_sent_items));
        // The blog button's intent has no component, so its URL string is compared.
        assertEquals(activity.getString(R.string.blog_url), startedBy(R.id.btn_blog));
        activity.findViewById(R.id.btn_help).performClick();
        // Help shows a dialog in place rather than starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
