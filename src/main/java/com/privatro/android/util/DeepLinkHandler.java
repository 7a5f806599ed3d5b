/*
 * Routes an incoming Intent's data URI to a screen by its host: nodes, products, collections,
 * documents or sent. The path segments carry the ID or name, and category, product and collection
 * values are first looked up in a content provider, so only a matching row leads to an activity
 * start. Failures show a toast and log. Each open method returns true only when it started an
 * activity, and handleDeepLink passes that result back to its caller.
 */
package com.privatro.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.privatro.android.R;
import com.privatro.android.activity.EditorActivity;
import com.privatro.android.activity.ProductListingActivity;
import com.privatro.android.activity.SentItemsActivity;
import com.privatro.android.provider.CollectionsContract;
import com.privatro.android.provider.NavCategoryContract;
import com.privatro.android.provider.ProductsContract;

import java.util.List;

public class DeepLinkHandler {
    private static final String TAG = DeepLinkHandler.class.getSimpleName();

    private DeepLinkHandler() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    public static boolean handleDeepLink(Intent intent, Context context) {
        boolean handled = false;
        // A missing intent, context or data URI returns false without any toast or log.
        if (intent != null && context != null && intent.getData() != null) {

            Uri deepLink = intent.getData();
            String host = deepLink.getHost();
            // A URI without a host is only logged: no toast is shown and false is returned.
            if (host == null) {
                Logger.log(TAG, "Deep Link host was null");
            } else {
                switch (host) {
                    case "nodes":
                        handled = openCategory(deepLink.getPathSegments(), context);
                        break;
                    case "products":
                        handled = openProduct(deepLink.getPathSegments(), context);
                        break;
                    case "collections":
                        handled = openCollection(deepLink.getPathSegments(), context);
                        break;
                    case "documents":
                        handled = openDocument(deepLink.getPathSegments(), context);
                        break;
                    case "sent":
                        handled = openSentItems(context);
                        break;
                    // The home host is accepted without a message but returns false, just as an
                    // unhandled link does.
                    case "home":
                        break;
                    // Any other host shows an error toast with the host name formatted into it.
                    default:
                        Toast.makeText(context,
                                context.getString(R.string.deep_link_host_error, host),
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
        return handled;
    }

    /**
     * Always opens the sent items screen without a documentId extra, unlike openDocument, and
     * reports success.
     */
    private static boolean openSentItems(Context context) {
        Intent intent = new Intent(context, SentItemsActivity.class);
        intent.putExtras(new Bundle());
        context.startActivity(intent);
        return true;
    }

    /**
     * Needs at least one path segment and a logged-in session. The first segment is passed as the
     * documentId extra without checking that it exists, and any further segments are ignored.
     */
    private static boolean openDocument(List<String> pathSegments, Context context) {
        boolean handled = false;

        // Each open method checks for an empty path first, so the pathSegments.get(0) calls are
        // never reached on an empty list.
        if (pathSegments.isEmpty()) {
            Toast.makeText(context, R.string.invalid_document, Toast.LENGTH_LONG).show();
            Logger.logInfo(TAG, "Missing document ID");
        } else if (!SessionManager.isLoggedIn(context)) {
            Toast.makeText(context, R.string.sent_items_not_logged_in, Toast.LENGTH_LONG).show();
        } else {
            String documentId = pathSegments.get(0);

            Intent intent = new Intent(context, SentItemsActivity.class);
            Bundle args = new Bundle();
            args.putString("documentId", documentId);
            intent.putExtras(args);
            context.startActivity(intent);
            handled = true;
        }

        return handled;
    }

    /**
     * The first segment is matched against the title column. A second segment, if present, is
     * passed as the third argument to createArguments, otherwise null is. A path of /Birthday/abc
     * gives the segments [Birthday, abc], so title Birthday and the value abc; segments after the
     * second are ignored.
     */
    private static boolean openCategory(List<String> pathSegments, Context context) {
        boolean handled = false;
        if (pathSegments.isEmpty()) {
            Toast.makeText(context, R.string.invalid_category, Toast.LENGTH_LONG).show();
            Logger.logInfo(TAG, "Missing category name");
        } else {
            String categoryName = pathSegments.get(0);
            Cursor cursor = context.getContentResolver().query(
                    NavCategoryContract.CONTENT_URI,
                    NavCategoryContract.COLUMNS,
                    "title = ?",
                    new String[]{categoryName},
                    null);

            // A null cursor returns false with no toast or log, unlike an empty result; the same
            // holds in openCollection and openProduct.
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    Toast.makeText(context, R.string.invalid_category, Toast.LENGTH_LONG).show();
                    Logger.logInfo(TAG, "Invalid category name: " + categoryName);
                } else {
                    // The cursor only confirms that a matching row exists, so it is closed before
                    // the activity is launched.
                    cursor.close();
                    if (pathSegments.size() == 1) {
                        Intent intent = new Intent(context, ProductListingActivity.class);
                        intent.putExtras(ProductListingActivity.createArguments("navCategory",
                                categoryName, null));
                        context.startActivity(intent);
                        handled = true;
                    } else if (pathSegments.size() > 1) {
                        Intent intent = new Intent(context, ProductListingActivity.class);
                        intent.putExtras(ProductListingActivity.createArguments("navCategory", categoryName,
                                pathSegments.get(1)));
                        context.startActivity(intent);
                        handled = true;
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Requires a collectionId row matching the first segment. Further segments are ignored, and
     * the listing opens in collections mode with null as the third argument.
     */
    private static boolean openCollection(List<String> pathSegments, Context context) {
        boolean handled = false;
        if (pathSegments.isEmpty()) {
            Toast.makeText(context, R.string.invalid_collection, Toast.LENGTH_LONG).show();
            Logger.logInfo(TAG, "Missing Collection ID");
        } else {
            String collectionId = pathSegments.get(0);
            Cursor cursor = context.getContentResolver().query(
                    CollectionsContract.contentUri,
                    CollectionsContract.columns,
                    "collectionId = ?",
                    new String[]{collectionId},
                    null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    Toast.makeText(context, R.string.invalid_collection, Toast.LENGTH_LONG).show();
                    Logger.logInfo(TAG, "Invalid Collection ID " + collectionId);
                } else {
                    cursor.close();
                    Intent intent = new Intent(context, ProductListingActivity.class);
                    intent.putExtras(ProductListingActivity.createArguments("collections", collectionId,
                            null));
                    context.startActivity(intent);
                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * Looks up the first segment as a productId and, if a row exists, opens the editor with it as
     * the productId extra; further segments are ignored.
     */
    private static boolean openProduct(List<String> pathSegments, Context context) {
        boolean handled = false;

        if (pathSegments.isEmpty()) {
            Toast.makeText(context, R.string.invalid_product, Toast.LENGTH_LONG).show();
            Logger.logInfo(TAG, "Missing Product ID");
        } else {
            String productId = pathSegments.get(0);
            Cursor cursor = context.getContentResolver().query(
                    ProductsContract.CONTENT_URI,
                    ProductsContract.COLUMNS,
                    "productId = ?",
                    new String[]{productId},
                    null);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    Toast.makeText(context, R.string.invalid_product, Toast.LENGTH_LONG).show();
                    Logger.logInfo(TAG, "Invalid Product ID: " + productId);
                } else {
                    cursor.close();
                    Intent intent = new Intent(context, EditorActivity.class);
                    Bundle args = new Bundle();
                    args.putString("productId", productId);
                    intent.putExtras(args);
                    context.startActivity(intent);
                    handled = true;
                }
            }
        }

        return handled;
    }
}
