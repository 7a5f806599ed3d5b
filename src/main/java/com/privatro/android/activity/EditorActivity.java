/*
 * Runs a product design editor that loads a product's SVG into a WebView page and lays native
 * touch overlays over its editable image and text areas. For a new design the product SVG is
 * downloaded. For a sent item, the saved SVG and its image bitmaps are loaded first, and both
 * paths then feed the same page-building step. The page reports its size and areas back through a
 * JavaScript bridge, and overlay gestures and dialogs push changes into the page through
 * javascript: URLs. The same changes go into a shared element dictionary. Send captures the
 * WebView into a bitmap, stores it and a Design on the application, and opens the order screen.
 */
package com.privatro.android.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.PrivaTroApplication;
import com.privatro.android.dialog.PermissionDialog;
import com.privatro.android.dialog.TextEditDialog;
import com.privatro.android.model.Color;
import com.privatro.android.model.ColorScheme;
import com.privatro.android.model.Design;
import com.privatro.android.model.SavedDesign;
import com.privatro.android.model.DesignElement;
import com.privatro.android.model.FontFace;
import com.privatro.android.model.ImageElement;
import com.privatro.android.model.Placement;
import com.privatro.android.model.Product;
import com.privatro.android.model.TextElement;
import com.privatro.android.model.Transform;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.provider.ProductsContract;
import com.privatro.android.task.BitmapsCallback;
import com.privatro.android.task.BitmapsLoadTask;
import com.privatro.android.task.ColorSchemeViewsCallback;
import com.privatro.android.task.ColorSchemeViewsTask;
import com.privatro.android.task.ImageLoadCallback;
import com.privatro.android.task.ImageDecodeTask;
import com.privatro.android.task.PageCallback;
import com.privatro.android.task.PageUrlTask;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.task.ProductSvgCallback;
import com.privatro.android.task.ProductSvgFetchTask;
import com.privatro.android.util.Logger;
import com.privatro.android.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Editor screen that acts as its own callback for every background task it starts and for the
 * permission dialog, so results come back as methods here. Shared mutable state ties the flow
 * together: the element dictionary, per-area placements, the selected id and the computed scale
 * and offset. Bridge calls, touch handlers and task callbacks all read and write that state.
 */
public class EditorActivity extends BaseActivity implements PermissionDialog.PermissionListener, BitmapsCallback, PageCallback, ImageLoadCallback, ColorSchemeViewsCallback, ProductSvgCallback {

    private static final String TAG = EditorActivity.class.getSimpleName();

    /**
     * Editable SVG elements keyed by their SVG id; image ids hold ImageElement and text ids hold
     * TextElement, and later code casts by that assumption. The whole dictionary becomes the
     * Design sent to the order screen.
     */
    private Dictionary<String, DesignElement> elements = new Hashtable<>();
    private Product product;
    private SavedDesign savedDesign;
    /**
     * Gesture state written by TouchHandler: 0 is idle, 1 is a one-finger drag and 2 is a
     * two-finger pinch.
     */
    private int touchMode = 0;
    /**
     * Last pointer position in the overlay view's pixels; each drag step moves by the difference
     * and then resets this point.
     */
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Distance in pixels between the first two pointers at the last pinch step; each step scales
     * by the ratio of the new distance to this one.
     */
    private float lastSpan = 1.0f;
    /**
     * Id of the image area the user is working on; the empty string means none, and callers test
     * it with length() rather than null.
     */
    private String selectedId = "";
    /**
     * Placement for each editable image area, changed by drags and pinches in pixel deltas divided
     * by density and turned into the element's transform.
     */
    private Dictionary<String, Placement> imageAreas = new Hashtable<>();
    /**
     * Text as first read from the SVG for each text id, compared with textValues to tell whether
     * the user has changed it yet.
     */
    private Dictionary<String, String> originalTexts = new Hashtable<>();
    /**
     * Latest text typed for each id, before line wrapping; the edit dialog is opened with this
     * value.
     */
    private Dictionary<String, String> textValues = new Hashtable<>();
    private float density;
    private Bitmap previewBitmap;
    private Handler handler;
    private String svgText;
    /**
     * Time in milliseconds of the last preview capture, used to throttle refreshPreview to about
     * one capture per second.
     */
    private long lastBitmapTime = 0;
    /**
     * Pixels added to every overlay's left margin so overlays line up with the SVG centred on the
     * screen; set in getSvgSize.
     */
    private double horizontalOffset = 0;
    /**
     * Ratio of the wrapper height in density-independent units to the SVG height; every SVG
     * coordinate is multiplied by it and by density to get overlay pixels.
     */
    private double svgScale = 1.0;
    /**
     * Cleared while a picked image decodes; every click, touch and the send button check it.
     */
    private boolean controlsEnabled = true;
    /**
     * Comes from the launching intent; when true, saved bitmaps are attached to image areas, and
     * text dialogs show the current text even when it is unchanged.
     */
    private boolean hasSentItem;
    /**
     * File location prepared before a picker is shown; onActivityResult uses it whenever it
     * decides the result came from the camera.
     */
    private Uri cameraImageUri;
    /**
     * Recomputed on every buttonStateUpdater tick and checked again by sendDesign.
     */
    private boolean canSend = false;
    private WebView webView;
    /**
     * Bitmaps from a sent item keyed by element id; setupImageAreas removes each one when it
     * attaches it, so it is used only once.
     */
    private HashMap<String, Bitmap> svgImages = new HashMap<>();
    /**
     * Scheme currently applied; it starts null for a new design and is built from saved data for a
     * sent item, which stops onViewsBuilt from overriding it with the default.
     */
    private ColorScheme colorScheme;
    private ImageDecodeTask imageLoadTask;
    private ColorSchemeViewsTask colorSchemeTask;
    private ProductSvgFetchTask productLoadTask;
    private PageUrlTask designLoadTask;
    private BitmapsLoadTask svgImagesTask;
    private boolean firstPageLoad = true;
    /**
     * Becomes true once the color scheme previews include a default scheme; together with a loaded
     * WebView it enables sending.
     */
    private boolean hasColorScheme = false;

