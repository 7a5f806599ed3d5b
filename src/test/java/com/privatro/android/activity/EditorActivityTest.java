/*
 * Drives the card editor under Robolectric by standing in for its web page. open builds
 * EditorActivity, waits for the SVG to load, then feeds the JavascriptBridge the canned size,
 * image areas and text areas the page would report. Each test then acts on the overlay views laid
 * over the WebView and reads the editor's answer from the last javascript: URL the WebView loaded,
 * which lastJs returns. Photos reach the editor as picker results answered through receiveResult,
 * and sending is checked through the next started activity and the stored Design. open must run
 * before overlay, lastJs or pickPhoto, since it sets the editor and web fields they read.
 */
package com.privatro.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.privatro.android.Device;
import com.privatro.android.Options;
import com.privatro.android.PrivaTroApplication;
import com.privatro.android.R;
import com.privatro.android.ServiceLocator;
import com.privatro.android.model.Design;
import com.privatro.android.model.SavedDesign;
import com.privatro.android.model.Placement;
import com.privatro.android.model.Product;
import com.privatro.android.model.Transform;
import com.privatro.android.model.response.DocumentInfo;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.task.DocumentResultListener;
import com.privatro.android.task.DocumentSendTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card editor (job 7): the test stands in for the page's scripts by calling the "android" bridge itself. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {
    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    // What assets/svg.html reports for the server's SVG of product 101 (layout 201).
    private static final String SIZE = "{\"width\":500,\"height\":700}";
    /**
     * One image area, photo_1: an identity matrix translated by 40,40, 420 by 400 units, with a
     * clip of the same place and size; the drag and pinch assertions start from this 40,40
     * translation.
     */
    private static final String IMAGES = "[{\"id\":\"photo_1\",\"transform\":\"matrix(1.00000 0.00000 0.00000 1.00000 40.00000 40.00000)\","
            + "\"width\":420,\"height\":400,\"clip_transform\":\"matrix(1 0 0 1 40 40)\",\"clip_width\":420,\"clip_height\":400}]";
    /**
     * One text area, text_1, 420 wide; %s takes the text passed to open, and its 40px font size is
     * the line step expected in insertLinesIntoElement.
     */
    private static final String TEXTS = "[{\"id\":\"text_1\",\"text\":\"%s\",\"x\":40,\"y\":500,\"width\":420,\"height\":150,"
            + "\"transform\":\"matrix(1.00000 0.00000 0.00000 1.00000 40.00000 500.00000)\",\"font\":{\"font-family\":\"Arimo\",\"font-size\":\"40px\"}}]";

    /**
     * Set by open and replaced on each call, so a test that reopens the editor works on the new
     * activity and its WebView.
     */
    private EditorActivity editor;
    private WebView web;

    @Before
    public void sync() throws Exception {
        Device.launchSynced();
        // Grants write-storage and camera permissions to the application before each test runs.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void editsAndSendsACard() throws Exception {
        open(new Intent().putExtra("productId", "101"), "Happy Birthday!");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("id=\"photo_1\""));
        View photo = overlay("image");
        View text = overlay("text");
        // The overlay's width is in screen pixels; multiplying by the SVG height of 700 and
        // dividing by the height of the WebView's parent maps it back to SVG units, which must
        // come within 3 of the area's 420.
        assertEquals(420, photo.getLayoutParams().width * 700 / ((View) web.getParent()).getLayoutParams().height, 3);

        // A photo from the gallery fills the area; a second tap selects it, then it is dragged and pinched.
        pickPhoto(photo);
        // With a photo already set, this tap selects it; the 300 ms idle lets the customize_photo
        // panel become visible.
        photo.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.customize_photo).getVisibility());
        touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(photo, MotionEvent.ACTION_MOVE, 30, 20);
        // A one-finger drag of 20,10 moves the photo by the same amount: the translation goes from
        // 40,40 to 60,50 at scale 1.
        assertTrue(lastJs(), lastJs().endsWith(" 1.000000 60.000000 50.000000)');"));
        // A second finger goes down 100 px from the first and then moves to 200 px, so the
        // distance between the pointers doubles and the expected scale is 2.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN, 0, 0, 100, 0);
        touch(photo, MotionEvent.ACTION_MOVE, 0, 0, 200, 0);
        assertTrue(lastJs(), lastJs().endsWith(" 2.000000 -150.000000 -150.000000)');"));
        editor.findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Edited text is wrapped to the area's width, one tspan a line, a font size apart.
        text.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.text);
        // The field starts empty even though the text area was set up with Happy Birthday!; in
        // reopensASentCard the sent text is offered instead.
        assertEquals("", field.getText().toString());
        field.setText("Many happy returns of the day to you and all the family, with love from all of us");
        // Text too long for the area is not taken: the field stays empty.
        assertEquals("", field.getText().toString());
        field.setText("Many happy returns of the day");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shorter text splits into two lines with y offsets 0 and 40, the 40px font size from
        // TEXTS.
        assertTrue(lastJs(), lastJs().matches("javascript:insertLinesIntoElement\\('text_1', \\['Many happy[^,]*', '[^,]*day'\\], \\[0, 40\\]\\)"));

        // The second scheme's thumbnail recolours the card.
        ViewGroup schemes = editor.findViewById(R.id.template_preview);
        schemes.getChildAt(1).performClick();
        // The expected call replaces the color_2 class with white.
        assertEquals("javascript:replaceColorClassWithColor('color_2', '#FFFFFF');", lastJs());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        editor.findViewById(R.id.btn_send).performClick();
        // A one-element array lets the waitFor lambda keep the started intent, since a captured
        // local must be effectively final.
        Intent[] next = new Intent[1];
        Device.waitFor(() -> (next[0] = shadowOf(editor).getNextStartedActivity()) != null);
        assertEquals(OrderActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("101", ((Product) next[0].getParcelableExtra("product")).getProductId());
        // The stored design holds the edits (its JSON lists the elements once their images are uploaded).
        Design design = PrivaTroApplication.getCurrentDocument();
        design.uploadImages("1");
        String json = design.toJson();
        // The pattern needs the element id 101_302, the text value with its two lines joined by an
        // escaped newline, and an e of -150.00000, the x translation left by the pinch.
        assertTrue(json, json.matches(".*\"id\": \"101_302\".*\"value\": \"Many happy[^\"]*\\\\n[^\"]*day\".*\"e\":-150\\.00000.*"));
    }

    @Test
    public void reopensASentCard() throws Exception {
        open(new Intent().putExtra("productId", "101"), "Happy Birthday!");
        pickPhoto(overlay("image"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        editor.findViewById(R.id.btn_send).performClick();
        Device.waitFor(() -> shadowOf(editor).getNextStartedActivity() != null);

        // Sent as the order pages send it, then listed as the sent-items page lists it.
        HttpTransport http = (HttpTransport) ServiceLocator.getService("restClient");
        // Signs in on the test server for the api_token that both the send task and the
        // recent-documents request need.
        String token = Device.signIn(ApiHelper.sessionsUrl(), "jane@example.com", "secret1").getString("api_token");
        final int[] status = new int[1];
        // Sends the stored design as the order pages would; the listener only records the status
        // code, and getContext hands the task the editor.
        new DocumentSendTask(PrivaTroApplication.getCurrentDocument(), null, "101", token, Options.ShareType.MM, "1", new DocumentResultListener() {
            public void onResult(HttpResponse<DocumentInfo> result) {
                status[0] = result.getStatusCode();
            }

            public Context getContext() {
                return editor;
            }
        }).execute();
        Device.waitFor(() -> status[0] == 200);
        // Fetches recent documents with the same token and takes the first one, which becomes the
        // sent item the editor reopens.
        JSONObject page = new JSONObject(http.get(new URL(ApiHelper.recentDocumentsUrl("1", token, "1")), new StringParser()).getBody().toString());
        JSONObject document = page.getJSONArray("documents").getJSONObject(0);
        PrivaTroApplication.setSentItem(new SavedDesign(document));

        // With hasSentItem the editor loads the saved card, as the check on the uploaded image URL
        // below shows.
        open(new Intent().putExtra("productId", "101").putExtra("hasSentItem", true), "Happy Birthday!");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("xlink:href=\"https://example-production.s3.amazonaws.com/"));
        // The saved photo is in place: a tap selects it for moving instead of asking for a new one.
        overlay("image").performClick();
        // Selecting calls turnOffClipPath on photo_1, and no picker activity is started.
        assertEquals("javascript:turnOffClipPath('photo_1')", lastJs());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // The sent text is offered for editing as it is.
        overlay("text").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Happy Birthday!", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        // A document without elements has none.
        document.remove("elements");
        // Without an elements key, both the image list and the element list come back empty.
        assertTrue(new SavedDesign(document).getImageElements().isEmpty() && new SavedDesign(document).getElements().isEmpty());
    }

    @Test
    public void aQuarterTurnInRadiansTurnsThePhotoAQuarter() {
        // The expected e of 460 is 40 plus 420, the constructor values matching the area's offset
        // and width in IMAGES; a and b are the cosine and sine of a quarter turn, 0 and 1.
        Placement placement = new Placement(1, 40, 40, 0, 420, 400);
        placement.setRotation(Math.PI / 2);
        Transform turned = placement.getTransform();
        assertEquals(0, turned.getMatrixA(), 1e-9);
        assertEquals(1, turned.getMatrixB(), 1e-9);
        assertEquals(460, turned.getMatrixE(), 1e-9);
    }

    @Test
    public void loadsADownloadedPhotoUpright() throws Exception {
        open(new Intent().putExtra("productId", "101"), "Happy Birthday!");
        // A camera photo (80x60, EXIF "rotate 90") picked from Downloads: a document id with no colon, read as a stream.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        String authority = "com.android.providers.downloads.documents";
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = authority;
        // Lists the downloads authority as a documents provider in the package manager, so
        // DocumentsContract can recognise the URI built below as a document URI.
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        Uri uri = DocumentsContract.buildDocumentUri(authority, "1234");
        // The content resolver answers that URI with a fresh stream of the JPEG on each open; the
        // IOException is wrapped because the supplier cannot throw a checked exception.
        shadowOf(editor.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(jpeg);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        overlay("image").performClick();
        // The next started activity is the picker; answering it with the document URI drives the
        // same path as a real pick.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        Device.waitFor(() -> lastJs().startsWith("javascript:setImage('photo_1', 'file:"));
        // Splitting setImage('photo_1', 'file:...') on quotes puts the file URL at index 3; its
        // path is the bitmap the editor produced.
        Bitmap shown = BitmapFactory.decodeFile(Uri.parse(lastJs().split("'")[3]).getPath());
        // Upright means the 80x60 landscape pixels turned to portrait, 60x80; the asserted 30x40
        // keeps that shape at half the size.
        assertEquals("30x40", shown.getWidth() + "x" + shown.getHeight());
    }

    /** Opens the editor as the grid does, then does the page's part: load, size, areas, preview. */
    private void open(Intent intent, String text) throws Exception {
        // Targets EditorActivity while keeping the caller's extras.
        intent.setClass(RuntimeEnvironment.getApplication(), EditorActivity.class);
        editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        web = editor.findViewById(R.id.web_view);
        // Waits for the SVG markup to be loaded, then reports the page finished by hand, because
        // Robolectric's WebView runs no page.
        Device.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        EditorActivity.JavascriptBridge bridge = (EditorActivity.JavascriptBridge) shadowOf(web).getJavascriptInterface("android");
        bridge.getSvgSize(SIZE);
        // Reporting the size makes the editor ask for the text areas next, which is checked before
        // any areas are supplied.
        assertEquals("javascript:getTextAreas()", lastJs());
        bridge.setupImageAreas(IMAGES);
        bridge.setupTextAreas(String.format(TEXTS, text));
        bridge.setPreview();
        ViewGroup schemes = editor.findViewById(R.id.template_preview);
        // Two thumbnails under template_preview mark the preview as done, and the WebView must
        // then be visible.
        Device.waitFor(() -> schemes.getChildCount() == 2);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /** Taps the empty image area and answers the picker with a gallery photo. */
    private void pickPhoto(View area) throws Exception {
        area.performClick();
        // The started picker intent is answered with a file URI for a fresh PNG, then the test
        // waits until the editor calls setImage on photo_1.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photoFile())));
        Device.waitFor(() -> lastJs().startsWith("javascript:setImage('photo_1', 'file:"));
    }

    private View overlay(String tag) {
        // Overlays are found by tag under R.id.editor: image for the photo area and text for the
        // text area.
        return ((View) editor.findViewById(R.id.editor)).findViewWithTag(tag);
    }

    private String lastJs() {
        // Each bridge call back into the page is a javascript: URL load, so the last loaded URL is
        // the latest call.
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * xy holds one x,y pair per pointer, and pointers get ids 0 to n-1.
     */
    private static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index bits name the last pointer: for two pointers and ACTION_POINTER_DOWN
        // the action becomes 5 | 1 << 8, so pointer 1 is the one going down; with one pointer they
        // stay 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static File photoFile() throws Exception {
        // Each call rewrites the same 80x60 PNG in the cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
