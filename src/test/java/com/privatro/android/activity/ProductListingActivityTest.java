/*
 * Drives the product listing screen under Robolectric. setUp opens the screen from the home grid's
 * birthday tile and keeps its controller, activity, product grid and category row in fields that
 * each test reads. The tests check that tapping a category refills the grid and that tapping a
 * product starts the editor with that product's id. They also check that scrolling to the last
 * loaded item pulls in a second page, and that a page cut short by leaving the screen is fetched
 * again after the screen restarts.
 */
package com.privatro.android.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.privatro.android.Device;
import com.privatro.android.R;
import com.privatro.android.adapter.ProductAdapter;
import com.privatro.android.widget.NavItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductListingActivityTest {

    /**
     * Kept so tests can drive the lifecycle by hand, as in pause().stop().restart().resume().
     */
    private ActivityController<ProductListingActivity> screen;
    private ProductListingActivity listing;
    private GridView grid;
    /**
     * The category buttons; the first child is selected when the screen opens.
     */
    private ViewGroup nodes;

    /** Launches the home grid, lets the catalogue sync finish and taps the birthday button. */
    @Before
    public void setUp() throws Exception {
        MainActivity main = Device.launchSynced().get();
        final GridLayout home = (GridLayout) main.findViewById(R.id.main_grid);
        // The birthday tile exists only once the synced home grid has built it, so the click waits
        // for it first.
        Device.waitFor(() -> home.findViewWithTag("birthday") != null);
        ((ViewGroup) home.findViewWithTag("birthday")).getChildAt(0).performClick();
        // Under Robolectric the click only records the intent, so that intent is replayed into a
        // new controller to give the listing the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(ProductListingActivity.class, intent).setup();
        listing = screen.get();
        grid = (GridView) listing.findViewById(R.id.product_list);
        nodes = (ViewGroup) listing.findViewById(R.id.node_list);
    }

    /**
     * Reads ids through the adapter rather than the grid's children, so products not yet laid out
     * still count.
     */
    private List<String> productIds() {
        ProductAdapter adapter = (ProductAdapter) grid.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getProduct(i).getProductId());
        }
        return ids;
    }

    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    @Test
    public void navItemListsItsProductsAndATapOpensTheEditor() throws Exception {
        Device.waitFor(() -> grid.getAdapter().getCount() > 0);
        assertEquals(2, nodes.getChildCount());
        assertEquals("Funny", ((TextView) nodes.getChildAt(0)).getText().toString());
        assertTrue(nodes.getChildAt(0).isSelected());

        NavItemView sweet = (NavItemView) nodes.getChildAt(1);
        assertEquals("Sweet", sweet.getText().toString());
        sweet.performClick();
        // The expected ids skip 102 and 104, so the grid must hold only the second category's
        // products and none of the first's.
        Device.waitFor(() -> productIds().equals(Arrays.asList("101", "103", "105")));
        assertTrue(sweet.isSelected());

        // Three laid-out children make getChildAt(1) exist; position 1 maps to product 103 in the
        // list above.
        Device.waitFor(() -> grid.getChildCount() == 3);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent intent = shadowOf(listing).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("103", intent.getStringExtra("productId"));
    }

    @Test
    public void scrollingLoadsTheNextPageOfNine() throws Exception {
        // "Funny" has 12 card templates: the first page holds 9
        Device.waitFor(() -> grid.getAdapter().getCount() >= 9 && grid.getChildCount() > 0);
        // Jumping to the last loaded position is how the test scrolls to the end, which asks for
        // the next page.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        Device.waitFor(() -> grid.getAdapter().getCount() == 12);
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106", "107", "108", "109", "110", "111", "112"),
                productIds());
    }

    @Test
    public void aPageCutShortByATapOnAProductLoadsOnReturn() throws Exception {
        // Starts with both pages of the first category loaded (9 + 3 = 12), so the final wait for
        // 12 can only pass through a reload.
        Device.waitFor(() -> grid.getAdapter().getCount() == 12);
        // Funny again: its first page loads, its second is held back and cut short by the tap
        CountDownLatch firstPage = Device.holdTasks();
        // Holding tasks on each side of the click separates the two fetches: releasing the first
        // latch lets page one finish alone while page two stays pending.
        nodes.getChildAt(0).performClick();
        CountDownLatch nextPage = Device.holdTasks();
        firstPage.countDown();
        Device.waitFor(() -> grid.getAdapter().getCount() == 9 && grid.getChildCount() > 0);
        // Tapping a product leaves the screen while page two is still held.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        nextPage.countDown();
        // The held page is let go while the screen is away; after it comes back through restart,
        // the listing must still reach all 12 items.
        screen.pause().stop().restart().resume();
        Device.waitFor(() -> grid.getAdapter().getCount() == 12);
    }
}
