/*
 * Runs the order flow's address pages against a test server and an in-memory contacts provider
 * registered under the contacts authority. setUp registers the provider, adds three contacts and
 * signs in. start opens the order screen and steps to the return address page; toRecipients first
 * stores a return address and grants contacts access, then goes one page further. Tests type or
 * pick addresses, add a new contact, drop a contact's addresses by unticking it, and read the
 * pricing table. The helpers idle the main looper so fragment changes and animations finish.
 */
package com.privatro.android.address;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privatro.android.Device;
import com.privatro.android.R;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.model.PostalAddress;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.repository.ProductRepository;
import com.privatro.android.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: addresses typed or picked from the phone's contacts, and the pricing table, inside the order flow. */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {
    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    /**
     * Both contacts permissions, granted or denied together and passed to
     * onRequestPermissionsResult.
     */
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private final Application app = RuntimeEnvironment.getApplication();
    private OrderActivity activity;

    /** The phone's contacts: one raw contact per contact, with its name and postal rows in data. */
    public static class Contacts extends ContentProvider {
        /**
         * An in-memory database created in onCreate, so each registration of the provider starts
         * empty.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // addContact fills data1 with the name on name rows, and data4, data7, data8 and data9
            // with the street, city, region and zip on postal rows.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                    + " data2 INTEGER, data4 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
            // Yields one row per raw contact that has a name row, using the raw id as the contact
            // _id and marking every row visible.
            db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, n.data1 AS display_name, CAST(1 AS INTEGER) AS"
                    + " in_visible_group FROM raw_contacts r JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = '"
                    + StructuredName.CONTENT_ITEM_TYPE + "'");
            // contact_id copies raw_contact_id, because each raw contact here is its own contact.
            db.execSQL("CREATE VIEW postals AS SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = '"
                    + StructuredPostal.CONTENT_ITEM_TYPE + "'");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            // /data/postals maps to the postals view, /raw_contacts to a subquery that gives each
            // id as its own contact_id, and any other path to the contacts view.
            String table = path.equals("/data/postals") ? "postals"
                    : path.equals("/raw_contacts") ? "(SELECT _id, _id AS contact_id FROM raw_contacts)" : "contacts";
            // Photo lookups get null, so no contact has a photo; every other query runs with the
            // caller's projection, selection, arguments and order.
            return path.endsWith("/photo") ? null : db.query(table, projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first path segment names the table, so raw_contacts and data inserts land in
            // their own tables, and the new row id is appended to the uri.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), "_id", values));
        }

        /** Saving needs the write permission, as on the phone. */
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("No WRITE_CONTACTS");
            }
            // The base applyBatch applies each operation through this provider's own insert,
            // update and delete.
            return super.applyBatch(ops);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Device.startServer();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The first contact has a street but no city, region or zip; the second has a full
        // address; the third packs city, state and zip into its street text.
        addContact("Al Fox", "9 Bay Rd", null, null, null);
        addContact("Ann Lee", "12 North Main Street\nApt 4", "Springfield", "IL", "62701");
        addContact("Bob Kim", "500 Oak avenue suite 2\nPortland, OR 97201", null, null, null);
        Device.signIn(ApiHelper.sessionsUrl(), "jane@example.com", "secret1");
    }

    @Test
    public void returnAddressTypedOrPickedFromContactsIsStored() throws Exception {
        start();
        // Done on the empty form must show the validation text and stay on the page.
        click(R.id.trigger_form);
        done();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.validation_text).getVisibility());
        type(R.id.edit_name, "Jane Doe", R.id.edit_address1, "1 Elm St", R.id.edit_city, "Boston", R.id.edit_state, "MA",
                R.id.edit_zip, "02101");
        done();
        assertTrue(page() instanceof ReturnAddressFragment);
        assertTrue(text(R.id.envelope_return_address).startsWith("Jane Doe\n1 Elm St\nBoston, MA"));
        // The typed street is kept in preferences under raAddress1.
        assertEquals("1 Elm St", PreferenceStore.getString("raAddress1", activity));

        // The first tap asks for the contacts permission; the grant opens the contacts.
        click(R.id.trigger_form);
        // Robolectric records the permission request but does not answer it, so the test grants
        // both permissions and calls the callback itself with request code 5.
        click(R.id.btn_select_from_contacts);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(CONTACTS);
        activity.onRequestPermissionsResult(5, CONTACTS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A non-null row(2) means all three contacts are listed.
        until(() -> row(2) != null);
        // A contact without city, state and zip cannot be picked.
        pick(0);
        // The contact with no city, state or zip stays unticked, and address_error is shown.
        assertFalse(((CheckBox) row(0).findViewById(R.id.chk_selected)).isChecked());
        assertEquals(activity.getString(R.string.address_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Bob Kim", text(row(2), R.id.contact_name));
        // The third contact's packed street is parsed and shortened: avenue and suite become Ave
        // and Ste, the city line is split out and USA is added.
        assertEquals("500 Oak Ave Ste 2\nPortland, OR 97201 USA", text(row(2), R.id.address));
        pick(2);
        // Picking a contact for the return address opens the editor, filled with the parsed
        // fields.
        assertTrue(page() instanceof AddressEditorFragment);
        assertEquals("500 Oak Ave Ste 2", text(R.id.edit_address1));
        assertEquals("OR", text(R.id.edit_state));
        done();
        assertTrue(text(R.id.envelope_return_address).startsWith("Bob Kim\n500 Oak Ave Ste 2\nPortland, OR\n97201"));
        assertEquals("Portland", PreferenceStore.getString("raCity", activity));
    }

    @Test
    public void recipientsPickedFromContactsAndANewContact() throws Exception {
        toRecipients();
        // Add asks for the contacts permission; the grant opens the contacts.
        shadowOf(app).denyPermissions(CONTACTS);
        click(R.id.btn_add_recipient);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(CONTACTS);
        activity.onRequestPermissionsResult(5, CONTACTS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        until(() -> row(2) != null);
        pick(1);
        pick(2);
        // The menu's add-contact item opens the new-contact form, and idling commits that fragment
        // change.
        shadowOf(activity).clickMenuItem(R.id.add_contact);
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.edit_first_name, "Cy", R.id.edit_last_name, "Dunn", R.id.edit_address1, "7 Pine Road",
                R.id.edit_address2, "Unit 3", R.id.edit_city, "Austin", R.id.edit_state, "TX", R.id.edit_zip, "73301");
        // A save the contacts refuse is told, and the form stays.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        done();
        assertEquals(activity.getString(R.string.contact_save_error), ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof AddContactFragment);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // With the permission back, the same form saves and returns to the contact list.
        done();
        assertTrue(page() instanceof AddressContactsFragment);
        until(() -> row(3) != null);
        assertEquals("Cy Dunn", text(row(3), R.id.contact_name));
        // Road becomes Rd, and the second address line joins the first.
        assertEquals("7 Pine Rd Unit 3\nAustin, TX 73301 USA", text(row(3), R.id.address));
        // The new contact's address comes back already ticked.
        assertTrue(((CheckBox) row(3).findViewById(R.id.chk_selected)).isChecked());
        done();
        assertTrue(page() instanceof RecipientsFragment);
        Adapter recipients = ((ListView) activity.findViewById(R.id.recipients_list)).getAdapter();
        // Three recipients remain: the second and third contacts' addresses and the new one, in
        // the order of the contact list.
        assertEquals(3, recipients.getCount());
        assertEquals("Ann Lee", ((PostalAddress) recipients.getItem(0)).getContact().getDisplayName());
        assertEquals("Cy Dunn", ((PostalAddress) recipients.getItem(2)).getContact().getDisplayName());
    }

    @Test
    public void uncheckedContactTakesItsCheckedAddressesAlong() throws Exception {
        toRecipients();
        click(R.id.btn_add_recipient);
        until(() -> row(2) != null);
        pick(1);
        pick(2);
        // Unticking the third contact after its address was ticked drops that address too, leaving
        // only the second contact's.
        row(2).findViewById(R.id.chk_select_contact).performClick();
        done();
        Adapter recipients = ((ListView) activity.findViewById(R.id.recipients_list)).getAdapter();
        assertEquals(1, recipients.getCount());
        assertEquals("Ann Lee", ((PostalAddress) recipients.getItem(0)).getContact().getDisplayName());
    }

    @Test
    public void pricingTableShowsTheEstimateTiers() throws Exception {
        toRecipients();
        // The estimate comes from the server asynchronously, and the price check needs it.
        until(() -> activity.getEstimate() != null);
        click(R.id.price_check);
        ViewGroup table = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.pricing_table);
        // Expected range label and price for each row of the table, top to bottom.
        String[][] tiers = {{"1 to 9", "$4.99"}, {"10 to 24", "$3.99"}, {"25 to 9999", "$2.99"}};
        assertEquals(3, table.getChildCount());
        for (int i = 0; i < 3; i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            assertEquals(tiers[i][0], ((TextView) row.getChildAt(0)).getText().toString());
            assertEquals(tiers[i][1], ((TextView) row.getChildAt(1)).getText().toString());
        }
    }

    /** Starts the order flow as the editor's Send does and goes on to the return address page. */
    private void start() throws Exception {
        Intent intent = new Intent(app, OrderActivity.class);
        // The product is looked up by id and put into the intent, as the editor's Send does.
        intent.putExtra("product", ProductRepository.getProduct("101"));
        activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        click(R.id.btn_paper_cards);
        until(() -> page() instanceof EnvelopeColorFragment);
        click(R.id.btn_next);
        until(() -> page() instanceof EnvelopeOptionsFragment);
        click(R.id.btn_mail_for_me);
        until(() -> page() instanceof ReturnAddressFragment);
    }

    /** With a return address kept from an earlier order and contacts allowed, on to the recipients page. */
    private void toRecipients() throws Exception {
        // The preference keys the return address page reads, so that page already holds an address
        // and Next can move on.
        String[][] kept = {{"raName", "Jane Doe"}, {"raAddress1", "1 Elm St"}, {"raCity", "Boston"}, {"raState", "MA"},
                {"raZip", "02101"}, {"raCountry", "USA"}};
        for (String[] p : kept) {
            PreferenceStore.setString(p[0], p[1], app);
        }
        // Granted beforehand, so Add opens the contact list without a permission request.
        shadowOf(app).grantPermissions(CONTACTS);
        start();
        click(R.id.btn_next);
        until(() -> page() instanceof RecipientsFragment);
    }

    /** The contacts list row at the position, scrolled into view; null while the list has no such row. */
    private View row(int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // getCount counts adapter items, so a row beyond them returns null and until keeps
        // polling.
        if (list.getCount() <= position) {
            return null;
        }
        list.setSelection(position);
        // Idling 100 ms lets the scroll settle so the row is laid out before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Children are indexed from the first visible position; with position 3 and first visible
        // 1, the row is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Ticks the contact, then its address. */
    private void pick(int position) {
        row(position).findViewById(R.id.chk_select_contact).performClick();
        row(position).findViewById(R.id.chk_selected).performClick();
        // Idling applies both ticks before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void done() {
        // Done sits in the action bar's custom view, not in the page layout, so it is looked up
        // there.
        activity.getActionBar().getCustomView().findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the fields: id, text, id, text, ... */
    private void type(Object... fields) {
        // Steps by two over id and text pairs; an odd count makes fields[i + 1] run past the end
        // and throw.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
    }

    private String text(int id) {
        // Searching from the decor view reaches a view in whichever fragment is showing.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Lets background work, the main looper and the clock (animations) run until the condition holds. */
    private static void until(Callable<Boolean> condition) throws Exception {
        Device.waitFor(() -> {
            // Each poll moves the main looper's clock on 100 ms before testing the condition, so
            // delayed posts and animations advance between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private void addContact(String name, String street, String city, String region, String zip) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues v = new ContentValues();
        // The raw contact's id is parsed from the uri that insert returns, and both data rows
        // point at it.
        v.put("raw_contact_id", ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues())));
        v.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
        v.put("data1", name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        // Reusing the values keeps raw_contact_id and data1 as they were; the postal row changes
        // the mimetype and adds the four address columns, with nulls where no city, region or zip
        // is given.
        v.put("mimetype", StructuredPostal.CONTENT_ITEM_TYPE);
        v.put("data4", street);
        v.put("data7", city);
        v.put("data8", region);
        v.put("data9", zip);
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
    }
}
