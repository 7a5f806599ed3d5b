/*
 * Builds a collection from server JSON or from a stored row, and saves or deletes it along with
 * its product links across two content provider tables. The JSON constructor fills fields only
 * until the first missing or mistyped key. The cursor constructor runs a second query for the
 * product ids. saveCollection writes the row, then rewrites every link for its id;
 * deleteCollection removes the links before the row.
 */
package com.privatro.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.provider.CollectionProductsContract;
import com.privatro.android.provider.CollectionsContract;
import com.privatro.android.util.Logger;

/**
 * A collection row and its ordered product ids (collection_products). Equality uses the id alone.
 */
public class Collection
{
    private static final String TAG = Collection.class.getSimpleName();

    private String id;
    private String name;
    private String description;
    private double cost;
    private int sortOrder;
    private String twitterMessage;
    private String instagramMessage;
    /**
     * Not in the JSON. saveCollection sets it, and it is stored as 1 or 0.
     */
    private boolean isPrivate;
    private boolean active;
    /**
     * Milliseconds since the epoch, parsed as UTC.
     */
    private long creationDate;
    /**
     * Order matters: it follows the JSON array, or the row order of the link query, and
     * saveCollection inserts links in this order.
     */
    private List<String> productIds = new ArrayList<String>();

    /**
     * A missing or mistyped key is logged and stops parsing there; "created_at" is ISO 8601.
     */
    public Collection(JSONObject obj)
    {
        try {
            id = obj.getString("id");
            name = obj.getString("name");
            description = obj.getString("description");
            // cost defaults to 0 and the two messages to null when absent. The other keys are
            // required and throw when missing.
            cost = obj.optDouble("cost", 0);
            sortOrder = obj.getInt("sort_order");
            twitterMessage = obj.optString("twitter_message", null);
            instagramMessage = obj.optString("instagram_message", null);
            active = obj.getBoolean("active");

            JSONArray ids = obj.getJSONArray("product_ids");
            for (int i = 0; i < ids.length(); i++) {
                productIds.add(ids.getString(i));
            }

            // Times carry no zone in the pattern, so they are read as UTC.
            // DateFormat.parse(String) stops where the pattern ends, so any text after the seconds
            // is ignored.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            creationDate = format.parse(obj.getString("created_at")).getTime();
        } catch (JSONException | ParseException e) {
            // Because one catch covers everything, fields after the failing key keep their
            // defaults: null strings, 0, false and a possibly partial product list.
            Logger.logException(TAG, e);
        }
    }

    /**
     * The cursor must be queried with CollectionsContract.columns; product ids come in row order.
     */
    public Collection(Cursor cursor, Context context)
    {
        id = cursor.getString(CollectionsContract.columnIndexes.get("collectionId"));
        description = cursor.getString(CollectionsContract.columnIndexes.get("description"));
        name = cursor.getString(CollectionsContract.columnIndexes.get("name"));
        cost = cursor.getDouble(CollectionsContract.columnIndexes.get("cost"));
        sortOrder = cursor.getInt(CollectionsContract.columnIndexes.get("sortOrder"));
        twitterMessage = cursor.getString(CollectionsContract.columnIndexes.get("twitterMessage"));
        instagramMessage = cursor.getString(CollectionsContract.columnIndexes.get("instragramMessage"));
        // Booleans are stored as integers; only 1 counts as true.
        isPrivate = cursor.getInt(CollectionsContract.columnIndexes.get("private")) == 1;
        active = cursor.getInt(CollectionsContract.columnIndexes.get("active")) == 1;
        creationDate = cursor.getLong(CollectionsContract.columnIndexes.get("creationDate"));

        // Second query, on the link table for this id. A null cursor leaves productIds empty.
        Cursor links = context.getContentResolver().query(CollectionProductsContract.contentUri,
                CollectionProductsContract.columns, "collectionId = ?", new String[] { id }, null);
        if (links != null) {
            while (links.moveToNext()) {
                productIds.add(links.getString(CollectionProductsContract.columnIndexes.get("productId")));
            }
            links.close();
        }
    }

    /**
     * Upserts the row by collectionId and replaces its product links.
     */
    public static void saveCollection(Context context, Collection collection, boolean isPrivate)
    {
        ContentResolver resolver = context.getContentResolver();
        String[] args = new String[] { collection.id };
        // This also changes the caller's object, and the value is written by toContentValues
        // below.
        collection.isPrivate = isPrivate;

        // This lookup only decides between update and insert.
        Cursor cursor = resolver.query(CollectionsContract.contentUri, CollectionsContract.columns,
                "collectionId = ?", args, null);
        // If the provider returns a null cursor, neither the row nor its links are written.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Logger.log(TAG, "Updating collection " + collection.id);
                resolver.update(CollectionsContract.contentUri, collection.toContentValues(), "collectionId = ?", args);
            } else {
                Logger.log(TAG, "Adding collection " + collection.id);
                resolver.insert(CollectionsContract.contentUri, collection.toContentValues());
            }
            cursor.close();

            // Old links are deleted, then the current ids are inserted one per row, so an id
            // dropped from productIds disappears from the table.
            resolver.delete(CollectionProductsContract.contentUri, "collectionId = ?", args);
            for (String productId : collection.productIds) {
                ContentValues cv = new ContentValues();
                cv.put("productId", productId);
                cv.put("collectionId", collection.id);
                resolver.insert(CollectionProductsContract.contentUri, cv);
            }
        }
    }

    public static void deleteCollection(Context context, Collection collection)
    {
        ContentResolver resolver = context.getContentResolver();
        String[] args = new String[] { collection.id };
        Logger.log(TAG, "Deleting collection " + collection.id);
        // Links go first, then the collection row, both matched on collectionId.
        resolver.delete(CollectionProductsContract.contentUri, "collectionId = ?", args);
        resolver.delete(CollectionsContract.contentUri, "collectionId = ?", args);
    }

    private ContentValues toContentValues()
    {
        // The keys are the same column names the cursor constructor reads, so a saved collection
        // reads back the same.
        ContentValues cv = new ContentValues();
        cv.put("collectionId", id);
        cv.put("description", description);
        cv.put("name", name);
        cv.put("cost", cost);
        cv.put("sortOrder", sortOrder);
        cv.put("twitterMessage", twitterMessage);
        cv.put("instragramMessage", instagramMessage);
        cv.put("private", isPrivate ? 1 : 0);
        cv.put("active", active ? 1 : 0);
        cv.put("creationDate", creationDate);
        return cv;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getProductIds() {
        // Returns the held list itself, so a caller's changes reach the next saveCollection.
        return productIds;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both have the same non-null id; a collection with a null id equals
        // nothing, not even itself.
        return o instanceof Collection && id != null && id.equals(((Collection) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, so equal collections hash alike.
        return id == null ? 0 : id.hashCode();
    }
}
