package com.privatro.android.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.privatro.android.R;
import com.privatro.android.util.ImageManager;
import com.privatro.android.model.ColorScheme;
import com.privatro.android.model.Product;
import com.privatro.android.model.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own product list. clear() and add() change it without notifying the view, so callers
 * call notifyDataSetChanged() afterwards.
 */
public class ProductAdapter extends BaseAdapter{

    private static final String logTag = ProductAdapter.class.getSimpleName();

    private Context context;
    private List<Product> products;

    /**
     * Adapter to display thumbnail images for a list of products.
     * 
     * Each cell is a simple ImageView with padding and a border background,
     * tagged with the URL of its image so it is only loaded again when the
     * URL changes.
     * 
     * @param context to build views and access the display metrics.
     */
    public ProductAdapter(Context context){
        super();
        this.context = context;
        this.products = new ArrayList<Product>();
    }

    public Product getProduct(int index){
        return products.get(index);
    }

    public void clear(){
        products.clear();
    }

    public void add(Product myProduct){
        products.add(myProduct);
    }    

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int index) {
        return getProduct(index);
    }

    @Override
    public long getItemId(int index) {
        // items have no ID so we just return 0
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        ImageView image = null;
        if (view != null){
            // A recycled view must be an ImageView built by this adapter, or the cast fails.
            image = (ImageView)view; 
        }
        else{
            // Three columns: a cell is a third of the screen width less 10dp,
            // and its height keeps a fixed aspect ratio.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float density = metrics.density;
            // Example: 1080 px wide at density 3 gives 1080 / 3 - 30 = 330 px wide and 473 px
            // tall.
            int width = (int)(metrics.widthPixels / 3.0 - density * 10.0f); // 10 dp padding            
            int height = (int)(width * 1.435483870967742);
            // create a new image view
            image = new ImageView(context);
            image.setLayoutParams(new AbsListView.LayoutParams(width, height));
            // Calculate padding from width
            // add padding space around cells so we can show a border
            int spacing = (int)(width / 40.0 * 3.0);
            image.setPadding(spacing, spacing, spacing, (int)(width / 40.0 * 10.0));
            // set a background resource (a drawable)
            // that is our border.
            image.setBackgroundResource(R.drawable.border_box);
        }
        // Use the preview of the default color scheme, or the first one if none is default.
        Product myProduct = getProduct(index);
        String imageUrl = "";
        Template myTemplate = myProduct.getTemplate();
        if (myTemplate != null){
            List<ColorScheme> mySchemes = myTemplate.getColorSchemes();
            // The first scheme is the fallback. The first default scheme replaces it and ends the
            // loop. With no template or no schemes, the URL stays empty and is still passed to
            // loadImage.
            for(int i = 0; i < mySchemes.size(); i++){
                ColorScheme myScheme = mySchemes.get(i);
                if (i == 0|| myScheme.isDefault()){
                    imageUrl = myScheme.getPreviewUrl();
                }
                if (myScheme.isDefault()){
                    break;
                }
            }
        }
        // Only load the image when the view doesn't already hold this URL.
        String test = (String)image.getTag(R.id.stored_image_url);
        // A view recycled from another row reloads only if its stored URL differs.
        if (test == null || !test.equals(imageUrl)){
            ImageManager.loadImage(imageUrl, image);
        }
        return image;
    } 
}
