/*
 * Tests the collections screen reached from the home grid's collections tile after a synced
 * launch. It covers the list with previews, a recycled row, opening one collection's products, and
 * the action-bar spinner that moves between collections and tag listings. openCollections replays
 * the start intent into a CollectionActivity, and loadedList waits until the adapter and the
 * laid-out rows both reach the expected count.
 */
package com.privatro.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.privatro.android.Device;
import com.privatro.android.R;
import com.privatro.android.adapter.CollectionAdapter;
import com.privatro.android.adapter.ProductAdapter;
import com.privatro.android.model.Collection;
import com.privatro.android.net.ApiHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

    private MainActivity main;

    /** Launches the home grid and lets the catalogue sync finish. */
    @Before
    public void setUp() throws Exception {
        main = Device.launchSynced().get();
        final GridLayout grid = (GridLayout) main.findViewById(R.id.main_grid);
        // openCollections needs the child tagged collections, so setUp waits until findViewWithTag
        // finds it rather than assuming the synced launch already built it.
        Device.waitFor(() -> grid.findViewWithTag("collections") != null);
    }

    private CollectionActivity openCollections() throws Exception {
        GridLayout grid = (GridLayout) main.findViewById(R.id.main_grid);
        ((ViewGroup) grid.findViewWithTag("collections")).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
    }

    private ListView loadedList(Activity activity, int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Both counts must match: the adapter can hold the rows before the ListView has laid them
        // out, and the callers' getChildAt needs laid-out rows.
        Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && list.getChildCount() == count);
        return list;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.collection_title)).getText().toString();
    }

    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    @Test
    public void listsCollectionsWithPreviewsAndOpensOneWithItsProducts() throws Exception {
        // Signing in first stores a session, which adds the user's own collection on top: three
        // rows here, against two in the signed-out spinner test.
        Device.signIn(ApiHelper.sessionsUrl(), "jane@example.com", "secret1");
        CollectionActivity activity = openCollections();
        final ListView list = loadedList(activity, 3);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(title(list.getChildAt(i)));
        }
        // the user's own collection goes on top of the server's, which keep their sort order
        assertEquals(Arrays.asList("JANE'S PICKS", "BEST SELLERS", "PHOTO CARDS"), titles);
        assertEquals("Our most loved cards",
                ((TextView) list.getChildAt(1).findViewById(R.id.collection_description)).getText().toString());
        // Previews load in the background; the wait ends only when the ImageView of every one of
        // the three rows holds a BitmapDrawable.
        Device.waitFor(() -> {
            for (int i = 0; i < 3; i++) {
                if (!(((ImageView) list.getChildAt(i).findViewById(R.id.collection_image)).getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return true;
        });

        // A recycled row drops the image of the collection it showed before.
        Collection empty = new Collection(new JSONObject("{\"id\": \"9\", \"name\": \"Empty\", \"description\": \"\", \"sort_order\": 9,"
                + " \"active\": true, \"product_ids\": [], \"created_at\": \"2020-01-01T00:00:00\"}"));
        // Passing row 2 as convertView reuses it for a collection with no product ids, and that
        // must clear the preview the row showed before.
        View recycled = new CollectionAdapter(activity, Arrays.asList(empty)).getView(0, list.getChildAt(2), list);
        assertFalse(((ImageView) recycled.findViewById(R.id.collection_image)).getDrawable() instanceof BitmapDrawable);

        list.performItemClick(list.getChildAt(1), 1, 0);
        // idleFor also moves the looper clock on by 100 ms, so anything the item click posts with
        // a delay up to that long runs before the start intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ProductListingActivity listing = Robolectric.buildActivity(ProductListingActivity.class, intent).setup().get();
        final GridView grid = (GridView) listing.findViewById(R.id.product_list);
        // Row 1 is the second collection; its listing must fill with five products, and their ids
        // are then checked in order.
        Device.waitFor(() -> grid.getAdapter().getCount() == 5);
        ProductAdapter products = (ProductAdapter) grid.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ids.add(products.getProduct(i).getProductId());
        }
        assertEquals(Arrays.asList("101", "104", "113", "117", "119"), ids);
        ViewGroup nodes = (ViewGroup) listing.findViewById(R.id.node_list);
        // The first node in node_list carries the opened collection's title.
        assertEquals("BEST SELLERS", ((TextView) nodes.getChildAt(0)).getText().toString());
    }

    @Test
    public void tagSpinnerSwitchesBetweenCollectionsAndCategories() throws Exception {
        CollectionActivity activity = openCollections();
        // Signed out, only the server's two collections appear.
        loadedList(activity, 2);
        Spinner spinner = (Spinner) activity.getActionBar().getCustomView();
        // showing the screen's own tag starts nothing
        assertEquals("collections", spinner.getSelectedItem());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Position 0 is the tag birthday. Choosing it starts a listing with that id, sets
        // RESULT_OK and finishes this screen.
        spinner.setSelection(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("birthday", intent.getStringExtra("id"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        ProductListingActivity listing = Robolectric.buildActivity(ProductListingActivity.class, intent).setup().get();
        final GridView grid = (GridView) listing.findViewById(R.id.product_list);
        Device.waitFor(() -> grid.getAdapter().getCount() > 0);
        spinner = (Spinner) listing.getActionBar().getCustomView();
        assertEquals("birthday", spinner.getSelectedItem());
        // Position 3 is the collections entry, so from a tag listing the spinner leads back to
        // CollectionActivity and finishes the listing.
        spinner.setSelection(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        intent = shadowOf(listing).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(listing.isFinishing());
    }
}
