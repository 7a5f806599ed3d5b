/*
 * Builds the home screen: a grid of category buttons whose images come from background loader
 * tasks, plus a navigation panel that slides in from the left. loadLauncherButtons picks an
 * image-URL set by screen width, clears the grid and runs a loader on the single-thread executor.
 * onLoadStart begins the nav category load, and onImageReady receives each loaded image, sizes it,
 * wires its click and adds it to the grid. A local "imagesReceived" broadcast, heard between
 * onResume and onPause, rebuilds the grid. navOpen is shared by the swipe handlers, the toggle
 * button and toggleNavigation.
 */
package com.privatro.android.activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.privatro.android.R;
import com.privatro.android.address.MainNavigationFragment;
import com.privatro.android.task.TrackAnalyticEventTask;
import com.privatro.android.task.ImageLoadListener;
import com.privatro.android.task.LauncherButtonLoadTask;
import com.privatro.android.task.NavCategoryImageLoadTask;
import com.privatro.android.util.DeepLinkHandler;
import com.privatro.android.util.IntercomHelper;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main activity that is a launcher button layout.
 */
public class MainActivity extends GestureActivity implements ImageLoadListener{
    
    private static final String logTag = MainActivity.class.getSimpleName();
    
    private GridLayout buttonGrid;
    /**
     * True while the panel is slid in; only toggleNavigation flips it, and it does so as the slide
     * starts rather than when it ends.
     */
    private boolean navOpen = false;
    private LauncherButtonLoadTask imageTask;
    private NavCategoryImageLoadTask navCategoryTask;
    private IntentFilter imagesFilter = new IntentFilter("imagesReceived");
    /**
     * One worker thread, so loader tasks run one at a time in the order submitted; it is shut down
     * in onDestroy, after which no task can be submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private BroadcastReceiver imagesReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent data) {
            // Each broadcast rebuilds the whole grid from scratch.
            loadLauncherButtons();
        }
    };
    
    /**
     * TranslateAnimation only moves where a view is drawn, not its layout position. At the end,
     * this listener clears the animation and sets the view's left margin to where the slide
     * finished, so the view stays there and its touch area matches. The view's layout params must
     * be FrameLayout.LayoutParams.
     */
    private Animation.AnimationListener createSlideListener(final View view, final int leftMargin){
        return new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.leftMargin = leftMargin;
                view.setLayoutParams(params);
            }
        };
    }

    /**
     * Cancels and forgets both loader tasks; each load method calls it before starting its own
     * task, so starting either task cancels whichever of the two is still referenced.
     */
    private void cancelTasks() {
        if (imageTask != null){
            imageTask.cancel(true);
            imageTask = null;
        }
        if (navCategoryTask != null){
            navCategoryTask.cancel(true);
            navCategoryTask = null;
        }
    }
    
    private void loadLauncherButtons(){
        // pick the image set that fits the screen width
        int screenWidth = getScreenWidth();
        Boolean tabletMax = false;
        Boolean phoneMax = false;
        if (screenWidth <= Math.round(282.0f)){
            phoneMax = true;
        }
        else if (screenWidth > Math.round(564.0f)){
            tabletMax = true;
        }
        String buttonImageUrl = null;
        String assetCategoryImageUrl = null;
        String buttonImageUrlHighlight = null;
        String assetCategoryImageUrlHighlight = null;
        if (phoneMax == true){
            buttonImageUrl = getString(R.string.launcher_button_format_string);
            buttonImageUrlHighlight = getString(R.string.launcher_button_format_string_highlight);
            assetCategoryImageUrl = getString(R.string.launcher_button_assets_format_string);
            assetCategoryImageUrlHighlight = getString(R.string.launcher_button_assets_format_string_highlight);
        }
        else if (tabletMax == true){
            buttonImageUrl = getString(R.string.launcher_button_format_string_ipad);
            buttonImageUrlHighlight = getString(R.string.launcher_button_format_string_highlight_ipad);
            assetCategoryImageUrl = getString(R.string.launcher_button_assets_format_string_ipad);
            assetCategoryImageUrlHighlight = getString(R.string.launcher_button_assets_format_string_highlight_ipad);
        }
        else{
            buttonImageUrl = getString(R.string.launcher_button_format_string2x);
            buttonImageUrlHighlight = getString(R.string.launcher_button_format_string_highlight2x);
            assetCategoryImageUrl = getString(R.string.launcher_button_assets_format_string2x);
            assetCategoryImageUrlHighlight = getString(R.string.launcher_button_assets_format_string_highlight2x);
        }
        cancelTasks();
        // Old buttons are removed before the new task starts because onImageReady only ever
        // appends.
        buttonGrid.removeAllViews();
        imageTask = new LauncherButtonLoadTask(this, this, buttonImageUrl, assetCategoryImageUrl, buttonImageUrlHighlight, assetCategoryImageUrlHighlight);
        imageTask.executeOnExecutor(executor, new Void[0]); 
    }

    /**
     * Chooses URLs by the same width rules as loadLauncherButtons, but leaves the grid's current
     * buttons in place.
     */
    private void loadNavCategoryButtons(){
        // pick the image set that fits the screen width
        int screenWidth = getScreenWidth();
        Boolean tabletMax = false;
        Boolean phoneMax = false;
        if (screenWidth <= Math.round(282.0f)){
            phoneMax = true;
        }
        else if (screenWidth > Math.round(564.0f)){
            tabletMax = true;
        }
        String buttonImageUrl = null;
        String assetCategoryImageUrl = null;
        String buttonImageUrlHighlight = null;
        String assetCategoryImageUrlHighlight = null;
        if (phoneMax == true){
            buttonImageUrl = getString(R.string.launcher_button_format_string);
            buttonImageUrlHighlight = getString(R.string.launcher_button_format_string_highlight);
            assetCategoryImageUrl = getString(R.string.launcher_button_assets_format_string);
            assetCategoryImageUrlHighlight = getString(R.string.launcher_button_assets_format_string_highlight);
        }
        else if (tabletMax == true){
            buttonImageUrl = getString(R.string.launcher_button_format_string_ipad);
            buttonImageUrlHighlight = getString(R.string.launcher_button_format_string_highlight_ipad);
            assetCategoryImageUrl = getString(R.string.launcher_button_assets_format_string_ipad);
            assetCategoryImageUrlHighlight = getString(R.string.launcher_button_assets_format_string_highlight_ipad);
        }
        else{
            buttonImageUrl = getString(R.string.launcher_button_format_string2x);
            buttonImageUrlHighlight = getString(R.string.launcher_button_format_string_highlight2x);
            assetCategoryImageUrl = getString(R.string.launcher_button_assets_format_string2x);
            assetCategoryImageUrlHighlight = getString(R.string.launcher_button_assets_format_string_highlight2x);
        }
        cancelTasks();
        navCategoryTask = new NavCategoryImageLoadTask(this, this, buttonImageUrl, assetCategoryImageUrl, buttonImageUrlHighlight, assetCategoryImageUrlHighlight);
        navCategoryTask.executeOnExecutor(executor, new Void[0]);
    }

    @SuppressWarnings("deprecation")
    private int getScreenWidth(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Toggles the nav showing.
     */
    private void toggleNavigation(){
        // Needs the action bar and the custom view set in onCreate; without them the lookups below
        // end in a null pointer exception.
        final float scale = getResources().getDisplayMetrics().density;
        ActionBar myActionBar = getActionBar();
        ScrollView listScroll = (ScrollView)findViewById(R.id.launcher_list);
        FrameLayout navFrame = (FrameLayout)findViewById(R.id.main_navigation);
        LinearLayout actionBarView = (LinearLayout)myActionBar.getCustomView().findViewById(R.id.moveable_action_bar);
        Animation animationAction = null;
        Animation animationNav = null;
        Animation animationList = null;
        // The slide distance is 150 dp in pixels less one: at density 2.0 that is 300 - 1 = 299
        // px.
        int amount = (int)(150.0f * scale) - 1;
        // Closing moves all three views left by amount, leaving the action bar and list at margin
        // 0 and the nav frame at -amount; opening moves them right, leaving the nav frame at 0 and
        // the other two at amount.
        if (navOpen){
            animationAction = new TranslateAnimation(0, amount * -1, 0, 0);
            animationNav = new TranslateAnimation(0, amount * -1, 0, 0);
            animationList = new TranslateAnimation(0, amount * -1, 0, 0);
            animationAction.setAnimationListener(createSlideListener(actionBarView, 0));
            animationNav.setAnimationListener(createSlideListener(navFrame, amount * -1));
            animationList.setAnimationListener(createSlideListener(listScroll, 0));
        }
        else{
            animationAction = new TranslateAnimation(0, amount, 0, 0);
            animationNav = new TranslateAnimation(0, amount, 0, 0);
            animationList = new TranslateAnimation(0, amount, 0, 0);
            animationAction.setAnimationListener(createSlideListener(actionBarView, amount));
            animationNav.setAnimationListener(createSlideListener(navFrame, 0));
            animationList.setAnimationListener(createSlideListener(listScroll, amount));
        }
        // Each slide takes 100 ms, and the three start together so they move as one.
        animationAction.setDuration(100);
        animationNav.setDuration(100);
        animationList.setDuration(100);
        actionBarView.startAnimation(animationAction);
        navFrame.startAnimation(animationNav);
        listScroll.startAnimation(animationList);
        // Flipped as the slide starts, so a call during the 100 ms slide goes the other way from
        // the new state.
        navOpen = !navOpen;
    }
    
    @Override
    public void onLoadStart() {
        // Every load-start notification starts a nav category load, queued on the same
        // single-thread executor.
        loadNavCategoryButtons();
    }
    
    @Override
    public void onImageReady(ImageView imageView) {
        // A null image is ignored. Otherwise the image's tag must be set, because its string is
        // the category name used for the click and for the wrapper's tag.
        if (imageView != null){
            final String categoryName = imageView.getTag().toString();
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;
            double scale = 1.66;
            LinearLayout.LayoutParams params = null;
            // expect all of these to have the same width and height so just work off of 
            // the screen and number of columns;
            int padding = (int)(2.5 * density);
            double width = metrics.widthPixels / 3.0;
            width = width - (padding * 2);
            int height = (int)(width * scale);
            params = new LinearLayout.LayoutParams((int)width, height);
            params.weight = 1.0f;
            FrameLayout stage = new FrameLayout(this);
            stage.setLayoutParams(params);
            stage.addView(imageView);
            // put some padding so we don't eat the border
            stage.setPadding(padding, padding, padding, padding);
            stage.setTag(imageView.getTag());
            imageView.setOnClickListener(new View.OnClickListener() {
            
                @Override
                public void onClick(View v) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("button", categoryName);        
                    new TrackAnalyticEventTask(MainActivity.this, "Home Button Pushed", properties).execute();
                    // The "collections" button opens the collection list; every other name opens
                    // the product listing filtered by that nav category.
                    if (categoryName.equals("collections")){
                        Intent intent = new Intent(MainActivity.this, CollectionActivity.class);
                        startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(MainActivity.this, ProductListingActivity.class);
                        Bundle extras = ProductListingActivity.createArguments("navCategory", categoryName, null);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
            });          
            buttonGrid.addView(stage);
            // Each button runs its own flip-in animation as it is added.
            AnimatorSet mAnimatorSet = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.flip_in);
            mAnimatorSet.setTarget(stage);
            mAnimatorSet.start();
        }
    }
    
    @Override
    protected void onSwipeRight() {
        // Each swipe direction acts only from one state: right opens a closed panel and left
        // closes an open one, so repeated swipes in the same direction do nothing.
        if (!navOpen){
            toggleNavigation();
        }
    }
    
    @Override
    protected void onSwipeLeft() {
        if (navOpen){
            toggleNavigation();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the action bar overlays the content
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY); 
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content is set.
        setContentView(R.layout.activity_main);
        if (DeepLinkHandler.handleDeepLink(getIntent(), this)){
            // the deep link was handled, so finish
            finish();
        }
        // finish() does not return, so the rest of onCreate still runs after a handled deep link.
        IntercomHelper.handlePush(getIntent());
        buttonGrid = (GridLayout)findViewById(R.id.main_grid);
        ActionBar myActionBar = getActionBar();
        if (myActionBar != null){
            myActionBar.setDisplayShowHomeEnabled(false);
            myActionBar.setDisplayShowTitleEnabled(false);
            myActionBar.setDisplayShowCustomEnabled(true);
            myActionBar.setCustomView(R.layout.actionbar_with_nav);
            myActionBar.setBackgroundDrawable(null);
            View navToggle = myActionBar.getCustomView().findViewById(R.id.nav_toggle);
            navToggle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleNavigation();
                }
            });
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        ScrollView listScroll = (ScrollView)findViewById(R.id.launcher_list);
        // The list is fixed at the screen width so a left margin shifts it sideways instead of
        // narrowing it.
        listScroll.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.MATCH_PARENT));
        loadLauncherButtons();
        if (findViewById(R.id.main_navigation) != null){
            // After recreation the fragment manager restores the nav fragment itself, so it is
            // only added on a fresh start.
            if (savedInstanceState == null){
                getSupportFragmentManager().beginTransaction().add(R.id.main_navigation, MainNavigationFragment.newInstance()).commit();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tasks are cancelled before the executor stops taking new work; shutdown does not stop a
        // task that is already running.
        cancelTasks();
        executor.shutdown();
    }    
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Deep links in later intents delivered to this activity are handled the same way as the
        // launching one.
        if (DeepLinkHandler.handleDeepLink(intent, this)){
            // the deep link was handled, so finish
            finish();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Registered in onResume and unregistered here, so image broadcasts only rebuild the grid
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(imagesReceiver);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(imagesReceiver, imagesFilter);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Asks the VM for a garbage collection each time the screen stops; the VM may ignore the
        // request.
        System.gc();
    }
}
