/*
 * Tests the sent items screen against the test server. Setup signs up a user and posts ten mailed
 * documents through the app's own HTTP transport, keeping the token and the id of the last
 * document. Tests open the screen from the main screen's button and check paging and thumbnails,
 * the item dialog's edit and send-again paths, and a load interrupted by leaving the screen.
 * Further tests cover a linked document opening once, a send-again whose picture cannot be
 * fetched, and a send-again whose dialog closes before it finishes.
 */
package com.privatro.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.privatro.android.Device;
import com.privatro.android.PrivaTroApplication;
import com.privatro.android.R;
import com.privatro.android.ServiceLocator;
import com.privatro.android.model.SavedDesign;
import com.privatro.android.model.Product;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.StringParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the signed-in user's sent items, opened from the side panel. */
@RunWith(RobolectricTestRunner.class)
public class SentItemsActivityTest {
    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    /**
     * The app's registered REST client, so the setup posts travel the same way as the app's own
     * requests.
     */
    private HttpTransport client;
    private MainActivity main;
    /**
     * Id of the tenth and newest document, which the list is expected to show first.
     */
    private String lastId;
    private String token;
    private ActivityController<SentItemsActivity> screen;

    /** Signs up a new user, stores the session as the sign-up does, and sends it ten cards. */
    @Before
    public void signInWithDocuments() throws Exception {
        Device.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = (HttpTransport) ServiceLocator.getService("restClient");
        token = Device.signIn(ApiHelper.usersUrl(), "sent" + System.nanoTime() + "@example.com", "pass12").getString("api_token");
        // The ten bodies differ only in the text value, Card 1 to Card 10, so the editor's page
        // can show which document was opened.
        for (int i = 1; i <= 10; i++) {
            lastId = post(ApiHelper.documentsUrl(), "{\"api_token\": \"" + token + "\", \"document\": {\"template_id\": \"101\", \"send_mode\": \"mail\","
                    + " \"document\": {\"color_scheme\": {\"id\": \"101_302\"}, \"elements\": [{\"name\": \"text_1\", \"value\": \"Card " + i + "\", \"font\": \"Arimo\","
                    + " \"font_size\": 40, \"width\": 420, \"height\": 150, \"transform\": {\"a\": 1, \"b\": 0, \"c\": 0, \"d\": 1, \"e\": 40, \"f\": 500}}]}}}").getString("document_id");
        }
    }

    private JSONObject post(String url, String json) throws Exception {
        // StringParser leaves the body as a String, which is then parsed as JSON; a reply that is
        // not a JSON object makes the constructor throw.
        return new JSONObject((String) client.post(new URL(url), json, new StringParser()).getBody());
    }