    /**
     * Self-repeating poll that re-evaluates the send button every 100 ms on the handler. onResume
     * starts it, and onPause and sendDesign stop it by removing the pending callback. The button
     * is enabled only when canSend holds and controls are enabled.
     */
    private Runnable buttonStateUpdater = new Runnable() {
        @Override
        public void run() {
            canSend = webView != null && hasColorScheme;
            final Button sendButton = (Button) findViewById(R.id.btn_send);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (controlsEnabled) {
                        sendButton.setEnabled(canSend);
                    } else {
                        sendButton.setEnabled(false);
                    }
                }
            });

            // Reposting itself keeps the loop alive; without this line the button would be checked
            // once and never again.
            handler.postDelayed(buttonStateUpdater, 100);
        }
    };

    /**
     * Object exposed to the page as "android"; its annotated methods are called by page script on
     * a WebView background thread, so every view change inside them goes through runOnUiThread.
     */
    public class JavascriptBridge {
        public JavascriptBridge() {
        }

        /**
         * Receives {"width","height"} of the SVG and fits it to the wrapper height. Example with
         * density 2, a 500 px wrapper and an SVG 400 wide and 500 high: containerHeight is 250,
         * svgScale 0.5 and viewWidth 200. On a 1080 px screen horizontalOffset is (1080 -
         * 400*2*0.5)/2 = 340 px. The wrapper becomes 400x500 px and the WebView 372x472 px after
         * the 28 px margin.
         */
        @JavascriptInterface
        public void getSvgSize(String sizeJson) {
            try {
                JSONObject size = new JSONObject(sizeJson);
                double svgWidth = size.getDouble("width");
                double svgHeight = size.getDouble("height");
                // Margin of 14 density-independent units, taken off the WebView's pixel size
                // inside the wrapper and off the dimensions sent to the page.
                double viewMargin = 14 * density;
                final double containerHeight = findViewById(R.id.web_view_wrapper).getHeight() / density;
                svgScale = containerHeight / svgHeight;
                final double viewWidth = svgWidth * svgScale;
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                horizontalOffset = (displayMetrics.widthPixels - ((svgWidth * density) * svgScale)) / 2.0;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            // The page is told the same size in density-independent units, less 14
                            // on each axis.
                            webView.loadUrl(String.format("javascript:setSvgDimensions(%d, %d)", (int) viewWidth - 14, (int) containerHeight - 14));
                            FrameLayout webWrapper = (FrameLayout) findViewById(R.id.web_view_wrapper);
                            webWrapper.setLayoutParams(new LinearLayout.LayoutParams((int) (viewWidth * density), (int) (containerHeight * density)));

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    (int) (viewWidth * density - viewMargin), (int) (containerHeight * density - viewMargin));
                            webView.setLayoutParams(params);
                            webWrapper.setVisibility(View.VISIBLE);
                            // Area queries are sent only after svgScale and horizontalOffset are
                            // set, because setupImageAreas and setupTextAreas position their
                            // overlays with those values.
                            webView.loadUrl("javascript:getImageAreasAndClipPaths()");
                            webView.loadUrl("javascript:getTextAreas()");
                        }
                    }
                });
            } catch (JSONException e) {
                Logger.logException(TAG, e);
            }
        }

        @JavascriptInterface
        public void setPreview() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.VISIBLE);
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPreview(false);
                }
            });
        }

        @JavascriptInterface
        public void setupImageAreas(String jsonObject) {
            try {
                JSONArray imageData = new JSONArray(jsonObject);
                for (int i = 0; i < imageData.length(); i++) {
                    JSONObject image = imageData.getJSONObject(i);
                    final String id = image.getString("id");
                    if (id.contains("not_editable")) {
                        continue;
                    }

                    // Set up saved elements.
                    double[] parts = Transform.parseNumbers(image.getString("transform"));
                    double imageHeight = image.getDouble("height");
                    double imageWidth = image.getDouble("width");
                    double initialOffsetX = parts[0];
                    double initialOffsetY = parts[4];
                    double imageRotation = parts[5];
                    Placement placement = new Placement(initialOffsetX, initialOffsetY, imageRotation, 0, imageWidth, imageHeight);
                    imageAreas.put(id, placement);
                    elements.put(id, new ImageElement(imageHeight, "", id, "", new Transform(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5]), imageWidth));

                    // For a sent item the saved bitmap is attached by id and removed from
                    // svgImages; a missing bitmap is only logged and the area stays empty.
                    if (hasSentItem) {
                        Bitmap bmp = svgImages.get(id);
                        if (bmp != null) {
                            ((ImageElement) elements.get(id)).setBitmap(bmp);
                            svgImages.remove(id);
                        } else {
                            Logger.log(TAG, "Saved bitmap failed to load.");
                        }
                    }

                    // Set up saved layout.
                    parts = Transform.parseNumbers(image.getString("clip_transform"));
                    double boundingBoxHeight = image.getDouble("clip_height");
                    double boundingBoxWidth = image.getDouble("clip_width");
                    initialOffsetX = parts[4];
                    initialOffsetY = parts[5];

                    RelativeLayout editor = (RelativeLayout) findViewById(R.id.editor);
                    final RelativeLayout clip = new RelativeLayout(getApplicationContext());
                    // Overlay size in pixels is SVG size times density times svgScale; a
                    // clip_width of 100 with density 2 and svgScale 0.5 gives 100 px.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (boundingBoxWidth * density * svgScale), (int) (boundingBoxHeight * density * svgScale));
                    params.leftMargin = (int) (initialOffsetX * density * svgScale + horizontalOffset);
                    // The top margin adds a fixed 105 density-independent units, while the left
                    // margin adds the centring offset.
                    params.topMargin = (int) (initialOffsetY * density * svgScale + 105 * density);
                    clip.setLayoutParams(params);
                    clip.setTag("image");
                    final LinearLayout drawer = (LinearLayout) findViewById(R.id.customize_photo);
                    // A tap on an empty area opens the image picker. On a filled area it opens the
                    // photo drawer once, turns off that element's clip path in the page and sets a
                    // background color. The Done button later resets that color to transparent.
                    clip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (controlsEnabled) {
                                selectedId = id;
                                if (((ImageElement) elements.get(id)).getBitmap() == null) {
                                    requestImagePick();
                                } else {
                                    if (drawer.getVisibility() == View.GONE) {
                                        showView(drawer);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.loadUrl(String.format("javascript:turnOffClipPath('%s')", selectedId));
                                            }
                                        });
                                        clip.setBackgroundColor(0x66000000);
                                    }
                                }
                            }
                        }
                    });

                    // The touch handler returns false, so the click listener above still receives
                    // taps on the same view.
                    clip.setOnTouchListener(new TouchHandler());
                    // Add view on UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editor.addView(clip);
                        }
                    });
                }

            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }

        @JavascriptInterface
        public void setupTextAreas(String jsonObject) {
            try {
                JSONArray textAreas = new JSONArray(jsonObject);
                for (int i = 0; i < textAreas.length(); i++) {
                    JSONObject textArea = textAreas.getJSONObject(i);

                    final String id = textArea.getString("id");
                    String text = textArea.getString("text");
                    textValues.put(id, text);
                    originalTexts.put(id, text);
                    double areaHeight = textArea.getDouble("height");
                    double areaWidth = textArea.getDouble("width");
                    double areaX = textArea.getDouble("x");
                    double areaY = textArea.getDouble("y");
                    JSONObject font = textArea.getJSONObject("font");
                    final String fontFamily = font.getString("font-family");
                    final int fontSize = Integer.parseInt(font.getString("font-size").replace("px", ""));
                    double[] parts = Transform.parseNumbers(textArea.getString("transform"));
                    // Text elements start with a default Color; the font size is the parsed
                    // integer, and the wrap width is the area width in SVG units.
                    elements.put(id, new TextElement(
                            new Color(),
                            new FontFace(fontFamily),
                            fontSize,
                            areaHeight,
                            id,
                            new Transform(
                                    parts[0],
                                    parts[1],
                                    parts[2],
                                    parts[3],
                                    parts[4],
                                    parts[5]),
                            text,
                            areaWidth
                    ));

                    // Now build the text area overlay.
                    RelativeLayout editor = (RelativeLayout) findViewById(R.id.editor);
                    RelativeLayout clip = new RelativeLayout(getApplicationContext());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            (int) (areaWidth * density * svgScale), (int) (areaHeight * density * svgScale));
                    params.leftMargin = (int) (areaX * density * svgScale + horizontalOffset);
                    params.topMargin = (int) (areaY * density * svgScale + 105 * density);
                    clip.setLayoutParams(params);
                    clip.setTag("text");
                    // Opens the text editor only while the photo drawer is hidden and controls are
                    // enabled. For a new design, text still equal to the original is shown as
                    // empty, so the user types over placeholder text instead of editing it.
                    clip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinearLayout drawer = (LinearLayout) findViewById(R.id.customize_photo);
                            if (drawer.getVisibility() != View.VISIBLE && controlsEnabled) {
                                String value = textValues.get(id);
                                String initial = originalTexts.get(id);
                                if (!hasSentItem && value.equals(initial)) {
                                    value = "";
                                }
                                TextEditDialog.newInstance(id, value, new FontFace(fontFamily), fontSize, (int) areaWidth, (int) areaHeight)
                                        .show(getSupportFragmentManager(), "text");
                            }
                        }
                    });

                    // Add view on UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editor.addView(clip);
                        }
                    });
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    }

    /**
     * Handles drag and pinch on image overlays, but always moves the area named by selectedId
     * rather than the touched view. Nothing happens until an area is selected and while controls
     * are disabled.
     */
    private class TouchHandler implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (selectedId.length() > 0 && controlsEnabled) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startPoint.set(event.getX(), event.getY());
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastSpan = spacing(event);
                        // Pinch mode starts only when the pointers are more than 10 px apart,
                        // which keeps near-zero spans out of the scale ratio.
                        if (lastSpan > 10f) {
                            midpoint(midPoint, event);
                            touchMode = 2;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Placement area = imageAreas.get(selectedId);
                        if (area != null) {
                            if (touchMode == 1) {
                                // Pixel movement is divided by density before it is applied;
                                // startPoint is then reset so each move applies only the new
                                // delta.
                                area.translate((event.getX() - startPoint.x) / density, (event.getY() - startPoint.y) / density);
                                applyImageTransform(area);
                                startPoint.set(event.getX(), event.getY());
                            } else if (touchMode == 2) {
                                float newSpan = spacing(event);
                                // Only scale while the fingers are more than 10 pixels apart.
                                if (newSpan > 10) {
                                    // Example: with lastSpan 100 and newSpan 120 the scale is 1.2.
                                    // For a 200-unit-wide scaled image the area then moves left by
                                    // (240 - 200)/2 = 20, so it grows around its centre instead of
                                    // its top-left corner.
                                    float scale = newSpan / lastSpan;
                                    lastSpan = newSpan;

                                    double width = area.getRotatedWidth();
                                    double height = area.getRotatedHeight();
                                    double oldImageWidth = width * area.getScale();
                                    double oldImageHeight = height * area.getScale();

                                    area.scale(scale);
                                    area.translate(-1 * (scale * oldImageWidth - oldImageWidth) / 2, -1 * (scale * oldImageHeight - oldImageHeight) / 2);
                                    applyImageTransform(area);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Returning false leaves the event to the view, so its click listener still fires.
            return false;
        }
    }

    /**
     * Distance in pixels between pointers 0 and 1, so the event must carry at least two pointers;
     * offsets of 3 and 4 give 5.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of pointers 0 and 1 into the given point instead of returning a new
     * object.
     */
    private void midpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Slides the view up from 200 px below its place over 200 ms, making it visible when the slide
     * starts. The fill-after animation is cleared at the end so the view keeps its laid-out
     * position.
     */
    private void showView(final View view) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 200, 0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Stores the scheme and, for each color at index i, asks the page to replace CSS class color_i
     * with its hex value. Null colors are skipped but still advance the index, so later colors
     * stay matched to their class numbers. Locale.US keeps the class digits ASCII.
     */
    private void applyColorScheme(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        int index = 0;
        for (Color color : colorScheme.getColors()) {
            if (webView != null && color != null) {
                final String colorClass = String.format(Locale.US, "color_%d", index);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(String.format("javascript:replaceColorClassWithColor('%s', '%s');", colorClass, color.getHex()));
                    }
                });
            }
            index++;
        }
    }

    /**
     * Copies the area's transform into the selected ImageElement, so selectedId must name an image
     * area. It then sends the same six numbers to the page as an SVG matrix for that element.
     */
    private void applyImageTransform(Placement area) {
        final Transform transform = area.getTransform();
        ((ImageElement) elements.get(selectedId)).setTransform(transform);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(String.format("javascript:setTransformForElement('%s', 'matrix(%f %f %f %f %f %f)');",
                        selectedId,
                        transform.getMatrixA(),
                        transform.getMatrixB(),
                        transform.getMatrixC(),
                        transform.getMatrixD(),
                        transform.getMatrixE(),
                        transform.getMatrixF()
                ));
            }
        });
    }

    /**
     * Each button is checked for null before use; the flag also gates every overlay touch and
     * click, and stops buttonStateUpdater from re-enabling send.
     */
    private void setControlsEnabled(boolean enabled) {
        Button send = (Button) findViewById(R.id.btn_send);
        Button done = (Button) findViewById(R.id.btn_done);
        Button add = (Button) findViewById(R.id.btn_choose_photo);

        if (send != null) {
            send.setEnabled(enabled);
        }
        if (done != null) {
            done.setEnabled(enabled);
        }
        if (add != null) {
            add.setEnabled(enabled);
        }

        controlsEnabled = enabled;
    }

    /**
     * Slides the view down by its own height over 200 ms and only then sets it GONE, so it stays
     * visible while it moves.
     */
    private void hideView(final View view) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, view.getHeight());
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Enables JavaScript, registers the bridge as "android" and the two clients before loading, so
     * the page can call back as soon as it runs. Page finish then starts the size query in
     * EditorWebViewClient.
     */
    private void loadSvgHtml(String html) {
        webView = (WebView) findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        JavascriptBridge bridge = new JavascriptBridge();
        webView.addJavascriptInterface(bridge, "android");

        webView.setWebViewClient(new EditorWebViewClient());
        webView.setWebChromeClient(new EditorWebChromeClient());

        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Takes a new capture when none exists, when more than 1000 ms have passed since the last one,
     * or when forced. Content height is multiplied by the WebView scale to get pixels; a content
     * height of 300 at scale 2.0 gives 600. Nothing is drawn while width or height is zero.
     */
    private void refreshPreview(boolean force) {
        Calendar nowCal = Calendar.getInstance(Locale.US);
        if (previewBitmap == null || nowCal.getTimeInMillis() > lastBitmapTime + 1000 || force) {
            lastBitmapTime = nowCal.getTimeInMillis();
            // Need raw pixels for this because that is what the SVG coordinates are in.
            int height = Math.round(webView.getContentHeight() * webView.getScale());
            if (webView.getWidth() > 0 && height > 0) {
                previewBitmap = Bitmap.createBitmap(webView.getWidth(), height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(previewBitmap);
                webView.draw(canvas);
            }
        }
    }

    /**
     * Wraps the stored saved SVG in a response with status 200 so a sent item goes through the
     * same page-building path as a downloaded product.
     */
    private void handleSvgText() {
        onProductSvgFetched(new HttpResponse<>(svgText, HttpURLConnection.HTTP_OK, new StringParser()));
    }

    private void showSvgError() {
        findViewById(R.id.progress).setVisibility(View.GONE);
        Toast.makeText(this, R.string.editor_saved_svg_failure, Toast.LENGTH_LONG).show();
    }

    /**
     * Done clears the selection, hides the photo drawer, restores clip paths in the page and
     * resets every image overlay, found by its "image" tag, to a transparent background. Choose
     * opens the picker for the area currently selected.
     */
    private void setupButtons() {
        final RelativeLayout editor = (RelativeLayout) findViewById(R.id.editor);

        final LinearLayout drawer = (LinearLayout) findViewById(R.id.customize_photo);
        Button doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedId = "";
                hideView(drawer);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:turnOnClipPaths()");
                    }
                });
                int color = getResources().getColor(android.R.color.transparent);
                for (int i = 0; i < editor.getChildCount(); i++) {
                    View c = editor.getChildAt(i);
                    if (c.getTag() != null && c.getTag().equals("image")) {
                        c.setBackgroundColor(color);
                    }
                }
            }
        });

        Button chooseButton = (Button) findViewById(R.id.btn_choose_photo);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestImagePick();
            }
        });
    }

    /**
     * Does nothing unless sending is allowed and controls are enabled. It stops the poll so the
     * disabled button is not re-enabled, and forces a fresh capture on the UI thread. Only after
     * that does the task read previewBitmap in the background.
     */
    private void sendDesign() {
        if (canSend && controlsEnabled) {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            handler.removeCallbacks(buttonStateUpdater);
            Button sendButton = (Button) findViewById(R.id.btn_send);
            sendButton.setEnabled(false);
            refreshPreview(true);
            new SaveDesignTask().execute();
        }
    }

    /**
     * Hands the preview and a Design built from the live elements to PrivaTroApplication, then
     * opens OrderActivity.
     */
    private class SaveDesignTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            PrivaTroApplication.setCachedBitmap(previewBitmap);
            PrivaTroApplication.setCurrentDocument(new Design(elements, colorScheme));
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            Intent intent = new Intent(EditorActivity.this, OrderActivity.class);
            intent.putExtra("product", product);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.stay);
        }
    }

    /**
     * Result code matched in onActivityResult for both picker flows.
     */
    private static final int IMAGE_SOURCE_REQUEST_CODE = 1;
    /**
     * Request code matched in onRequestPermissionsResult for the permissions asked by onAccept.
     */
    private static final int PERMISSION_REQUEST_CODE = 6;

    /**
     * With storage granted it goes straight to picking, and the camera grant decides whether a
     * camera option is offered. Without storage it shows the explanation dialog when camera is
     * granted or Android asks for a rationale; otherwise it requests permissions directly through
     * onAccept.
     */
    private void requestImagePick() {
        boolean storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;

        if (storageGranted) {
            handlePermissionResult(storageGranted, cameraGranted);
        } else {
            if (cameraGranted || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                PermissionDialog.newInstance(getString(R.string.permission_camera_storage))
                        .show(getSupportFragmentManager(), PermissionDialog.TAG);
            } else {
                onAccept();
            }
        }
    }

    /**
     * Camera needs storage too: camera without storage ends in the same toast as no permissions.
     */
    private void handlePermissionResult(boolean storageGranted, boolean cameraGranted) {
        if (cameraGranted && storageGranted) {
            startCameraPick();
        } else if (storageGranted) {
            startGalleryPick();
        } else {
            Toast.makeText(getActivity(), R.string.permission_no_photos, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * cameraImageUri is set here too, because onActivityResult falls back to it whenever it
     * classifies a result as from the camera.
     */
    private void startGalleryPick() {
        // Each pick gets a new UUID-named file under a "privatro" folder in external storage, so
        // earlier captures are never overwritten.
        File baseDir = new File(Environment.getExternalStorageDirectory() + File.separator + "privatro" + File.separator);
        baseDir.mkdirs();

        String fileName = UUID.randomUUID().toString();
        File imagePath = new File(baseDir, fileName);
        cameraImageUri = Uri.fromFile(imagePath);
        startActivityForResult(Intent.createChooser(createGalleryIntent(), getString(R.string.select_source)), IMAGE_SOURCE_REQUEST_CODE);
    }

    private void startCameraPick() {
        File baseDir = new File(Environment.getExternalStorageDirectory() + File.separator + "privatro" + File.separator);
        baseDir.mkdirs();

        String fileName = UUID.randomUUID().toString();
        File imagePath = new File(baseDir, fileName);
        cameraImageUri = Uri.fromFile(imagePath);
        Intent chooser = Intent.createChooser(createGalleryIntent(), getString(R.string.select_source));
        // The chooser lists gallery apps and adds the camera intent as an extra initial choice.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{createCameraIntent()});
        startActivityForResult(chooser, IMAGE_SOURCE_REQUEST_CODE);
    }

    private Intent createCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera app to write the full image to the prepared file instead of
        // only returning a thumbnail.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        takePictureIntent.putExtra("return-data", true);
        return takePictureIntent;
    }

    private Intent createGalleryIntent() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        return galleryIntent;
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    public void onImageLoaded(final Bitmap bitmap, Uri source, float rotation) {
        findViewById(R.id.progress).setVisibility(View.GONE);
        setControlsEnabled(true);
        if (selectedId.length() > 0) {
            final Placement placement = imageAreas.get(selectedId);

            final String imageUrl = source.toString();

            // Reset the scale and position of the image and rotate.
            placement.reset();
            placement.setRotation(Math.toRadians(rotation));
            applyImageTransform(placement);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        webView.loadUrl(String.format("javascript:setImage('%s', '%s', %f, %f);", selectedId, imageUrl, placement.getRotatedWidth(), placement.getRotatedHeight()));
                    } else {
                        Toast.makeText(EditorActivity.this, getString(R.string.unable_to_load_image), Toast.LENGTH_LONG).show();
                    }
                }
            });

            ImageElement myImage = (ImageElement) elements.get(selectedId);
            myImage.setTransform(placement.getTransform());
            myImage.setWidth(placement.getRotatedWidth());
            myImage.setHeight(placement.getRotatedHeight());
            // Deselect the area if it had no image before this one.
            if (myImage.getBitmap() == null) {
                selectedId = "";
            }
            myImage.setBitmap(bitmap);
        }
    }

    @Override
    public void onPageLoaded(HttpResponse<String> result) {
        if (result != null && result.getBody() != null && result.getStatusCode() == HttpURLConnection.HTTP_OK) {
            svgText = result.getBody();

            // If images exist, load them, otherwise just show the svg.
            HashMap<String, String> urlList = savedDesign.getImageElements();
            if (urlList.isEmpty()) {
                handleSvgText();
            } else {
                if (svgImagesTask != null) {
                    svgImagesTask.cancel(true);
                }
                svgImagesTask = new BitmapsLoadTask(this);
                svgImagesTask.execute(urlList);
            }
        } else {
            showSvgError();
        }
    }

    @Override
    public void onBitmapsLoaded(HashMap<String, Bitmap> results) {
        if (results != null) {
            Logger.log(TAG, "SVG images retrieved.");
            svgImages = results;
            handleSvgText();
        } else {
            showSvgError();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == IMAGE_SOURCE_REQUEST_CODE) {
                boolean isCamera;
                if (data == null) {
                    isCamera = true;
                } else if (data.getExtras() != null) {
                    Object extra = data.getExtras().get("data");
                    isCamera = extra != null && extra instanceof Bitmap;
                } else {
                    isCamera = data.getData() == null;
                }
                if (!isCamera) {
                    String action = data.getAction();
                    isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }

                Uri imageLoc = null;
                if (isCamera) {
                    imageLoc = cameraImageUri;
                } else {
                    imageLoc = data.getData();
                }

                if (imageLoc != null) {
                    findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    setControlsEnabled(false);
                    if (imageLoadTask != null) {
                        imageLoadTask.cancel(true);
                    }
                    imageLoadTask = new ImageDecodeTask(this, isCamera);
                    imageLoadTask.execute(imageLoc);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String productId = extras.getString("productId");

        hasSentItem = false;
        if (extras.containsKey("hasSentItem")) {
            hasSentItem = extras.getBoolean("hasSentItem");
        }

        PrivaTroApplication.setCurrentDocument(null);
        PrivaTroApplication.setCachedBitmap(null);

        Cursor cursor = getContentResolver().query(ProductsContract.CONTENT_URI,
                ProductsContract.COLUMNS,
                "productId = ?",
                new String[]{productId},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.product = new Product(cursor, this, true);
            }
            cursor.close();
        }

        if (product != null) {
            if (productLoadTask != null) {
                productLoadTask.cancel(true);
            }
            // A new design downloads the product SVG (onProductSvgFetched). A sent item loads its saved
            // SVG below (onPageLoaded).
            if (!hasSentItem) {
                productLoadTask = new ProductSvgFetchTask(this);
                productLoadTask.execute(product.getProductId());
            }

            density = getResources().getDisplayMetrics().density;
            setContentView(R.layout.activity_editor);

            findViewById(R.id.progress).setVisibility(View.VISIBLE);

            setupButtons();

            Button sendButton = (Button) findViewById(R.id.btn_send);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("button", "Send Button Pushed");
                    new TrackAnalyticEventTask(getApplicationContext(), "editor_event", map).execute();
                    sendDesign();
                }
            });
            // Starts disabled; buttonStateUpdater enables it once a WebView and a default color
            // scheme exist.
            sendButton.setEnabled(false);

            handler = new Handler();

            if (hasSentItem) {
                savedDesign = PrivaTroApplication.getSentItem();
                // The sent item is taken once and cleared from the application.
                PrivaTroApplication.setSentItem(null);

                // The scheme is built from the saved data up front, so onViewsBuilt sees a
                // non-null colorScheme and keeps it instead of the default.
                colorScheme = new ColorScheme(savedDesign.getColorScheme(), product.getTemplate(), getContext());
                if (designLoadTask != null) {
                    designLoadTask.cancel(true);
                }
                String path = savedDesign.getFrontSvg();
                designLoadTask = new PageUrlTask(this);
                designLoadTask.execute(path);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editor, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        colorScheme = null;
        previewBitmap = null;
        product = null;

        if (webView != null) {
            webView.loadUrl("about:blank");
            webView = null;
        }

        // Release the task references.
        colorSchemeTask = null;
        productLoadTask = null;
        designLoadTask = null;
        svgImagesTask = null;

        LinearLayout colorPreview = (LinearLayout) findViewById(R.id.template_preview);
        if (colorPreview != null) {
            colorPreview.removeAllViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HashMap<String,String> map = new HashMap<>();

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                map.put("button", "Back Button Pushed");
                new TrackAnalyticEventTask(getApplicationContext(), "editor_event", map).execute();
                if (isTaskRoot()) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                return true;
            case R.id.send:
                map.put("button", "Send Button Pushed");
                new TrackAnalyticEventTask(getApplicationContext(), "editor_event", map).execute();
                sendDesign();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(buttonStateUpdater);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                boolean storageGranted = false;
                boolean cameraGranted = false;

                for (int i = 0; i < permissions.length; i++) {
                    switch (permissions[i]) {
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            storageGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                            break;
                        case Manifest.permission.CAMERA:
                            cameraGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                            break;
                    }
                }

                handlePermissionResult(storageGranted, cameraGranted);

                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        buttonStateUpdater.run();
    }

    @Override
    protected void onStop() {
        super.onStop();

        findViewById(R.id.progress).setVisibility(View.GONE);

        if (imageLoadTask != null) {
            imageLoadTask.cancel(true);
        }

        if (colorSchemeTask != null) {
            colorSchemeTask.cancel(true);
        }

        if (productLoadTask != null) {
            productLoadTask.cancel(true);
        }

        setControlsEnabled(true);
    }

    @Override
    public void onViewsBuilt(List<ImageView> results) {
        ColorScheme activeColorScheme = null;
        LinearLayout container = (LinearLayout) findViewById(R.id.template_preview);
        container.removeAllViews();
        for (ImageView result : results) {
            if (result.getDrawable() != null) {
                // Default to a white background.
                result.setBackgroundColor(0xFFFFFFFF);

                container.addView(result);

                // Use the calculated aspect ratio to size the preview images.
                double ratio = 1.0 * result.getDrawable().getIntrinsicWidth() / result.getDrawable().getIntrinsicHeight();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(result.getLayoutParams());
                params.height = (int) (density * 75.0);
                params.width = (int) (ratio * (density * 75.0));
                params.setMargins(0, (int) (5 * density), (int) (5 * density), 0);
                result.setLayoutParams(params);

                final ColorScheme viewScheme = (ColorScheme) result.getTag();
                if (viewScheme.isDefault()) {
                    activeColorScheme = viewScheme;
                }

                result.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (controlsEnabled) {
                            applyColorScheme(viewScheme);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("button", "Color Scheme Changed");
                            new TrackAnalyticEventTask(getApplicationContext(), "editor_event", map).execute();
                        }
                    }
                });
            }
        }

        // Without a default scheme hasColorScheme stays false, and the send button is never
        // enabled.
        if (activeColorScheme != null) {
            hasColorScheme = true;
            if (colorScheme == null) {
                applyColorScheme(activeColorScheme);
            }
        }
    }

    @Override
    public void onProductSvgFetched(HttpResponse<String> result) {
        findViewById(R.id.progress).setVisibility(View.GONE);

        if (result != null && result.getBody() != null && result.getStatusCode() == HttpURLConnection.HTTP_OK) {
            findViewById(R.id.editor).setVisibility(View.VISIBLE);

            try {
                InputStream is = getAssets().open("svg.html");
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                String html = new String(buffer);

                // Extract the SVG element from the response and put it into the page template.
                Pattern pattern = Pattern.compile("<svg.*<\\/svg>", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(result.getBody());

                if (matcher.find()) {
                    String svg = matcher.group();
                    try {
                        svg = StringUtils.normalizeSvg(svg);
                    } catch (ParserConfigurationException | SAXException e) {
                        Logger.logException(TAG, e);
                    }
                    html = html.replace("<svg />", svg);
                }

                loadSvgHtml(html);
            } catch (IOException e) {
                Logger.logException(TAG, e);
            }
        } else {
            Toast.makeText(this, "There was a problem downloading the product.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAccept() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Keeps the raw text in textValues and wraps it to the element width using its font and size.
     * The wrapped text goes to the model and then, line by line, into the page. Line i is shifted
     * by i times yPos, so yPos 30 with three lines gives 0, 30 and 60.
     */
    public void updateTextElement(final String id, String text, final int yPos) {
        TextElement element = (TextElement) elements.get(id);
        textValues.put(id, text);
        text = StringUtils.wrapText(this, text, element.getFont(), element.getFontSize(), element.getWidth());
        element.setValue(text);
        // Backslashes are escaped before single quotes, so the page sees a valid single-quoted
        // string: "it's" becomes "it\'s". The other order would double the new backslash and end
        // the string early.
        text = text.replace("\\", "\\\\").replace("'", "\\'");
        final String[] lines = text.split("\n");
        final int[] adjusts = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            adjusts[i] = i * yPos;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(String.format("javascript:removeTextForId('%s')", id));
                webView.loadUrl(String.format("javascript:insertLinesIntoElement('%s', %s, %s)",
                        id,
                        StringUtils.formatStringArray(lines),
                        StringUtils.formatIntArray(adjusts)
                ));
            }
        });

        // Redraw after a second, once the text changes have been applied.
        webView.postInvalidateDelayed(1000);
    }

    /**
     * Sends page console output to the app log with its line and source; returning true marks the
     * message as handled.
     */
    public class EditorWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            Logger.log("JavaScript", cmsg.message() + " -- From line " + cmsg.lineNumber() + " of " + cmsg.sourceId());
            return true;
        }
    }

    /**
     * After each page load it asks the page for its SVG size, which starts the area setup. The
     * color scheme previews are built only once, on the first load.
     */
    private class EditorWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript:getSVGSize()");

                    // Build the color scheme previews only on the first page load.
                    if (firstPageLoad) {
                        firstPageLoad = false;
                        if (colorSchemeTask != null) {
                            colorSchemeTask.cancel(true);
                        }
                        if (product != null) {
                            colorSchemeTask = new ColorSchemeViewsTask(product.getTemplate(), EditorActivity.this);
                            colorSchemeTask.execute();
                        }
                    }
                }
            });
        }
    }
}
