/*
 * Walks OrderActivity page by page against the test server, from the paper-cards button through
 * sign-in to payment and the success page. startSignedIn must run first: it sets the product,
 * cached bitmap and empty design the activity reads, and leaves it on the envelope colour page.
 * Each step clicks a view and then awaits the next fragment in fragment_container, since pages
 * change through animated fragment transactions and background requests. Stripe approval is
 * switched on only in paidAndDone, so a plain pay is declined, and tearDown switches it off again.
 */
package com.privatro.android.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.privatro.android.Device;
import com.privatro.android.PrivaTroApplication;
import com.privatro.android.R;
import com.privatro.android.adapter.ContactCursorAdapter;
import com.privatro.android.address.AddressContactsFragment;
import com.privatro.android.address.AddressEditorFragment;
import com.privatro.android.address.CardCountFragment;
import com.privatro.android.address.CardTypeFragment;
import com.privatro.android.address.EnvelopeColorFragment;
import com.privatro.android.address.EnvelopeOptionsFragment;
import com.privatro.android.address.OrderReviewFragment;
import com.privatro.android.address.OrderSuccessFragment;
import com.privatro.android.address.PaymentFragment;
import com.privatro.android.address.PrintOptionsFragment;
import com.privatro.android.address.RecipientsFragment;
import com.privatro.android.address.ReturnAddressFragment;
import com.privatro.android.address.ShippingAddressFragment;
import com.privatro.android.address.ShippingMethodFragment;
import com.privatro.android.model.Contact;
import com.privatro.android.model.Design;
import com.privatro.android.model.DesignElement;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.model.Product;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.repository.ProductRepository;
import com.privatro.android.repository.TemplateRepository;
import com.stripe.android.Stripe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShopServer;

