/*
 * Drives OrderActivity's digital-send button under Robolectric against a local server started
 * through Device. When the user is signed in and storage permission is already granted, a send
 * saves a PNG to the external images store. The card then appears as the user's only sent
 * document, and its photo element carries an image path, or an empty one when no photo was set.
 * Signed out, the button shows the sign-up-or-login chooser without asking for permission. With a
 * saved unexpired token it asks for write-storage permission, and granting it opens the save
 * dialog. startOrder seeds the design and preview in PrivaTroApplication's static state before
 * building the activity, so it must run before any click.
 */
package com.privatro.android.address;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.privatro.android.Device;
import com.privatro.android.PrivaTroApplication;
import com.privatro.android.R;
import com.privatro.android.ServiceLocator;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.dialog.StoragePermissionDialog;
import com.privatro.android.model.Design;
import com.privatro.android.model.DesignElement;
import com.privatro.android.model.ImageElement;
import com.privatro.android.model.Product;
import com.privatro.android.model.Transform;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.repository.ProductRepository;
import com.privatro.android.repository.TemplateRepository;
import com.privatro.android.util.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Hashtable;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: OrderActivity's digital send saves the card to the gallery and posts the document. */
@RunWith(RobolectricTestRunner.class)
public class CardTypeFragmentTest {
    /**
     * JUnit runs this after every test, passed or failed, so the Device cleanup always happens
     * before the next test starts its server.
     */
    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    /**
     * Robolectric's application, used here for the recorded content-resolver inserts, permission
     * grants and preference writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before each test because sendDigitally signs in and reads sent items over HTTP.
        Device.startServer();
        // Makes Environment report external storage as mounted for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void digitalSendSavesCardToGalleryAndToSentItems() throws Exception {
        // A 40x40 bitmap filled red gives the photo area real content, unlike the null photo of
        // the empty-area test.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        JSONObject document = sendDigitally("109", photo);
        boolean inGallery = false;
        // Every insert the shadow resolver recorded is checked. The |= keeps the flag true once
        // any one of them targets the external images URI with the display name
        // storedImageKey.png.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            inGallery |= insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    && "storedImageKey.png".equals(insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        assertTrue(inGallery);
        assertEquals("CAMERA_ROLL", document.getString("send_mode"));
        // Posted by its template, the card comes back as its own product.
        assertEquals("109", document.getString("product_id"));
        JSONArray elements = document.getJSONArray("elements");
        // The first posted element keeps the design's element name, and its image path is
        // non-empty because a bitmap was set.
        assertEquals("photo_1", elements.getJSONObject(0).getString("name"));
        assertFalse(elements.getJSONObject(0).getString("image_path").isEmpty());
    }

    @Test
    public void aCardWithItsPhotoAreaEmptyIsPostedWithTheAreaEmpty() throws Exception {
        // Product 101 with a null bitmap: the element is still posted under its name, but with an
        // empty image path.
        JSONObject element = sendDigitally("101", null).getJSONArray("elements").getJSONObject(0);
        assertEquals("photo_1", element.getString("name"));
        assertEquals("", element.getString("image_path"));
    }

    /** Signs up, sends the product's card digitally with the photo (null: the area left empty), and returns it from sent items. */
    private JSONObject sendDigitally(String productId, Bitmap photo) throws Exception {
        // A fresh random address per call creates a new account, so its sent items start empty and
        // the wait below can expect exactly one document.
        JSONObject session = Device.signIn(ApiHelper.usersUrl(), "digital-" + UUID.randomUUID() + "@example.com", "secret1");
        // Granted up front so the click goes straight to the save dialog instead of the permission
        // prompt tested separately below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Product product = ProductRepository.getProduct(productId);
        // startOrder reads the first color scheme from the product's template, so the template
        // must be attached first or that call throws.
        product.setTemplate(TemplateRepository.getTemplate(product.getTemplateId()));
        final OrderActivity activity = startOrder(product, photo);

        activity.findViewById(R.id.btn_share_digital_cards).performClick();
        // Idling lets the fragment transaction commit; without it the dialog lookup returns null
        // and the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        StoragePermissionDialog dialog = (StoragePermissionDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(StoragePermissionDialog.TAG);
        dialog.getView().findViewById(R.id.save_button).performClick();

        // The success toast is awaited first, then the sent-items list is polled until the server
        // lists the one document.
        Device.waitFor(() -> activity.getString(R.string.order_success_message_digital).equals(ShadowToast.getTextOfLatestToast()));
        final String sentUrl = ApiHelper.recentDocumentsUrl(session.getString("user_id"), session.getString("api_token"), "1");
        Device.waitFor(() -> get(sentUrl).getJSONArray("documents").length() == 1);
        // Fetched again after the wait, returning the only document.
        return get(sentUrl).getJSONArray("documents").getJSONObject(0);
    }

    @Test
    public void digitalSendSignedOutOffersSignUpOrLogin() {
        // No product, no photo and no saved token: the click must show the chooser tagged
        // sign_up_or_login.
        OrderActivity activity = startOrder(null, null);
        activity.findViewById(R.id.btn_share_digital_cards).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("sign_up_or_login"));
        // Null means no permission request was recorded, so the sign-in check comes before the
        // storage permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void storageGrantedAtThePromptOpensTheSaveDialog() {
        PreferenceStore.setString("api_token", "token", app);
        // Saving a token whose expiry is one hour (3600000 ms) ahead makes the session count as
        // signed in without contacting the server.
        PreferenceStore.setLong("api_token_expires_at_epoch", System.currentTimeMillis() + 3600000, app);
        OrderActivity activity = startOrder(null, null);
        activity.findViewById(R.id.btn_share_digital_cards).performClick();
        // Permission is not granted in this test, so the click records a request whose first
        // permission is write-storage.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The grant is fed back with the recorded request code, as the system would, and must lead
        // to the save dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(StoragePermissionDialog.TAG));
    }

    /** Starts the order as the editor's Send does: the design and preview in the application, the product in the intent. */
    private OrderActivity startOrder(Product product, Bitmap photo) {
        // One image element named photo_1 with the identity transform (1, 0, 0, 1, 0, 0). The name
        // is both the key it is stored under and what the posted document reports.
        ImageElement image = new ImageElement(400, "", "photo_1", "", new Transform(1, 0, 0, 1, 0, 0), 420);
        // A null bitmap leaves the area empty.
        image.setBitmap(photo);
        Hashtable<String, DesignElement> elements = new Hashtable<>();
        elements.put("photo_1", image);
        // The preview and the design are both static application state, so each call replaces
        // whatever an earlier test set.
        PrivaTroApplication.setCachedBitmap(Bitmap.createBitmap(50, 70, Bitmap.Config.ARGB_8888));
        PrivaTroApplication.setCurrentDocument(new Design(elements,
                product == null ? null : product.getTemplate().getColorSchemes().get(0)));
        Intent intent = new Intent(app, OrderActivity.class).putExtra("product", product);
        // setup runs create, start and resume, so the views exist before the tests click.
        return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
    }

    private static JSONObject get(String url) throws Exception {
        // Uses the HTTP client registered under restClient, reads the body as a string and then
        // parses it as a JSON object; a non-JSON body throws.
        HttpTransport client = (HttpTransport) ServiceLocator.getService("restClient");
        return new JSONObject((String) client.get(new URL(url), new StringParser()).getBody());
    }
}
