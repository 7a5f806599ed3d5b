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
import com.privatro.android.model.SavedDesign;

import java.util.List;

/**
 * Shows the caller's list itself, with no copy, so later changes to it appear after
 * notifyDataSetChanged().
 */
public class ItemAdapter extends BaseAdapter{

    public static final String logTag = ItemAdapter.class.getSimpleName();

    private Context context;
    private List<SavedDesign> items;

    /**
     * Adapter to display thumbnail images for the list of items passed.
     * 
     * Each cell is a simple ImageView with padding and a border background,
     * tagged with the URL of its image so it is only loaded again when the
     * URL changes.
     * 
     * @param context to build views and access the display metrics.
     * @param items to display as thumbnails.
     */
    public ItemAdapter(Context context, List<SavedDesign> items){
        super();
        this.context = context;
        this.items = items;
    }

    public SavedDesign getEntry(int index){
        return items.get(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return getEntry(index);
    }

    @Override
    public long getItemId(int index) {
        // The position is the ID, so IDs change when items move.
        return index;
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
            // Same sizing as the product grid. 720 px at density 2 gives 240 - 20 = 220 px wide
            // and 315 px tall, with 16 px side and top padding and 55 px below.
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
        String imageUrl = getEntry(index).getPreviewUrl();
        // Only load the image when the view doesn't already hold this URL.
        String test = (String)image.getTag(R.id.stored_image_url);
        if (test == null || !test.equals(imageUrl)){
                ImageManager.loadImage(imageUrl, image);
        }        
        return image;
    } 
    
}