import java.time.Duration;
import java.util.Hashtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The paper order from the editor's Send to the success page, on both mailing branches. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
    /**
     * Set by startSignedIn; the controller is kept so leaveAndReturn can drive the lifecycle of
     * this same activity.
     */
    private OrderActivity activity;
    private ActivityController<OrderActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Switches approval off so a later test's payment is declined unless it goes through
        // paidAndDone.
        Stripe.setApprovedForTesting(false);
        Device.finishTasks();
    }

    /** Opens the order as EditorActivity's Send does, then signs in from the paper button as the page asks. */
    private void startSignedIn() throws Exception {
        Device.startServer();
        // The activity is given the product with its template attached, a cached preview bitmap
        // and a current design before it is built.
        Product product = ProductRepository.getProduct("101");
        product.setTemplate(TemplateRepository.getTemplate(product.getTemplateId()));
        PrivaTroApplication.setCachedBitmap(Bitmap.createBitmap(50, 70, Bitmap.Config.ARGB_8888));
        PrivaTroApplication.setCurrentDocument(new Design(new Hashtable<String, DesignElement>(), null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("product", product);
        activity = (controller = Robolectric.buildActivity(OrderActivity.class, intent).setup()).get();
        // The paper button asks for a sign-in first: its dialog's login button opens the login
        // dialog that is filled and submitted below.
        click(R.id.btn_paper_cards);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login_email_edit_text)).setText("jane@example.com");
        ((EditText) login.findViewById(R.id.login_password_edit_text)).setText("secret1");
        login.findViewById(R.id.login_submit_button).performClick();
        // A successful sign-in lands on the envelope colour page.
        await(EnvelopeColorFragment.class);
    }

    /** Runs background work, posts and animations until the page shown is of the class. */
    private void await(final Class<? extends Fragment> page) throws Exception {
        // Each poll idles the main looper 50 ms so posted work and animations advance between
        // checks; the page counts only when it is the container's fragment and resumed.
        Device.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return page.isInstance(shown) && shown.isResumed();
        });
        // A further 500 ms of idling lets remaining posts and animations run before the test
        // touches the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void enter(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private void clickDone() {
        // Done lives in the action bar's custom view, not in the fragment's layout.
        activity.getActionBar().getCustomView().findViewById(R.id.btn_done).performClick();
    }

    /** Opens the address form from the page's form, types a complete address and taps Done. */
    private void typeAddress(Class<? extends Fragment> page) throws Exception {
        click(R.id.trigger_form);
        await(AddressEditorFragment.class);
        enter(R.id.edit_name, "Jane Doe");
        enter(R.id.edit_address1, "1 Main St");
        enter(R.id.edit_address2, "Apt 2");
        enter(R.id.edit_city, "Springfield");
        enter(R.id.edit_state, "CA");
        enter(R.id.edit_zip, "90210");
        clickDone();
        await(page);
        // A complete address enables Next on the page the form returns to.
        assertTrue(activity.findViewById(R.id.btn_next).isEnabled());
    }

    /** With contacts allowed, adds recipients on the contacts page (ticking each address, as its rows do) and taps Done. */
    private void addRecipients(String... names) throws Exception {
        // READ_CONTACTS is granted before the contacts page opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(R.id.btn_add_recipient);
        await(AddressContactsFragment.class);
        ContactCursorAdapter picker = (ContactCursorAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        // Each address gets row id i + 1 and a street with the same number, so the second name
        // gets row 2 and 2 Oak Rd, keeping the selections distinct.
        for (int i = 0; i < names.length; i++) {
            PostalAddress address = new PostalAddress();
            Contact contact = new Contact();
            contact.setDisplayName(names[i]);
            address.setRowId(i + 1);
            address.setContact(contact);
            address.setStreet(i + 1 + " Oak Rd");
            address.setLocality("Albany");
            address.setRegion("NY");
            address.setPostalCode("12207");
            address.setCountry("United States");
            picker.selectContactAddress(contact, address);
        }
        clickDone();
        await(RecipientsFragment.class);
    }

    /** Drags a row sideways past half its width and lets go. */
    private void swipeAway(ListView list, View row) {
        // Presses at the row's vertical middle, moves right in 40 px steps with the event time
        // advancing by as many milliseconds, and lets go 5 px short of the row's right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 40; x < row.getWidth(); x += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 999, MotionEvent.ACTION_UP, row.getWidth() - 5, y, 0));
    }

    private void pay() {
        enter(R.id.edit_card_name, "Jane Doe");
        enter(R.id.edit_card_number, "4242424242424242");
        enter(R.id.edit_card_expiry, "12/30");
        enter(R.id.edit_card_zip, "90210");
        click(R.id.btn_pay);
    }

    private void applyPromo(String code) throws Exception {
        enter(R.id.edit_promo, code);
        click(R.id.btn_promo);
        // Waits until the promo result is shown and the progress indicator is gone, so the
        // assertions see the finished estimate.
        Device.waitFor(() -> activity.findViewById(R.id.text_promo).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
    }

    private void paidAndDone() throws Exception {
        // Approves Stripe before paying; without it the payment is declined, as in
        // shipToMeAfterDeclinedCard.
        Stripe.setApprovedForTesting(true);
        pay();
        await(OrderSuccessFragment.class);
        // The success page must also be registered under the tag success.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("success") instanceof OrderSuccessFragment);
    }

    /** The next order, which starts from the addresses kept in preferences. */
    private OrderActivity reopen() {
        // Built from the same intent, the new activity must find the addresses this order saved.
        return Robolectric.buildActivity(OrderActivity.class, activity.getIntent()).setup().get();
    }

    @Test
    public void mailForMeWithPromoCodes() throws Exception {
        startSignedIn();
        click(R.id.red);
        click(R.id.btn_next);
        await(EnvelopeOptionsFragment.class);
        click(R.id.btn_mail_for_me);
        await(ReturnAddressFragment.class);
        typeAddress(ReturnAddressFragment.class);
        click(R.id.btn_next);
        await(RecipientsFragment.class);
        addRecipients("Ann Lee", "Bob Kim", "Cy Ray");
        final ListView list = (ListView) activity.findViewById(R.id.recipients_list);
        // Three recipients are listed; swiping the first away leaves two, and the estimate's
        // mail-for-me quantity follows to 2.
        assertEquals(3, list.getCount());
        swipeAway(list, list.getChildAt(0));
        assertEquals(2, list.getCount());
        Device.waitFor(() -> activity.getEstimate().getSummary().getMailForMe().getQuantity() == 2);
        click(R.id.btn_next);
        await(OrderReviewFragment.class);
        // 2 cards at 4.99 with 0.58 postage each, plus CA tax on the return address
        assertEquals("$11.95", text(R.id.total_cost));
        assertEquals(3, ((TableLayout) activity.findViewById(R.id.order_table_for_me)).getChildCount());

        // An unknown code shows a not-found toast and Invalid, and leaves the total unchanged.
        applyPromo("NOPE");
        assertEquals("Promo code NOPE was not found", ShadowToast.getTextOfLatestToast());
        assertEquals("Invalid", text(R.id.text_promo));
        assertEquals("$11.95", text(R.id.total_cost));
        // welcome10 shows a 0.99 discount and the total falls from 11.95 to 10.89.
        applyPromo("welcome10");
        assertEquals("-$0.99", text(R.id.text_promo));
        assertEquals("$10.89", text(R.id.total_cost));
        // With the server gone the promo and its estimate fail; the totals stay and the progress goes.
        ShopServer.stop();
        enter(R.id.edit_promo, "welcome10");
        click(R.id.btn_promo);
        Device.waitFor(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        assertEquals("$10.89", text(R.id.total_cost));
        // Restarts the server and signs in again before the order is placed.
        Device.startServer();
        Device.signIn(ApiHelper.sessionsUrl(), "jane@example.com", "secret1");

        click(R.id.btn_order);
        await(PaymentFragment.class);
        paidAndDone();
        // The return address typed in this order comes back on the next one.
        assertEquals("1 Main St", reopen().getReturnAddress().getStreet());
    }

    @Test
    public void shipToMeAfterDeclinedCard() throws Exception {
        startSignedIn();
        click(R.id.btn_next);
        await(EnvelopeOptionsFragment.class);
        click(R.id.btn_ship_to_me);
        await(PrintOptionsFragment.class);
        // With both return address and recipients ticked, Next leads to the recipients page.
        click(R.id.chk_return_address);
        click(R.id.chk_recipients);
        click(R.id.btn_next);
        await(RecipientsFragment.class);
        addRecipients("Dee Fox");
        click(R.id.btn_next);
        await(CardCountFragment.class);
        // Three taps on More raise the counter to 3.
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_more);
        }
        assertEquals("3", text(R.id.counter));
        click(R.id.btn_next);
        await(ShippingAddressFragment.class);
        typeAddress(ShippingAddressFragment.class);
        click(R.id.btn_next);
        await(ShippingMethodFragment.class);
        LinearLayout methods = (LinearLayout) activity.findViewById(R.id.shipping_methods);
        // Ticks the shipping option whose label reads Priority; rows without a chk_shipping box
        // are skipped.
        for (int i = 0; i < methods.getChildCount(); i++) {
            View box = methods.getChildAt(i).findViewById(R.id.chk_shipping);
            if (box != null && ((TextView) box).getText().toString().equals("Priority")) {
                box.performClick();
            }
        }
        click(R.id.btn_next);
        await(OrderReviewFragment.class);
        // 2 blank and 1 printed card (4.99, +0.50 printing), postage 3 x 0.58, Priority 7.95, CA tax
        assertEquals("$26.98", text(R.id.total_cost));

        click(R.id.btn_order);
        await(PaymentFragment.class);
        // Stripe is not approved yet, so this payment is declined with a toast and the payment
        // page stays.
        pay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your card was declined.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PaymentFragment);
        // paidAndDone approves and pays again from the same page.
        paidAndDone();
        assertEquals("1 Main St", reopen().getShippingAddress().getStreet());
    }

    @Test
    public void shipToMeAfterLeavingTheRecipientsThenSendDigitally() throws Exception {
        startSignedIn();
        click(R.id.btn_next);
        await(EnvelopeOptionsFragment.class);
        click(R.id.btn_mail_for_me);
        await(ReturnAddressFragment.class);
        typeAddress(ReturnAddressFragment.class);
        click(R.id.btn_next);
        await(RecipientsFragment.class);
        // Going back from the recipients page withdraws their list.
        activity.onBackPressed();
        await(ReturnAddressFragment.class);
        Thread.sleep(500); // a back press within half a second of the last is ignored
        activity.onBackPressed();
        await(EnvelopeOptionsFragment.class);
        click(R.id.btn_ship_to_me);
        await(PrintOptionsFragment.class);
        // Only the return address is ticked this time, so Next goes from print options straight to
        // the card count.
        click(R.id.chk_return_address);
        click(R.id.btn_next);
        await(CardCountFragment.class);
        click(R.id.btn_more);
        // From the card count, Next skips the shipping address page because the typed return
        // address already fills it.
        click(R.id.btn_next);
        // The return address also fills the shipping address; reopened with the country hidden, its USA is kept untold.
        await(ShippingMethodFragment.class);
        click(R.id.edit_shipping_address);
        await(AddressEditorFragment.class);
        // Opening the filled shipping address raises no outside-US toast.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.unable_to_ship_outside_us)));
        clickDone();
        await(ShippingMethodFragment.class);
        click(R.id.btn_next);
        await(OrderReviewFragment.class);
        click(R.id.btn_order);
        await(PaymentFragment.class);
        paidAndDone();
        // After payment, sending digitally leads to the card type page.
        click(R.id.btn_send_digitally);
        await(CardTypeFragment.class);
    }

    @Test
    public void leavingDuringThePageAnimationsOpensTheNextPageOnReturn() throws Exception {
        startSignedIn();
        // Leaving right after Next, while the page change animates, must still land on the
        // envelope options page on return.
        click(R.id.btn_next);
        leaveAndReturn();
        await(EnvelopeOptionsFragment.class);
        click(R.id.btn_ship_to_me);
        await(PrintOptionsFragment.class);
        click(R.id.chk_return_address);
        click(R.id.btn_next);
        leaveAndReturn();
        await(CardCountFragment.class);
    }

    /** Leaves the app while an animation runs, and comes back once it has ended. */
    private void leaveAndReturn() {
        // Pauses and stops the activity, idles 2 s so a running animation ends while it is
        // stopped, then restarts and resumes it.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.restart().resume();
    }
}
