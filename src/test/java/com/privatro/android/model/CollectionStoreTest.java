/*
 * Checks Collection and Product persistence through the app's content provider contracts under
 * Robolectric. Saving a collection whose id is already stored replaces its row and product links
 * rather than adding new ones. Deleting one collection leaves the others and their links
 * untouched. A product saved twice reads back equal to its second version. The collection helper
 * builds each collection from JSON with its sort order taken from the numeric id, and read
 * rebuilds every stored row from a cursor.
 */
package com.privatro.android.model;

import android.content.Context;
import android.database.Cursor;

import com.privatro.android.provider.CollectionProductsContract;
import com.privatro.android.provider.CollectionsContract;
import com.privatro.android.provider.ProductsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Collections and products saved to, read from and deleted from the local database through the Provider. */
@RunWith(RobolectricTestRunner.class)
public class CollectionStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void saveUpsertsTheRowAndRewritesItsProducts() throws Exception {
        // Ids 7 and 8 are stored, then 7 is saved again with a new name, new products and the flag
        // set to true.
        Collection.saveCollection(context, collection("7", "Best Sellers", "101", "104", "113"), false);
        Collection.saveCollection(context, collection("8", "Photo Cards", "102"), false);
        Collection.saveCollection(context, collection("7", "Top Picks", "119", "101"), true);

        List<Collection> stored = read("sortOrder ASC");
        // Still two rows, because the second save of 7 replaced it. It comes first because its
        // sort order 7 is below 8.
        assertEquals(2, stored.size());
        Collection first = stored.get(0);
        assertEquals("Top Picks", first.getName());
        assertEquals("Our most loved cards", first.getDescription());
        // The link rows were rewritten, not merged: only 119 and 101 remain, in the order given.
        assertEquals(Arrays.asList("119", "101"), first.getProductIds());
        assertTrue(first.isActive());
        assertEquals(Arrays.asList("102"), stored.get(1).getProductIds());

        Cursor row = context.getContentResolver().query(CollectionsContract.contentUri, CollectionsContract.columns,
                "collectionId = ?", new String[] {"7"}, null);
        row.moveToFirst();
        // The true flag from the last save is stored as 1 in the private column.
        assertEquals(1, row.getInt(CollectionsContract.columnIndexes.get("private")));
        // 2024-01-15T10:00:00Z
        assertEquals(1705312800000L, row.getLong(CollectionsContract.columnIndexes.get("creationDate")));
        row.close();
    }

    @Test
    public void deleteRemovesTheRowAndItsProductsOnly() throws Exception {
        Collection gone = collection("7", "Best Sellers", "101", "104");
        Collection.saveCollection(context, gone, false);
        Collection.saveCollection(context, collection("8", "Photo Cards", "102"), false);
        // Deleting 7 leaves collection 8 and its single link row; 7's two links are gone.
        Collection.deleteCollection(context, gone);

        List<Collection> stored = read(null);
        assertEquals(1, stored.size());
        assertEquals("8", stored.get(0).getId());
        Cursor links = context.getContentResolver().query(CollectionProductsContract.contentUri,
                CollectionProductsContract.columns, null, null, null);
        assertEquals(1, links.getCount());
        links.close();
    }

    @Test
    public void aProductSavedAgainReadsBackAsItsNewJson() throws Exception {
        // The variation lacks its theme and occasion ids.
        JSONObject json = new JSONObject().put("id", "101").put("template_id", "201").put("name", "Balloons")
                .put("created_at_epoch", 1705312800000L).put("product_type_ids", new JSONArray(Arrays.asList("1", "2")))
                .put("variations", new JSONArray().put(new JSONObject().put("audience_id", "3").put("color_scheme_id", "4")));
        // The template that the product's template_id points to is saved before the product.
        Template.save(context, new Template(new JSONObject().put("color_schemes", new JSONArray()), "201"));
        Product.save(context, new Product(json));
        // put changes json in place and returns it, so parsed is the same product id with types 2
        // and 3, saved over the first version.
        Product parsed = new Product(json.put("product_type_ids", new JSONArray(Arrays.asList("2", "3"))));
        Product.save(context, parsed);

        Cursor row = context.getContentResolver().query(ProductsContract.CONTENT_URI, ProductsContract.COLUMNS,
                "productId = ?", new String[] {"101"}, null);
        row.moveToFirst();
        Product stored = new Product(row, context, true);
        row.close();
        // Matching type ids, variations, equality and hash code show that the second save fully
        // replaced the first.
        assertEquals(Arrays.asList("2", "3"), stored.getProductTypeIds());
        assertEquals(parsed.getVariations(), stored.getVariations());
        assertEquals(parsed, stored);
        assertEquals(parsed.hashCode(), stored.hashCode());
    }

    private static Collection collection(String id, String name, String... productIds) throws Exception {
        // Every collection shares the description, zero cost, active flag and creation time;
        // sort_order is the id parsed as a number.
        return new Collection(new JSONObject().put("id", id).put("name", name).put("description", "Our most loved cards")
                .put("cost", 0).put("sort_order", Integer.parseInt(id)).put("active", true)
                .put("created_at", "2024-01-15T10:00:00Z").put("product_ids", new JSONArray(Arrays.asList(productIds))));
    }

    private List<Collection> read(String order) {
        List<Collection> collections = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CollectionsContract.contentUri, CollectionsContract.columns,
                null, null, order);
        while (cursor.moveToNext()) {
            // Each row becomes a Collection, whose product ids come back with it, as the first
            // test checks.
            collections.add(new Collection(cursor, context));
        }
        cursor.close();
        return collections;
    }
}
