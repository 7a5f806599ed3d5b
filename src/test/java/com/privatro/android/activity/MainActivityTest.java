package com.privatro.android.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.privatro.android.Device;
import com.privatro.android.R;
import com.privatro.android.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
