/*
 * A Robolectric run of the app's start with native graphics. It launches the home screen against
 * the local server and waits until the home grid holds more children than there are tags. It then
 * saves a PNG of the whole window and prints the window size, the action-bar state and the tag of
 * each grid button.
 */
package com.privatro.android;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridLayout;

import com.privatro.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app as a device would, with the stand-in server, until the sync has filled the home
 * grid; writes target/screenshot.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Device.launchSynced().get();
        final GridLayout grid = (GridLayout) activity.findViewById(R.id.main_grid);
        // The wait ends only when the grid has more children than tag_list has entries, so with 5
        // entries it ends at the sixth child.
        final int tags = activity.getResources().getStringArray(R.array.tag_list).length;
        Device.waitFor(() -> grid.getChildCount() > tags);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes its size from the decor view after setup, so the window must already be
        // laid out for the width and height to be non-zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder buttons = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child's tag is printed, separated by commas; a child without a tag prints
            // as null.
            buttons.append(i == 0 ? "" : ", ").append(grid.getChildAt(i).getTag());
        }
        ActionBar bar = activity.getActionBar();
        System.out.println("Screen " + screen.getWidth() + "x" + screen.getHeight() + ", written to target/screenshot.png");
        System.out.println("Action bar: " + (bar.isShowing() ? "shown" : "hidden") + ", nav toggle "
                + (bar.getCustomView().findViewById(R.id.nav_toggle).isShown() ? "shown" : "hidden"));
        System.out.println("Home grid (" + grid.getChildCount() + " buttons): " + buttons);
    }
}
