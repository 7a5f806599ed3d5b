/*
 * Lets a logged-in user choose how to send the finished card. Paper fetches shipping rates and
 * moves on to the envelope color step; digital asks for storage permission and then passes a
 * stored image to email, messaging or the gallery. Login gates both buttons, and pendingPaperSend
 * remembers a paper choice made while logged out so that onAccountChanged can resume it. A digital
 * share goes from UriLoadTask through onUriResolved, which shares the image and then starts a
 * DocumentSendTask whose outcome reaches onResult. Each background task is kept in a field so
 * onStop can cancel it, and the account listener is added in onResume and removed in onPause.
 */
package com.privatro.android.address;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.activity.DialogHostActivity;
import com.privatro.android.activity.OrderActivity;
import com.privatro.android.callback.ClearableCallback;
import com.privatro.android.callback.ShippingOptionsCallback;
import com.privatro.android.dialog.PermissionDialog;
import com.privatro.android.dialog.PermissionTargetDialog;
import com.privatro.android.dialog.SignUpOrLoginDialog;
import com.privatro.android.dialog.StoragePermissionDialog;
import com.privatro.android.model.ShippingOption;
import com.privatro.android.model.response.DocumentInfo;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.Options.ShareType;
import com.privatro.android.task.DocumentResultListener;
import com.privatro.android.task.DocumentSendTask;
import com.privatro.android.task.ShareEventTask;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.task.ShippingRatesCallback;
import com.privatro.android.task.ShippingRatesTask;
import com.privatro.android.task.UriCallback;
import com.privatro.android.task.UriLoadTask;
import com.privatro.android.util.ImageManager;
import com.privatro.android.util.IntercomHelper;
import com.privatro.android.util.Logger;
import com.privatro.android.util.PreferenceStore;
import com.privatro.android.util.SessionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardTypeFragment extends Fragment
        implements PermissionDialog.PermissionListener, StoragePermissionDialog.StoragePermissionListener, ClearableCallback, ShippingRatesCallback, UriCallback,
        DocumentResultListener {

    /**
     * Log tag, used when onActivityResult deletes the temporary image.
     */
    private static final String tag = CardTypeFragment.class.getSimpleName();

    // the shipping price listener
    private ShippingOptionsCallback shippingListener;
    /**
     * The current shipping-rates request; requestShippingRates cancels the previous one before
     * replacing it, and onStop cancels it.
     */
    private ShippingRatesTask shippingRatesTask;
    /**
     * The current image load; onSaveToCameraRoll replaces it the same way, and onStop cancels it.
     */
    private UriLoadTask storedImageTask;
    /**
     * Document upload started in onUriResolved after a share; it is cancelled in onStop and the
     * reference is dropped in onDestroy and onDetach.
     */
    private DocumentSendTask documentTask;
    /**
     * Image returned by the last UriLoadTask and read by the three share methods; when it is null,
     * each of them reports failure instead of sharing.
     */
    private Uri imageUri = null;
    /**
     * Product name and id, filled from OrderActivity in onCreateView; when the activity has no
     * product both stay empty and are sent as empty strings in the tracking events.
     */
    private String productName = "";
    private String orderNumber = "";
    /**
     * True only when the paper button was tapped while logged out; the digital button resets it,
     * so a later login does not start the paper flow.
     */
    private boolean pendingPaperSend;

    /**
     * Short toast shown by shareByEmail and shareByText when no image URI is available.
     */
    private void showShareFailure(Context context) {
        Toast.makeText(context, context.getResources().getString(R.string.image_shared_failure_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * On grant it opens StoragePermissionDialog, with this fragment as its listener, to continue
     * the digital share; on denial it only shows a toast.
     */
    private void handleStoragePermission(boolean granted) {
        if (granted)
            StoragePermissionDialog.newInstance(this).show(getFragmentManager(), StoragePermissionDialog.TAG);
        else
            Toast.makeText(getActivity(), R.string.permission_no_storage, Toast.LENGTH_LONG).show();
    }

    private void checkStoragePermission() {
        // There are three outcomes: already granted goes straight on; previously denied with a
        // rationale opens PermissionTargetDialog, whose accept calls onAccept; otherwise a toast
        // is shown and the system prompt is requested at once.
        boolean granted = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (granted)
            handleStoragePermission(granted);
        else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                PermissionTargetDialog.newInstance(getString(R.string.permission_storage), this).show(getFragmentManager(), PermissionTargetDialog.TAG);
            else {
                Toast.makeText(getActivity(), R.string.permission_no_storage, Toast.LENGTH_LONG).show();
                // The answer to this request returns through onRequestPermissionsResult under
                // request code 74.
                onAccept();
            }
        }
    }

    /**
     * Shows the shared progress view and starts a fresh ShippingRatesTask; the answer arrives in
     * onShippingRatesLoaded, which hides the progress view again.
     */
    private void requestShippingRates() {
        getActivity().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // Cancels an earlier request that may still be running, so the new one replaces it.
        if (this.shippingRatesTask != null) {
            this.shippingRatesTask.cancel(true);
        }
        this.shippingRatesTask = new ShippingRatesTask(this);
        this.shippingRatesTask.execute();
    }

    /**
     * Copies the image at imageUri into the device gallery, and a null URI counts as failure. On
     * success it records the save with three trackers, tagged with the product name or the order
     * number.
     */
    private void saveToCameraRoll() {
        boolean success;

        if (imageUri != null)
            success = ImageManager.addImageToGallery(imageUri, false, getActivity().getApplicationContext());
        else
            success = false;

        if (success) {
            Toast.makeText(getActivity(), R.string.order_success_message_digital, Toast.LENGTH_LONG).show();
            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("product", productName);
            new TrackAnalyticEventTask(getActivity(), "Product Saved To Gallery", attributes).execute();
            Map<String, String> metaData = new HashMap<>();
            metaData.put("product", productName);
            IntercomHelper.logEvent("Order Flow - Purchased - Android", metaData);
            new ShareEventTask(getActivity(), orderNumber, "save to camera roll").execute();
        } else {
            Toast.makeText(getActivity(), R.string.file_failure_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers the image to any app that handles the message/rfc822 type through a chooser, started
     * for result with request code 0 so that a cancelled share reaches onActivityResult. The
     * tracking calls run as soon as the chooser opens, whether or not the user actually sends.
     */
    private void shareByEmail() {
        if (imageUri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_subject));
            intent.setType("message/rfc822");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.share_chooser_prompt)), 0);

            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("product", productName);
            new TrackAnalyticEventTask(getActivity(), "Product Emailed", attributes).execute();
            Map<String, String> metaData = new HashMap<>();
            metaData.put("product", productName);
            IntercomHelper.logEvent("Order Flow - Purchased - Android", metaData);
            new ShareEventTask(getActivity(), orderNumber, "email").execute();
        } else {
            showShareFailure(getActivity().getApplicationContext());
        }
    }

    /**
     * Offers only apps whose package appears both among PNG image senders and among sms: handlers;
     * when none match, it falls back to every app that can send the image.
     */
    private void shareByText() {
        if (imageUri != null) {
            // offer only the apps that can both send images and handle sms
            Intent imageIntent = new Intent()
                    .setAction(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_STREAM, imageUri)
                    .setType("image/png");
            Intent mmsIntent = new Intent()
                    .setAction(Intent.ACTION_SENDTO)
                    .setData(Uri.parse("sms:"));
            List<Intent> targets = new ArrayList<>();
            List<ResolveInfo> candidates = getActivity().getPackageManager().queryIntentActivities(imageIntent, 0);
            List<ResolveInfo> mms = getActivity().getPackageManager().queryIntentActivities(mmsIntent, 0);
            // Matching is by package name. For example, image senders A, B and C with sms handlers
            // B and C give two targets. A package listed twice among the sms handlers is added
            // twice.
            for (ResolveInfo candidate : candidates) {
                String packageName = candidate.activityInfo.packageName;
                for (ResolveInfo messageCandidate : mms) {
                    String messagePackage = messageCandidate.activityInfo.packageName;
                    if (packageName.equals(messagePackage))
                        targets.add(new Intent()
                                .setAction(Intent.ACTION_SEND)
                                .setType("image/png")
                                .putExtra(Intent.EXTRA_STREAM, imageUri)
                                .setPackage(packageName));
                }
            }
            String target = getString(R.string.share_chooser_prompt);
            if (targets.size() > 0) {
                // The chooser needs one main intent, so the last target is removed and wrapped
                // while the rest go into EXTRA_INITIAL_INTENTS. With three targets, the third
                // becomes the main intent and the first two are shown beside it.
                Intent chooser = Intent.createChooser(targets.remove(targets.size() - 1), target);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[]{}));
                startActivityForResult(chooser, 0);
            } else {
                // The fallback chooser is started without a result, so onActivityResult never
                // deletes the image on this path.
                startActivity(Intent.createChooser(imageIntent, target));
            }

            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("product", productName);
            new TrackAnalyticEventTask(getActivity(), "Product Messaged", attributes).execute();
            Map<String, String> metaData = new HashMap<>();
            metaData.put("product", productName);
            IntercomHelper.logEvent("Order Flow - Purchased - Android", metaData);
            new ShareEventTask(getActivity(), orderNumber, "text/sms").execute();
        } else {
            showShareFailure(getActivity().getApplicationContext());
        }
    }

    /**
     * Asks the system for write access to external storage with request code 74. It is reached
     * from the rationale dialog and directly from checkStoragePermission.
     */
    @Override
    public void onAccept() {
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(getActivity(), permissions, 74);
    }

    /**
     * Returns the application context rather than the activity, so a caller that keeps it does not
     * hold the activity.
     */
    @Override
    public Context getContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * Loads the image stored under the key storedImageKey with request code 2, which onUriResolved
     * maps to saveToCameraRoll.
     */
    @Override
    public void onSaveToCameraRoll() {
        getActivity().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        if (this.storedImageTask != null) {
            this.storedImageTask.cancel(true);
        }
        this.storedImageTask = new UriLoadTask(2, this);
        this.storedImageTask.execute(new String[] { "storedImageKey" });
    }

    /**
     * Routes a resolved image by request code: 0 is email, 1 is text and 2 is gallery. For a known
     * code it then uploads the order as a document with the matching ShareType, using the stored
     * api_token and user_id. An unknown code only hides the progress view.
     */
    @Override
    public void onUriResolved(Uri result, int requestCode) {
        if (getView() == null) {
            // We are no longer visible
            return;
        }
        // Stored before sharing because the share methods read the field rather than the argument.
        imageUri = result;
        ShareType type = null;
        switch (requestCode) {
            case 0:
                shareByEmail();
                type = ShareType.EMAIL;
                break;
            case 1:
                shareByText();
                type = ShareType.TEXT;
                break;
            case 2:
                saveToCameraRoll();
                type = ShareType.CAMERA_ROLL;
                break;
            default:
        }
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        if (type != null) {
            String authHeader = PreferenceStore.getString("api_token", getActivity());
            String userId = PreferenceStore.getString("user_id", getActivity());
            // The host must be OrderActivity; its order and template id describe the document to
            // create.
            OrderActivity activity = (OrderActivity) getActivity();
            this.documentTask = new DocumentSendTask(activity.getOrder(), null, activity.getTemplate().getTemplateId(), authHeader, type, userId, this);
            this.documentTask.execute();
        }
    }

    /**
     * Hides the progress view, and logs success only for a non-null response with HTTP 200; any
     * other outcome is logged as a failure.
     */
    @Override
    public void onResult(HttpResponse<DocumentInfo> result) {
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        new TrackAnalyticEventTask(getActivity(), result != null && result.getStatusCode() == HttpURLConnection.HTTP_OK ? "Document Creation Succeeded" : "Document Creation Failed",
                null).execute();
    }

    /* Default methods */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result clears the image no matter which request code started it. The URI is
        // forgotten only when the delete removed at least one row, so a failed delete keeps it for
        // the next share.
        super.onActivityResult(requestCode, resultCode, data);
        // a cancelled share leaves the temporary image behind, so remove it
        if (resultCode == Activity.RESULT_CANCELED && imageUri != null
                && getActivity().getApplicationContext().getContentResolver().delete(imageUri, null, null) > 0) {
            Logger.log(tag, "Deleted temporary image");
            imageUri = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement ShippingOptionsCallback, or this cast throws
        // ClassCastException at attach time.
        shippingListener = (ShippingOptionsCallback)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_type, container,
                false);

        Button paper = (Button) rootView.findViewById(R.id.btn_paper_cards);
        paper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged before the login check, so it counts taps from logged-out
                // users too.
                boolean loggedIn = SessionManager.isLoggedIn(getActivity());
                IntercomHelper.logEvent("paper send option tapped - Android", null);
                if (loggedIn) {
                    requestShippingRates();
                } else {
                    // Remembers that paper send was chosen before login, so onAccountChanged() can resume it
                    // once the user is logged in.
                    pendingPaperSend = true;
                    SignUpOrLoginDialog.newInstance()
                            .show(getFragmentManager(), "sign_up_or_login");
                }
            }
        });
        // Digital send logs its event only when the user is logged in, and a logged-out tap clears
        // any pending paper send.
        Button digital = (Button) rootView.findViewById(R.id.btn_share_digital_cards);
        digital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SessionManager.isLoggedIn(getActivity())) {
                    IntercomHelper.logEvent("digital send option tapped - Android", null);
                    checkStoragePermission();
                } else {
                    pendingPaperSend = false;
                    SignUpOrLoginDialog.newInstance()
                            .show(getFragmentManager(), "sign_up_or_login");
                }
            }
        });

        // Read on each view creation; when the product is null, productName and orderNumber keep
        // their earlier values.
        OrderActivity orderActivity = (OrderActivity) getActivity();
        if (orderActivity.getProduct() != null) {
            productName = orderActivity.getProduct().getName();
            orderNumber = orderActivity.getProductId();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Drops the references to the image and document tasks; they were already cancelled in
        // onStop, which runs before onDestroy.
        super.onDestroy();
        storedImageTask = null;
        documentTask = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // clear the shipping options and release the listener
        // as well as the AsyncTasks
        shippingListener.setShippingOptions(new ArrayList<ShippingOption>());
        // Handing the host an empty list removes options loaded by an earlier paper send before
        // the listener is released.
        shippingListener = null;
        shippingRatesTask = null;
        documentTask = null;
    }

    @Override
    public void onPause() {
        // Pairs with addListener in onResume, so onAccountChanged() is only delivered while resumed.
        super.onPause();
        ((DialogHostActivity) getActivity()).removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 74 is handled. The loop keeps the result of the last
        // WRITE_EXTERNAL_STORAGE entry; with empty arrays, as when the request is interrupted,
        // granted stays false and the denial toast appears.
        switch (requestCode) {
            case 74:
                boolean granted = false;
                for (int i = 0; i < permissions.length; i++) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                            break;
                    }
                }
                handleStoragePermission(granted);
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStop() {
        // Cancels every task still held and hides the progress view, so leaving mid-request leaves
        // no spinner behind. The fields stay set until onDestroy or onDetach clears them, and
        // cancelling a finished task has no effect.
        super.onStop();
        if (storedImageTask != null) {
            storedImageTask.cancel(true);
        }
        if (shippingRatesTask != null) {
            shippingRatesTask.cancel(true);
        }
        if (documentTask != null) {
            documentTask.cancel(true);
        }
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        // Only a hint to the runtime; collection may or may not happen.
        System.gc();
    }

    @Override
    public void onAccountChanged() {
        // Called through the DialogHostActivity listener registered in onResume. It restarts
        // the shipping-rates request only for a pending paper send and only once logged in.
        if (SessionManager.isLoggedIn(getActivity()) && pendingPaperSend) {
            requestShippingRates();
        }
    }

    @Override
    public void onResume() {
        // Registers for account changes and shows this step's header, so the host must be both a
        // DialogHostActivity and an OrderActivity.
        super.onResume();
        ((DialogHostActivity) getActivity()).addListener(this);
        ((OrderActivity) getActivity()).showHeader(getString(R.string.header_send_method),
                CardTypeFragment.class.getSimpleName());
        getActivity().findViewById(R.id.fragment_header).setVisibility(View.VISIBLE);
    }

    @Override
    public void onShippingRatesLoaded(HttpResponse<List<ShippingOption>> resp) {
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        // On HTTP 200 with a non-null body, it stores the options on the host and replaces this
        // fragment with EnvelopeColorFragment on the back stack, so Back returns here. Any other
        // status, or a null body, shows a toast and stays on this screen.
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK && resp.getBody() != null) {
            // store the shipping options
            shippingListener.setShippingOptions(resp.getBody());

            // launch envelope color fragment
            EnvelopeColorFragment newFragment = new EnvelopeColorFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, newFragment, "colorEnvelopes");
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            // abandon everything and display a message
            getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.shipping_prices_failure, Toast.LENGTH_LONG).show();
        }
    }
}
