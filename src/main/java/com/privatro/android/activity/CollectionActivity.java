/*
 * Lists collections. onCreate starts a background load of the full list, and onLoaded installs
 * that list in the adapter and then starts a second load (UserCollectionsLoadTask).
 * onCollectionsLoaded inserts any collections from the second load that are not yet present at the
 * top of the list. Tapping a row waits 100 ms, opens the product listing for that collection and
 * records an analytics event; if that listing returns RESULT_OK this activity finishes too. Both
 * tasks are cancelled in onDestroy.
 */
package com.privatro.android.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privatro.android.R;
import com.privatro.android.adapter.CollectionAdapter;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.task.CollectionLoadCallback;
import com.privatro.android.task.UserCollectionsLoadTask;
import com.privatro.android.task.CollectionsLoadTask;
import com.privatro.android.model.Collection;

import java.util.HashMap;
import java.util.List;

/**
 * Collection type activity.
 * 
 * Loads the list of collections and shows them in a list.
 * 
 * Go to product listing when tapped.
 */
public class CollectionActivity extends BaseListActivity implements CollectionsLoadTask.Callback, CollectionLoadCallback{

    private CollectionsLoadTask listTask;
    private UserCollectionsLoadTask collectionsTask;
    private View progressView;

    @Override
    public void onLoaded(List<Collection> result) {
        // The spinner is hidden whatever the result; a null result leaves the list without an
        // adapter and skips the second load, which needs that adapter to be in place.
        progressView.setVisibility(View.GONE);
        if (result != null) {
            setListAdapter(new CollectionAdapter(this, result));
            collectionsTask = new UserCollectionsLoadTask(this);
            collectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
    
    @Override
    public void onCollectionsLoaded(List<Collection> result) {
        if (result != null) {
            // add collections that aren't listed yet to the top
            ArrayAdapter<Collection> adapter = (ArrayAdapter<Collection>)getListAdapter();
            for (int i = 0; i < result.size(); i++){
                Collection collection = result.get(i);
                if (adapter.getPosition(collection) == -1){
                    adapter.insert(collection, 0);
                }
            }
        }
    }
    
    @Override
    public Context getContext() {
        return getApplicationContext();
    }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is only used for the product listing started from a row tap; a RESULT_OK
        // from it closes this screen as well, and other results are ignored.
        if (requestCode == 0 && resultCode == RESULT_OK){
            finish();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        progressView = findViewById(R.id.progress);
        progressView.setVisibility(View.VISIBLE);
        ActionBar myActionBar = getActionBar();
        if (myActionBar != null){
            myActionBar.setDisplayHomeAsUpEnabled(true);
        }
        listTask = new CollectionsLoadTask(this, this);
        listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        setupNavigation("collections");
    }
    
    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the running task threads; the references are cleared so the
        // tasks are not held after destroy.
        super.onDestroy();
        if (collectionsTask != null){
            collectionsTask.cancel(true);
            collectionsTask = null;
        }
        if (listTask != null){
            listTask.cancel(true);
            listTask = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, final View itemView, int position,
            long id) {
        // Shows the spinner, then does the navigation 100 ms later on the main thread's looper,
        // giving the spinner a chance to draw first.
        progressView.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The tapped row's view must carry its Collection as its tag; its id feeds the
                // listing arguments and the analytics properties.
                final Collection collection = (Collection)itemView.getTag();
                Intent intent = new Intent(CollectionActivity.this, ProductListingActivity.class);
                Bundle extras = ProductListingActivity.createArguments("collections", collection.getId(), null);
                intent.putExtras(extras);
                startActivityForResult(intent, 0);
                progressView.setVisibility(View.GONE);
                
                HashMap<String, String> properties = new HashMap<String, String>();
                properties.put("name", collection.getName());        
                properties.put("id", collection.getId());
                new TrackAnalyticEventTask(CollectionActivity.this, "Collection Viewed", properties).execute();
                
            }
        }, 100);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
