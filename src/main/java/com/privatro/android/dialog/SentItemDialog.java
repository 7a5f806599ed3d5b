/*
 * Shows the rendered image of one sent card and lets the user edit it or send it again. onCreate
 * finds the sent item on the host SentItemsActivity. onCreateView then starts loadSentItem, which
 * finds the product locally or loads it with ProductLoadTask, and then shows the image from the
 * ImageManager cache or through ImageLoadTask. While imageTask is set, the progress view shows and
 * both buttons are disabled, and the callbacks clear it. Send Again runs PrepareOrderTask, which
 * gathers the pictures and hands the design to OrderActivity through static setters on
 * PrivaTroApplication.
 */
package com.privatro.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.PrivaTroApplication;
import com.privatro.android.activity.EditorActivity;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.activity.SentItemsActivity;
import com.privatro.android.task.ImageCallback;
import com.privatro.android.task.ProductLoadCallback;
import com.privatro.android.task.ContextUser;
import com.privatro.android.model.ColorScheme;
import com.privatro.android.model.Design;
import com.privatro.android.model.DesignElement;
import com.privatro.android.model.ImageElement;
import com.privatro.android.model.Product;
import com.privatro.android.model.SavedDesign;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.task.ImageLoadTask;
import com.privatro.android.task.ProductLoadTask;
import com.privatro.android.util.ImageManager;
import com.privatro.android.util.Logger;
import com.privatro.android.provider.ProductsContract;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SentItemDialog extends DialogFragment implements ImageCallback, ContextUser, ProductLoadCallback {
    /**
     * Read from the arguments in onCreate under the key that newInstance writes.
     */
    private String sentItemId;

    private Product product;
    private SavedDesign sentItem;

    private ImageView imageView;
    private Button editButton;
    private Button sendAgainButton;

    private View progressView;

    /**
     * Holds whichever load is running, a ProductLoadTask or an ImageLoadTask; null means nothing
     * is pending, which onResume uses to decide whether to hide the progress view and enable the
     * buttons.
     */
    private AsyncTask<?, ?, ?> imageTask;

    /**
     * The PrepareOrderTask started by Send Again, kept so that onDetach can cancel it.
     */
    private AsyncTask<?, ?, ?> orderTask;

    public static final String TAG = SentItemDialog.class.getSimpleName();

    /**
     * The id goes in the arguments rather than a field, so onCreate reads it back under
     * "sent_item_id_tag".
     */
    public static SentItemDialog newInstance(final String sentItemId) {
        final SentItemDialog sentItemDialog = new SentItemDialog();

        final Bundle arguments = new Bundle();
        arguments.putString("sent_item_id_tag", sentItemId);
        sentItemDialog.setArguments(arguments);

        sentItemDialog.setStyle(STYLE_NO_TITLE, 0);

        return sentItemDialog;
    }

    /**
     * Works in two stages: a product found through the content provider goes straight to
     * loadImage; otherwise ProductLoadTask runs and onProductLoaded calls loadImage once the
     * product arrives.
     */
    private void loadSentItem() {
        // Find product.
        ensureProduct();

        if (product != null) {
            loadImage();
        } else {
            disableButtons();

            progressView.setVisibility(View.VISIBLE);

            final ProductLoadTask task = new ProductLoadTask(this, getContext());
            task.execute(sentItem.getProductId());

            // Stored in imageTask so that cancelImageTask, onStop and onResume treat a product
            // load the same as an image load.
            imageTask = task;
        }
    }

    /**
     * Returns the first row whose productId matches, or null when the query gives no cursor or no
     * rows; the cursor is closed in both of those cases.
     */
    private Product queryProduct(final String id) {
        Product product = null;

        final Cursor cursor = getActivity().getContentResolver().query(ProductsContract.CONTENT_URI, ProductsContract.COLUMNS, "productId = ?", new String[]{id}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                product = new Product(cursor, getContext(), true);
            }

            cursor.close();
        }

        return product;
    }

    /**
     * A cached bitmap is shown at once and the buttons are enabled; on a miss, ImageLoadTask
     * fetches the URL and the result comes back through onImageLoaded.
     */
    private void loadImage() {
        final String imageUrl = sentItem.getDocumentImageUrl();
        final Bitmap bitmap = ImageManager.getBitmap(imageUrl, getContext());

        if (bitmap != null) {
            progressView.setVisibility(View.GONE);

            enableButtons();

            imageView.setImageBitmap(bitmap);
        } else {
            progressView.setVisibility(View.VISIBLE);

            disableButtons();

            final ImageLoadTask task = new ImageLoadTask(sentItem.getId(), this);
            task.execute(imageUrl);

            imageTask = task;
        }
    }

    /**
     * Cancels with interruption and clears the field, because onResume takes a null imageTask to
     * mean that nothing is loading.
     */
    private void cancelImageTask() {
        if (imageTask != null) {
            imageTask.cancel(true);
            imageTask = null;
        }
    }

    private void disableButtons() {
        editButton.setEnabled(false);
        sendAgainButton.setEnabled(false);
    }

    private void enableButtons() {
        editButton.setEnabled(true);
        sendAgainButton.setEnabled(true);
    }

    /**
     * Queries only while product is still null, so a product from onProductLoaded is kept;
     * PrepareOrderTask also calls this from prepareOrder, off the main thread.
     */
    private void ensureProduct() {
        if (product == null) {
            product = queryProduct(sentItem.getProductId());
        }
    }

    /**
     * Does nothing once the fragment has no view; otherwise it takes the drawable from the
     * placeholder ImageView if one is given, then clears imageTask and restores the buttons and
     * progress view.
     */
    @Override
    public void onImageLoaded(final ImageView placeholder, final String imageUrl) {

        if (getView() != null) {
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder.getDrawable());
            }

            enableButtons();

            imageTask = null;

            progressView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onProductLoaded(final Product product) {
        // Cleared first, so that both branches leave no pending load behind.
        imageTask = null;

        // A failed product load ends the dialog, as neither the image nor Send Again can go on
        // without the product.
        if (product == null) {
            Toast.makeText(getContext(), "There was a problem loading the card.", Toast.LENGTH_LONG).show();

            dismiss();
        } else {
            Logger.log(TAG, "Retrieved product : " + product.getProductId());

            this.product = product;

            loadImage();
        }
    }

    /**
     * Returns the application context of the attached activity; every toast, image lookup and
     * intent in this class goes through it, so it is usable only while the fragment is attached.
     */
    @Override
    public Context getContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * The host must be SentItemsActivity, which resolves the id through findDocument. When that
     * finds nothing, the dialog is dismissed and onCreateView skips loading.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        sentItemId = arguments.getString("sent_item_id_tag");
        sentItem = ((SentItemsActivity) getActivity()).findDocument(sentItemId);

        if (sentItem == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.dialog_sent_item, container, false);

        final int width, height;
        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        // For example, a 1080 by 1920 pixel screen gives an 864 by 1344 image area.
        width = (int) (metrics.widthPixels * 0.80);
        height = (int) (metrics.heightPixels * 0.70);

        imageView = (ImageView) layout.findViewById(R.id.sent_item_image);

        // The cast requires the image's parent in dialog_sent_item to be a LinearLayout.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.width = width;
        params.height = height;
        imageView.setLayoutParams(params);

        progressView = layout.findViewById(R.id.progress);

        editButton = (Button) layout.findViewById(R.id.sent_item_edit_button);
        sendAgainButton = (Button) layout.findViewById(R.id.sent_item_send_again_button);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The load is stopped and the buttons stay disabled until onStop, which runs when
                // the editor covers the dialog and restores them.
                cancelImageTask();

                progressView.setVisibility(View.VISIBLE);

                disableButtons();

                final Intent intent = new Intent(getContext(), EditorActivity.class);
                intent.putExtra("productId", sentItem.getProductId());
                intent.putExtra("hasSentItem", true);

                // The sent item itself goes through PrivaTroApplication; the intent carries only
                // the product id and a flag.
                PrivaTroApplication.setSentItem(sentItem);

                startActivity(intent);
            }
        });

        sendAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No progress handling here, as PrepareOrderTask's onPreExecute shows the progress
                // view and disables the buttons itself.
                cancelImageTask();

                orderTask = new PrepareOrderTask(progressView).execute();
            }
        });

        // Skipped when onCreate found no sent item.
        if (sentItem != null) {
            loadSentItem();
        }

        // Dismisses the dialog on touches outside its content view.
        getDialog().getWindow().getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Compares the touch point with the hit rectangle of the fragment's root view; a
                // touch outside that rectangle dismisses the dialog and consumes the event, and
                // any other touch is passed on.
                if (getView() != null) {
                    final Rect mRect = new Rect();

                    getView().getHitRect(mRect);

                    if (!mRect.contains((int) event.getX(), (int) event.getY())) {
                        dismiss();

                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // No load pending means that nothing more will end the progress state, so it is ended
        // here.
        if (imageTask == null) {
            progressView.setVisibility(View.GONE);

            enableButtons();
        }

        // A product load that onStop cancelled starts again, as Send Again needs the product.
        if (imageTask == null && product == null && sentItem != null) {
            loadSentItem();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An image load stopped here is not restarted; onResume then finds imageTask null and
        // re-enables the buttons. A product load is started again there.
        cancelImageTask();

        progressView.setVisibility(View.GONE);

        enableButtons();
    }

    /**
     * A pending Send Again ends with the dialog, as it needs the activity.
     */
    @Override
    public void onDetach() {
        // Cancelling with interruption stops prepareOrder if it is still running; onCancelled
        // checks getActivity before it touches the UI.
        if (orderTask != null) {
            orderTask.cancel(true);
        }

        super.onDetach();
    }

    /**
     * prepareOrder runs off the main thread, where it may fetch images over the network. openOrder
     * runs on the main thread afterwards, unless a picture could not be had.
     */
    private class PrepareOrderTask extends AsyncTask<Void, Void, Void> {
        /**
         * The same progress view as the dialog's, handed in by the Send Again click.
         */
        private View progressView;

        public PrepareOrderTask(final View progressView) {
            this.progressView = progressView;
        }

        /**
         * Takes the front image from the cache or the network. Then, for each image element of the
         * sent item, it fetches the picture the same way and sets it on the element with the same
         * key. Finally it stores the bitmap and a new Design for OrderActivity.
         */
        protected Void prepareOrder(final Void... params) {
            ensureProduct();

            // Relies on product having been set, either by ensureProduct or by an earlier
            // onProductLoaded.
            final ColorScheme colorScheme = new ColorScheme(sentItem.getColorScheme(), product.getTemplate());

            final String frontImageUrl = sentItem.getDocumentImageUrl();
            Bitmap bitmap = ImageManager.getBitmap(frontImageUrl, getContext());

            // If both the cache and the network fail, bitmap stays null and is stored as null
            // below; unlike a missing picture, this does not cancel the task.
            if (bitmap == null) {
                final BitmapDrawable drawable = (BitmapDrawable) ApiHelper.loadRemoteDrawable(frontImageUrl, getContext());
                if (drawable != null) {
                    bitmap = drawable.getBitmap();
                }
            }

            final Dictionary<String, DesignElement> elements = sentItem.getElements();
            final Map<String, String> images = sentItem.getImageElements();
            // Each entry maps an element key to the URL of that element's picture.
            Iterator<Entry<String, String>> imageIterator = images.entrySet().iterator();
            while (imageIterator.hasNext()) {
                final Entry<String, String> pair = imageIterator.next();
                final String key = pair.getKey();
                final String imageUrl = pair.getValue();

                Bitmap picture = ImageManager.getBitmap(imageUrl, getContext());
                if (picture == null) {
                    final BitmapDrawable pictureDrawable = (BitmapDrawable) ApiHelper.loadRemoteDrawable(imageUrl, getContext());
                    if (pictureDrawable != null) {
                        picture = pictureDrawable.getBitmap();
                    }
                }

                // Without its picture the card cannot be sent again as it was.
                if (picture == null) {
                    // cancel(false) does not interrupt; because the task is now cancelled,
                    // AsyncTask calls onCancelled instead of onPostExecute, so openOrder does not
                    // run.
                    cancel(false);

                    return null;
                }

                // Scans every element key for each picture; only the element whose key equals the
                // entry key is set, and the cast assumes that element is an ImageElement.
                Enumeration<String> elementIterator = elements.keys();

                while (elementIterator.hasMoreElements()) {
                    final String elementKey = elementIterator.nextElement();

                    if (elementKey.equals(key)) {
                        Logger.log(TAG, "Setting Bitmap for : " + elementKey);

                        ((ImageElement) elements.get(elementKey)).setBitmap(Bitmap.createBitmap(picture));
                    }
                }
            }

            // Results reach OrderActivity through PrivaTroApplication; the intent carries only the
            // product.
            PrivaTroApplication.setCachedBitmap(bitmap);
            PrivaTroApplication.setCurrentDocument(new Design(elements, colorScheme));

            return null;
        }

        /**
         * Runs on the main thread after prepareOrder completes, and only when the task was not
         * cancelled.
         */
        protected void openOrder(final Void params) {
            final Intent intent = new Intent(getContext(), OrderActivity.class);
            intent.putExtra("product", product);
            startActivity(intent);

            progressView.setVisibility(View.GONE);

            enableButtons();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return prepareOrder(params);
        }

        @Override
        protected void onPostExecute(final Void params) {
            openOrder(params);
        }

        @Override
        protected void onCancelled() {
            if (getActivity() != null) {
                Toast.makeText(getContext(), "There was a problem loading the card.", Toast.LENGTH_LONG).show();

                progressView.setVisibility(View.GONE);

                enableButtons();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before prepareOrder, so the buttons are disabled before any
            // work starts.
            super.onPreExecute();

            progressView.setVisibility(View.VISIBLE);

            disableButtons();
        }
    }

}
