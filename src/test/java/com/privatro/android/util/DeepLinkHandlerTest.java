package com.privatro.android.util;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.privatro.android.Device;
import com.privatro.android.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {
    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** What opening the link shows: the screen started with its extras, or the toast; and whether the home screen finished. */
    private String open(String link, ActivityController<MainActivity> running) {
        // Clears toasts first, so a toast from an earlier link is not read as this link's.
        ShadowToast.reset();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // When running is null, a new activity is built from the link; otherwise the link reaches
        // the running activity through onNewIntent.
        MainActivity activity = running == null ? Robolectric.buildActivity(MainActivity.class, intent).setup().get()
                : running.newIntent(intent).get();
        StringBuilder shown = new StringBuilder();
        // Takes the intent off the started queue, so each call sees only what its own link
        // started.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            Bundle extras = next.getExtras();
            // Strips the package, so "a.b.EditorActivity" becomes "EditorActivity".
            shown.append(next.getComponent().getClassName().replaceAll(".*\\.", ""));
            // The TreeSet sorts the keys, so extras always print in the same order, such as id,
            // key, subCategory.
            for (String key : new TreeSet<>(extras.keySet())) {
                shown.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            shown.append(ShadowToast.getTextOfLatestToast());
        }
        // Gives an empty string when nothing started, no toast was shown and the activity is not
        // finishing, as for the home link.
        return shown + (activity.isFinishing() ? " (finished)" : "");
    }

    @Test
    public void eachHostOpensItsScreenOrSaysWhatIsWrong() throws Exception {
        // This controller stays running so that one link can be delivered to it as a new intent.
        ActivityController<MainActivity> home = Device.launchSynced();

        assertEquals("ProductListingActivity id=birthday key=navCategory subCategory=null (finished)",
                open("privatro://nodes/birthday", null));
        // The same category with a sub-category path segment, sent to the already running home
        // screen.
        assertEquals("ProductListingActivity id=birthday key=navCategory subCategory=Funny (finished)",
                open("privatro://nodes/birthday/Funny", home));
        assertEquals("That category could not be found.", open("privatro://nodes/easter", null));
        assertEquals("EditorActivity productId=101 (finished)", open("privatro://products/101", null));
        assertEquals("That card could not be found.", open("privatro://products/121", null));
        assertEquals("ProductListingActivity id=2 key=collections subCategory=null (finished)",
                open("privatro://collections/2", null));
        assertEquals("That collection could not be found.", open("privatro://collections/3", null));
        assertEquals("SentItemsActivity (finished)", open("privatro://sent", null));
        // The home link starts nothing, shows no toast and leaves the home screen open.
        assertEquals("", open("privatro://home", null));
        // The message names the unknown host, shop.
        assertEquals("Sorry, this link (shop) can't be opened in the app.", open("privatro://shop/1", null));

        // With no stored token, a document link shows the not-logged-in message.
        assertEquals(app.getString(com.privatro.android.R.string.sent_items_not_logged_in), open("privatro://documents/7", null));
        PreferenceStore.setString("api_token", "token", app);
        // The expiry is in epoch milliseconds, one minute from now.
        PreferenceStore.setLong("api_token_expires_at_epoch", System.currentTimeMillis() + 60000, app);
        // The path segment 7 is passed on as the documentId extra.
        assertEquals("SentItemsActivity documentId=7 (finished)", open("privatro://documents/7", null));
    }
}