    private SentItemsActivity openSentItems() throws Exception {
        main.findViewById(R.id.btn_sent_items).performClick();
        screen = Robolectric.buildActivity(SentItemsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return screen.get();
    }

    private static Intent nextStarted(final Activity activity) throws Exception {
        // A one-element array lets the lambda store the intent, since captured locals must be
        // effectively final.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment keeps the first
        // non-null result for the caller.
        Device.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void listsDocumentsPageByPage() throws Exception {
        SentItemsActivity sent = openSentItems();
        final GridView grid = (GridView) sent.findViewById(R.id.sent_items);
        // All ten documents must arrive, however many page requests the screen makes to get them.
        Device.waitFor(() -> grid.getAdapter().getCount() == 10);
        // Position 0 holds the last posted document, so the list runs newest first.
        assertEquals(lastId, ((SavedDesign) grid.getAdapter().getItem(0)).getId());
        // The thumbnail loads after the list fills, so the drawable is polled for.
        Device.waitFor(() -> ((ImageView) grid.getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void tappedItemShowsItThenEditsAndSendsAgain() throws Exception {
        SentItemsActivity sent = openSentItems();
        final GridView grid = (GridView) sent.findViewById(R.id.sent_items);
        Device.waitFor(() -> grid.getAdapter().getCount() > 0);
        shadowOf(grid).performItemClick(0);
        // Idling the main looper commits the dialog fragment's transaction before the fragment is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) sent.getSupportFragmentManager().findFragmentByTag("sent_item")).getView();
        final View edit = dialog.findViewById(R.id.sent_item_edit_button);
        // The dialog enables edit only when it is ready, so the test waits for that before
        // clicking.
        Device.waitFor(() -> edit.isEnabled());
        assertNotNull(((ImageView) dialog.findViewById(R.id.sent_item_image)).getDrawable());

        edit.performClick();
        Intent intent = nextStarted(sent);
        assertEquals("101", intent.getStringExtra("productId"));
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        final ShadowWebView page = shadowOf((WebView) editor.findViewById(R.id.web_view));
        // The editor writes the document into its web view as data; finding Card 10 there shows
        // that the tapped item was the newest document.
        Device.waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Card 10"));

        // The dialog is still usable after the editor intent. Send again goes to the order screen
        // with the product, and it leaves the rendered bitmap and the current document on the
        // application object.
        dialog.findViewById(R.id.sent_item_send_again_button).performClick();
        intent = nextStarted(sent);
        assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", ((Product) intent.getParcelableExtra("product")).getProductId());
        assertNotNull(PrivaTroApplication.getCachedBitmap());
        // The current document's JSON must begin with the color scheme that was posted for it.
        assertTrue(PrivaTroApplication.getCurrentDocument().toJson().startsWith("{\"color_scheme\": {\"id\": \"101_302\""));
    }

    /** Taps the first item and returns its dialog's view once the dialog is shown. */
    private View openFirst(SentItemsActivity sent) throws Exception {
        final GridView grid = (GridView) sent.findViewById(R.id.sent_items);
        Device.waitFor(() -> grid.getAdapter().getCount() > 0);
        shadowOf(grid).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) sent.getSupportFragmentManager().findFragmentByTag("sent_item")).getView();
    }

    @Test
    public void firstLoadCutShortByLeavingRunsOnReturn() throws Exception {
        // Holding tasks before the screen opens keeps its first load pending until after the stop;
        // once released while stopped, that load must still fill the list after restart.
        CountDownLatch hold = Device.holdTasks();
        SentItemsActivity sent = openSentItems();
        screen.pause().stop();
        hold.countDown();
        screen.restart().resume();
        final GridView grid = (GridView) sent.findViewById(R.id.sent_items);
        Device.waitFor(() -> grid.getAdapter().getCount() == 10);
    }

    @Test
    public void linkedDocumentOpensOnceWhileLaterPagesLoad() throws Exception {
        // Opening with a documentId extra shows that document's dialog. Counting the fragments
        // tagged sent_item once the list and looper settle checks that later pages did not add the
        // dialog a second time.
        Intent intent = new Intent(main, SentItemsActivity.class).putExtra("documentId", lastId);
        SentItemsActivity sent = Robolectric.buildActivity(SentItemsActivity.class, intent).setup().get();
        final GridView grid = (GridView) sent.findViewById(R.id.sent_items);
        Device.waitFor(() -> grid.getAdapter().getCount() == 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.getSupportFragmentManager().getFragments().stream().filter(f -> "sent_item".equals(f.getTag())).count());
    }

    @Test
    public void sendAgainAfterLeavingDuringTheProductLoadOpensTheOrder() throws Exception {
        SentItemsActivity sent = openSentItems();
        // The hold starts after the list has loaded, so the work held across the stop is the
        // product load begun by opening the dialog.
        CountDownLatch hold = Device.holdTasks();
        final View send = openFirst(sent).findViewById(R.id.sent_item_send_again_button);
        screen.pause().stop();
        hold.countDown();
        screen.restart().resume();
        Device.waitFor(() -> send.isEnabled());
        send.performClick();
        assertEquals(OrderActivity.class.getName(), nextStarted(sent).getComponent().getClassName());
    }

    @Test
    public void sendAgainWithAPictureThatCannotBeHadSaysSo() throws Exception {
        // Posts an eleventh document, now the newest and so the one openFirst opens, whose image
        // element points at a picture the send is expected to fail to load.
        post(ApiHelper.documentsUrl(), "{\"api_token\": \"" + token + "\", \"document\": {\"template_id\": \"101\", \"send_mode\": \"mail\","
                + " \"document\": {\"color_scheme\": {\"id\": \"101_302\"}, \"elements\": [{\"name\": \"image_1\", \"image_path\": \"gone.png\","
                + " \"public_url\": \"https://example-production.s3.amazonaws.com/gone.png\", \"width\": 100, \"height\": 100,"
                + " \"transform\": {\"a\": 1, \"b\": 0, \"c\": 0, \"d\": 1, \"e\": 0, \"f\": 0}}]}}}");
        SentItemsActivity sent = openSentItems();
        final View send = openFirst(sent).findViewById(R.id.sent_item_send_again_button);
        Device.waitFor(() -> send.isEnabled());
        send.performClick();
        // Send again must report the failure, enable the button again and start no activity.
        Device.waitFor(() -> "There was a problem loading the card.".equals(ShadowToast.getTextOfLatestToast()) && send.isEnabled());
        assertNull(shadowOf(sent).getNextStartedActivity());
    }

    @Test
    public void closingTheDialogWhileSendAgainRunsOpensNothing() throws Exception {
        SentItemsActivity sent = openSentItems();
        final View send = openFirst(sent).findViewById(R.id.sent_item_send_again_button);
        Device.waitFor(() -> send.isEnabled());
        // Clearing the current document lets the loop below see when the send-again work sets it
        // again.
        PrivaTroApplication.setCurrentDocument(null);
        send.performClick();
        // The test thread spins until that moment, so the dialog is dismissed while the send is
        // still under way.
        while (PrivaTroApplication.getCurrentDocument() == null) {
            Thread.sleep(10);
        }
        ((DialogFragment) sent.getSupportFragmentManager().findFragmentByTag("sent_item")).dismiss();
        // Running pending transactions and idling the looper flush the dismissal and any posted
        // result, so an order intent would be recorded if one were started.
        sent.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(sent).getNextStartedActivity());
    }
}
