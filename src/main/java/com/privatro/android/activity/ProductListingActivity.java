/*
 * Lists products in a grid for a collection or a navigation category, picked by the "key" extra
 * ("collections" or "navCategory") together with an "id" extra. onCreate starts a load task whose
 * onLoaded callback fills the node list (a title for a collection, one node per category title)
 * and asks for the first nine products. Search tasks hand over each product through
 * onProductProgress, which drops products tagged with another collection name or node title.
 * onScroll asks for nine more as the grid nears its end, and offset holds the index of the next
 * product to request. Tapping a product opens EditorActivity.
 */
package com.privatro.android.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.privatro.android.R;
import com.privatro.android.adapter.ProductAdapter;
import com.privatro.android.model.Collection;
import com.privatro.android.model.NavCategory;
import com.privatro.android.model.NavItem;
import com.privatro.android.model.Product;
import com.privatro.android.task.CollectionLoadTask;
import com.privatro.android.task.NavCategoryLoadTask;
import com.privatro.android.task.NavItemSearchTask;
import com.privatro.android.task.ProductSearchTask;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.task.SearchCallback;
import com.privatro.android.widget.AntonioFontTextView;
import com.privatro.android.widget.NavItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ProductListingActivity extends BaseActivity implements AbsListView.OnScrollListener, SearchCallback,
        CollectionLoadTask.Callback, NavCategoryLoadTask.Callback {

    /**
     * Selects which load task onCreate starts, and which source onScroll pages and
     * onProductProgress matches against.
     */
    private String key;

    /**
     * Node title to preselect, matched ignoring case; when absent or unmatched the first node is
     * chosen.
     */
    private String subCategory;

    /**
     * Index of the next product to request, and the count the adapter must reach before onScroll
     * asks for another page.
     */
    private int offset;

    /**
     * Set by onLoaded(Collection); while null, onScroll requests nothing and collection results
     * are dropped.
     */
    private Collection collection;

    /**
     * Node whose products fill the grid; onProductProgress keeps only results tagged with its
     * title.
     */
    private NavItemView selectedNode;

    private ProductAdapter productAdapter;

    private GridView productGrid;

    private View progressView;

    private LinearLayout nodeList;

    /**
     * Loads the collection for "collections"; categoryTask does the same for "navCategory".
     */
    private CollectionLoadTask collectionLoadTask;

    private NavCategoryLoadTask categoryTask;

    /**
     * Holds the running page search for a node, while collectionTask holds the one for a
     * collection; each is cancelled before being replaced.
     */
    private NavItemSearchTask productTask;

    private ProductSearchTask collectionTask;

    private static final String TAG = ProductListingActivity.class.getSimpleName();

    /**
     * Builds the extras onCreate reads; key is meant to be "collections" or "navCategory", with id
     * naming what to load.
     */
    public static Bundle createArguments(String key, String id, String subCategory) {
        Bundle args = new Bundle();
        args.putString("key", key);
        args.putString("id", id);
        args.putString("subCategory", subCategory);
        return args;
    }

    /**
     * Attaches this activity as scroll listener along with a new empty adapter; each node click
     * calls it again, so a new node starts on a fresh adapter.
     */
    private void setupProductGrid() {
        productGrid.setOnScrollListener(this);
        productAdapter = new ProductAdapter(this);
        productGrid.setAdapter(productAdapter);
        // A tap records an analytics event with the product name, stops pending searches and opens
        // EditorActivity with the product id.
        productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Product product = productAdapter.getProduct(position);
                Intent intent = new Intent(ProductListingActivity.this, EditorActivity.class);
                intent.putExtra("productId", product.getProductId());
                HashMap<String, String> dictionary = new HashMap<>();
                dictionary.put("product", product.getName());
                TrackAnalyticEventTask eventTask = new TrackAnalyticEventTask(ProductListingActivity.this,
                        "Product Selected Node Info", dictionary);
                eventTask.execute();
                // Pending searches are cancelled before leaving, so they stop feeding this grid.
                // A page cut short is asked for again, from the products shown, on return.
                if (productTask != null) {
                    if (productTask.getStatus() != AsyncTask.Status.FINISHED) {
                        // Example: offset 18 while the second page is loading and 12 products are
                        // shown becomes 12, so the next request starts at 12.
                        offset = productAdapter.getCount();
                    }
                    productTask.cancel(true);
                    productTask = null;
                }
                if (collectionTask != null) {
                    if (collectionTask.getStatus() != AsyncTask.Status.FINISHED) {
                        offset = productAdapter.getCount();
                    }
                    collectionTask.cancel(true);
                    collectionTask = null;
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Reports a one-level selection: depth 1, with the item's category title as level 0.
     */
    private void trackNodeSelection(NavItem item) {
        HashMap<String, String> dictionary = new HashMap<>();
        dictionary.put("Depth", "1");
        dictionary.put("Node Level 0", item.getCategoryTitle());
        TrackAnalyticEventTask eventTask = new TrackAnalyticEventTask(this, "Message Dictionary Node Set", dictionary);
        eventTask.execute();
    }

    /**
     * A null collection only hides the progress view. Otherwise the name, upper-cased with the US
     * locale so casing does not depend on the device language, is centered in the node list. The
     * first page, from 0 to 9, is then requested, and offset becomes 9 so the next page starts
     * there.
     */
    @Override
    public void onLoaded(Collection data) {
        if (data == null) {
            progressView.setVisibility(View.GONE);
        } else {
            collection = data;
            AntonioFontTextView collectionTitle = new AntonioFontTextView(this);
            collectionTitle.setText(collection.getName().toUpperCase(Locale.US));
            collectionTitle.setTextColor(getResources().getColor(android.R.color.white));
            collectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            nodeList.setLayoutParams(params);
            nodeList.addView(collectionTitle);
            setupNavigation("collections");
            collectionTask = new ProductSearchTask(0, 9, collection, this);
            collectionTask.execute();
            offset = 9;
        }
    }

    /**
     * Builds one node per distinct title; a repeated title is skipped, so the first item with that
     * title wins. The node matching subCategory, ignoring case, is preselected, else the first
     * node, and performClick loads its first page. With no items nothing is selected and the
     * spinner is hidden.
     */
    @Override
    public void onLoaded(NavCategory category) {
        if (category == null) {
            progressView.setVisibility(View.GONE);
        } else {
            final List<NavItem> items = category.getItems();
            List<String> titles = new ArrayList<>();
            for (final NavItem item : items) {
                if (!titles.contains(item.getTitle())) {
                    final NavItemView itemView = new NavItemView(this, item, false);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each click restarts paging from zero: the old adapter is emptied,
                            // the grid gets a new one, a search still running for the previous
                            // node is cancelled, and offset returns to 9 after the first page is
                            // asked for.
                            progressView.setVisibility(View.VISIBLE);
                            productAdapter.clear();
                            setupProductGrid();
                            // Set before the search starts, so results tagged with this node's
                            // title are kept and the old node's are dropped.
                            selectedNode = itemView;
                            itemView.select();
                            if (productTask != null) {
                                productTask.cancel(true);
                            }
                            productTask = new NavItemSearchTask(0, 9, item, ProductListingActivity.this);
                            productTask.execute();
                            offset = 9;
                            trackNodeSelection(item);
                        }
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = (int) getResources().getDimension(R.dimen.spinner_item_left_margin);
                    params.rightMargin = (int) getResources().getDimension(R.dimen.spinner_item_right_margin);
                    params.topMargin = (int) getResources().getDimension(R.dimen.spinner_item_top_margin);
                    itemView.setLayoutParams(params);
                    nodeList.addView(itemView);
                    titles.add(item.getTitle());
                    // Titles differing only in case are separate nodes; if several match
                    // subCategory, the last one wins.
                    if (subCategory != null && subCategory.equalsIgnoreCase(item.getTitle())) {
                        selectedNode = itemView;
                    }
                }
            }
            if (nodeList.getChildCount() > 0 && selectedNode == null) {
                selectedNode = (NavItemView) nodeList.getChildAt(0);
            }
            setupNavigation(category.getTitle());
            if (selectedNode != null) {
                // performClick runs the listener above, so the first load takes the same path as a
                // user tap.
                selectedNode.performClick();
            } else {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A product is added when its id matches the current collection name or node title; a null
     * product or id, or a mismatch, adds nothing. With any key other than the two, every result is
     * added.
     */
    @Override
    public void onProductProgress(Product product, String id) {
        if (product != null && id != null) {
            // Ignore results that belong to a node that is no longer shown
            switch (key) {
                case "collections":
                    if (collection == null || !collection.getName().equals(id)) {
                        return;
                    }
                    break;
                case "navCategory":
                    if (selectedNode == null || !selectedNode.getNode().getTitle().equals(id)) {
                        return;
                    }
                    break;
            }
            productAdapter.add(product);
            if (productAdapter != null) {
                productAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSearchComplete(List<Product> products) {
        // Products already arrive one at a time through onProductProgress, so completion only
        // hides the progress view and refreshes the grid.
        progressView.setVisibility(View.GONE);
        if (productAdapter != null) {
            productAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the application context rather than this activity.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_listing);
        Bundle arguments = getIntent().getExtras();
        key = arguments.getString("key");
        String id = arguments.getString("id");
        subCategory = arguments.getString("subCategory");
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        nodeList = (LinearLayout) findViewById(R.id.node_list);
        productGrid = (GridView) findViewById(R.id.product_list);
        progressView = findViewById(R.id.progress);
        // Stays visible until a load callback gets nothing, a category has no nodes, or a search
        // completes.
        progressView.setVisibility(View.VISIBLE);
        // The adapter exists before any task starts, so early results have somewhere to go.
        setupProductGrid();
        // Without both key and id, or with another key, no task starts and the progress view stays
        // visible.
        if (key != null && id != null) {
            switch (key) {
                case "collections":
                    collectionLoadTask = new CollectionLoadTask(this, id, this);
                    collectionLoadTask.execute();
                    break;
                case "navCategory":
                    categoryTask = new NavCategoryLoadTask(this, id, this);
                    categoryTask.execute();
                    break;
            }
        }
    }

    /**
     * Asks again for a page that a product tap cut short, as the grid may not scroll.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume nothing is loaded yet, so the null collection or node makes onScroll
        // return before offset moves.
        onScroll(productGrid, productGrid.getFirstVisiblePosition(), productGrid.getChildCount(), productAdapter.getCount());
    }

    /**
     * Cancels each task still held, then empties the adapter and detaches it from the grid.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (productTask != null) {
            productTask.cancel(true);
            productTask = null;
        }
        if (collectionTask != null) {
            collectionTask.cancel(true);
            collectionTask = null;
        }
        if (categoryTask != null) {
            categoryTask.cancel(true);
            categoryTask = null;
        }
        if (collectionLoadTask != null) {
            collectionLoadTask.cancel(true);
            collectionLoadTask = null;
        }
        productAdapter.clear();
        productGrid.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // When nothing lies beneath this activity in its task, MainActivity is started
                // first, so up leads to the main screen instead of closing the task.
                if (isTaskRoot()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Not used
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the grid nears its end
        if (productAdapter != null && productAdapter.getCount() >= offset) {
            // Example: count 9, offset 9, first visible 3, four visible: 3 + 4 + 3 = 10 >= 9, so
            // products from 9 to 18 are asked for and offset becomes 18.
            if (firstVisibleItem + visibleItemCount + 3 >= totalItemCount) {
                switch (key) {
                    case "collections":
                        if (collection == null) {
                            return;
                        } else {
                            if (collectionTask != null) {
                                collectionTask.cancel(true);
                            }
                            collectionTask = new ProductSearchTask(offset, offset + 9, collection, this);
                            collectionTask.execute();
                        }
                        break;
                    case "navCategory":
                        if (selectedNode == null) {
                            return;
                        } else {
                            if (productTask != null) {
                                productTask.cancel(true);
                            }
                            NavItem item = selectedNode.getNode();
                            productTask = new NavItemSearchTask(offset, offset + 9, item, this);
                            productTask.execute();
                        }
                        break;
                }
                // Reached only after a task was started; the early returns leave offset unchanged.
                offset += 9;
            }
        }
    }

}
