/*
 * Renders each collection as a row with its upper-cased name, its description and a preview image.
 * The image comes from the first product in the collection that has a template. That product is
 * remembered per row position in productCache, so a later bind skips the content provider query
 * while the cached product still belongs to that row's collection. The preview url is chosen from
 * the template's colour schemes, and ImageManager's bitmap is shown when it has one.
 */
package com.privatro.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.f.b.u;
import com.privatro.android.R;
import com.privatro.android.model.Collection;
import com.privatro.android.model.ColorScheme;
import com.privatro.android.model.Product;
import com.privatro.android.model.Template;
import com.privatro.android.provider.ProductsContract;
import com.privatro.android.util.ImageManager;

import java.util.List;
import java.util.Locale;

public class CollectionAdapter extends ArrayAdapter<Collection> {
    private static final String TAG = CollectionAdapter.class.getSimpleName();
    private final LayoutInflater inflater;
    /**
     * Keyed by list position, not by collection; entries are checked against the collection's
     * product ids before reuse and may hold null.
     */
    private SparseArray<Product> productCache = new SparseArray<Product>();

    public CollectionAdapter(Context context, List<Collection> collections) {
        super(context, R.layout.product_item, R.id.text_product_name, collections);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = (convertView == null) ? inflater.inflate(R.layout.collection_item, parent, false) : convertView;
        final Collection currentCollection = getItem(position);

        // Locale.US keeps upper-casing independent of the device locale.
        String title = currentCollection.getName().toUpperCase(Locale.US);
        TextView titleView = (TextView) view.findViewById(R.id.collection_title);
        titleView.setText(title);

        String description = currentCollection.getDescription();
        TextView descriptionView = (TextView) view.findViewById(R.id.collection_description);
        descriptionView.setText(description);

        ImageView img = (ImageView) view.findViewById(R.id.collection_image);
        // A null load only cancels the recycled row's pending load and shows the white placeholder.
        u.a(getContext()).a((String) null).a(new ColorDrawable(Color.WHITE)).a(img);
        Product cachedProduct = productCache.get(position);
        Product product = null;
        // A cached product is reused only if its id is still in this collection, because the
        // position may now show a different collection.
        if (cachedProduct != null && currentCollection.getProductIds().indexOf(cachedProduct.getProductId()) >= 0) {
            product = cachedProduct;
        } else {
            // find the first product of the collection that has a template
            for (String productId : currentCollection.getProductIds()) {
                // Queries each product id in order for a row with a non-null templateId and stops
                // at the first match; a null cursor just moves on to the next id.
                Cursor c = getContext().getContentResolver().query(ProductsContract.CONTENT_URI,
                        ProductsContract.COLUMNS,
                        "productId = ? AND NOT templateId IS NULL",
                        new String[]{productId}, null
                );

                if (c != null) {
                    while (product == null && c.moveToNext()) {
                        product = new Product(c, getContext(), false);
                    }
                    c.close();

                    if (product != null) break;
                }
            }
        }

        if (product != null) {
            String url = "";
            Template template = product.getTemplate();
            // With no template nothing more is loaded, so the row keeps the white placeholder.
            if (template != null) {
                List<ColorScheme> colorSchemes = template.getColorSchemes();
                // The first scheme's url is taken unless a default scheme appears, which wins and
                // ends the loop: for [A, B default, C] the url is B's, and for [A, B, C] it is
                // A's.
                for (int i = 0; i < colorSchemes.size(); i++) {
                    ColorScheme scheme = colorSchemes.get(i);
                    if (i == 0 || scheme.isDefault()) {
                        url = scheme.getPreviewUrl();
                    }

                    if (scheme.isDefault()) {
                        break;
                    }
                }

                Bitmap bitmap = ImageManager.getBitmap(url, getContext());
                if (null != bitmap) {
                    img.setImageBitmap(bitmap);
                } else {
                    // Without a cached bitmap, the same call chain used for the placeholder is
                    // given the url.
                    u.a(getContext()).a(url).a(new ColorDrawable(Color.WHITE)).a(img);
                }
            }
        }

        view.setTag(currentCollection);
        // A null product is stored too, and on the next bind it falls through to the query again.
        productCache.put(position, product);

        return view;
    }

}
