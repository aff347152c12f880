/*
 * Tests the grid screen end to end under Robolectric. Every photo gets a cell, the column count
 * comes from the screen size, and thumbnails are decoded at the sample size ImageLoadTask picks. A
 * tap starts the pager with the position extra, and a load that finishes for another asset leaves
 * a retagged view alone.
 */
package com.garvevik.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridTest {

    @Test
    public void gridShowsEachPhotoDecodedToItsCellInComputedColumns() throws Exception {
        Activity activity = Launch.start();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler);
        int photos = activity.getResources().getStringArray(R.array.Gallery37153_photo_files).length;
        // Every cell is laid out at once, so the child count equals the number of photos.
        assertEquals(photos, grid.getChildCount());
        // 320 px wide: min(320 / 3, 470 / 3) = 106 gives 3.02 columns, rounded up to 4 of 80 px.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        for (int i = 0; i < photos; i++) {
            ImageView thumbnail = (ImageView) Launch.cell(activity, i).findViewById(R.id.thumbnail);
            assertEquals(80, thumbnail.getLayoutParams().width);
            // 240x320 photos are sampled down by 2 for an 80 px cell, not by 4 (below the cell).
            Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            assertEquals(120, bitmap.getWidth());
            assertEquals(160, bitmap.getHeight());
        }
    }

    @Test
    public void tapOpensThePagerAtThatPhoto() throws Exception {
        Activity activity = Launch.start();
        Launch.cell(activity, 3).performClick();
        // Robolectric records the tap's start instead of running it, so the intent is read back
        // here.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery37153_Content.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("index_position", -1));
    }

    @Test
    public void recyclerDropsItsAdapterWhenItLeavesTheWindow() throws Exception {
        RecyclerView grid = (RecyclerView) Launch.start().findViewById(R.id.recycler);
        ((ViewGroup) grid.getParent()).removeView(grid);
        // Removing the RecyclerView from its parent detaches it from the window; the test expects
        // the adapter to be cleared at that point.
        assertNull(grid.getAdapter());
    }

    @Test
    public void loadedPhotoIsNotShownInAViewRecycledForAnotherPhoto() throws Exception {
        Activity activity = Launch.start();
        ImageView view = new ImageView(activity);
        // The tag names photo_1 while the task loads photo_2, as when a recycled view has been
        // rebound before a load finished; onPostExecute's tag check must then leave the view
        // empty.
        view.setTag("Gallery37153/gallery_0/photo_1.jpg");
        new ImageLoadTask(view, "Gallery37153/gallery_0/photo_2.jpg").execute();
        // execute runs the decode on a background executor, so settle waits for it and for the
        // result posted back to the main looper.
        Launch.settle();
        assertNull(view.getDrawable());
    }
}
