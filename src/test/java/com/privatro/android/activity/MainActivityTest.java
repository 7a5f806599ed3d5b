/*
 * Checks MainActivity's launcher grid against the test server and the LauncherButtonLoadTask that
 * fills its buttons. The first test waits for the four buttons of the first load, then runs the
 * started services until a database check time is stored and a fifth button appears, and follows
 * two buttons to their activities. The second test runs the load task directly with a recording
 * listener, once normally and once with its context reference cleared mid-load.
 */
package com.privatro.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.privatro.android.Device;
import com.privatro.android.R;
import com.privatro.android.task.ImageLoadListener;
import com.privatro.android.task.LauncherButtonLoadTask;
import com.privatro.android.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() throws Exception {
        Device.finishTasks();
    }

    @Test
    public void launchShowsOneButtonPerCategoryAndOpensIt() throws Exception {
        Device.startServer();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridLayout grid = (GridLayout) activity.findViewById(R.id.main_grid);
        // Four buttons come from the first load; the fifth, wedding, appears only after the
        // started services run and record databaseLastCheck.
        Device.waitFor(() -> grid.getChildCount() == 4);
        Device.runStartedServices();
        Device.waitFor(() -> PreferenceStore.getLong("databaseLastCheck", activity) > 0 && grid.getChildCount() == 5);
        String[] tags = {"birthday", "thanks", "holiday", "collections", "wedding"};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], grid.getChildAt(i).getTag());
        }

        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductListingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("navCategory", next.getStringExtra("key"));
        assertEquals("birthday", next.getStringExtra("id"));

        ((ViewGroup) grid.getChildAt(3)).getChildAt(0).performClick();
        assertEquals(CollectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonImagesSignalTheirStartFirstAndSurviveALostScreen() throws Exception {
        Device.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        ImageLoadListener listener = new ImageLoadListener() {
            public void onLoadStart() {
                calls.add("start");
            }

            public void onImageReady(ImageView imageView) {
                calls.add(imageView.getTag().toString());
            }
        };
        String[] f = {activity.getString(R.string.launcher_button_format_string2x), activity.getString(R.string.launcher_button_assets_format_string2x),
                activity.getString(R.string.launcher_button_format_string_highlight2x), activity.getString(R.string.launcher_button_assets_format_string_highlight2x)};
        new LauncherButtonLoadTask(activity, listener, f[0], f[1], f[2], f[3]).execute();
        Device.waitFor(() -> calls.size() == 5);
        // onLoadStart is called once, before the four images, which arrive in grid order.
        assertEquals("[start, birthday, thanks, holiday, collections]", calls.toString());

        // The screen is collected while the images load: the task ends delivering nothing.
        final LauncherButtonLoadTask lost = new LauncherButtonLoadTask(activity, listener, f[0], f[1], f[2], f[3]) {
            @Override
            protected Drawable loadDrawable(String tag) {
                contextRef.clear();
                return super.loadDrawable(tag);
            }
        };
        // get() still returns four drawables, but calls stays at 5: the listener receives nothing
        // from this run, not even a start.
        assertEquals(4, lost.execute().get().size());
        Device.waitFor(() -> lost.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(5, calls.size());
    }
}
