/*
 * Tests the account screen, opened by tapping the home screen's account button. It checks the
 * version text, the mail choosers and web links the rows start, the missing-or-damaged dialog, and
 * an indicator that shows during the catalogue sync. openHub builds a fresh hub for each test, and
 * tearDown waits for background tasks.
 */
package com.privatro.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.privatro.android.Device;
import com.privatro.android.R;
import com.privatro.android.dialog.AccountErrorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the account hub, reached from the side panel. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones too, because a task left running would act on the
        // next test's fresh application.
        Device.finishTasks();
    }

    private AccountActivity hub;

    @Before
    public void openHub() throws Exception {
        Device.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_account).performClick();
        // Under Robolectric the click only records the start request; replaying that intent builds
        // the hub with the same extras a device would pass.
        Intent intent = shadowOf(main).getNextStartedActivity();
        hub = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tap(int id) {
        hub.findViewById(id).performClick();
        // getNextStartedActivity takes the oldest recorded start, so each tap is read right after
        // it; it gives null if nothing started.
        return shadowOf(hub).getNextStartedActivity();
    }

    @Test
    public void showsVersionAndOpensMailAndLinks() {
        assertEquals("Version 3.5.11", ((TextView) hub.findViewById(R.id.account_version_text)).getText().toString());
        Intent chooser = tap(R.id.account_send_feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback and support open a chooser that wraps an ACTION_SENDTO mail intent, so the mail
        // fields are read from its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@giftshop.example", mail.getDataString());
        assertEquals("App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("App Version: 3.5.11"));
        mail = tap(R.id.account_contact_support).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://www.giftshop.example/faq", tap(R.id.account_faqs).getDataString());
        assertEquals("https://www.giftshop.example/privacy", tap(R.id.account_privacy_policy).getDataString());
        assertEquals("https://www.giftshop.example/terms", tap(R.id.account_terms).getDataString());
    }

    @Test
    public void missingOrDamagedDialogMailsSupport() {
        hub.findViewById(R.id.account_missing_or_damaged).performClick();
        // The fragment is found by its tag only after the main looper has run the pending show.
        idle();
        DialogFragment dialog = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("missing_or_damaged");
        assertTrue(dialog instanceof AccountErrorDialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent mail = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Missing or damaged order", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void updatingIndicatorFollowsCatalogueSync() throws Exception {
        final View indicator = hub.findViewById(R.id.account_database);
        assertEquals(View.GONE, indicator.getVisibility());
        // The sync service the home screen started runs only when the test runs it. The indicator
        // is hidden before that, visible once the start is handled, and the wait then needs the
        // sync to end and hide it.
        Device.runStartedServices();
        idle();
        assertEquals(View.VISIBLE, indicator.getVisibility());
        Device.waitFor(() -> indicator.getVisibility() == View.GONE);
    }
}
