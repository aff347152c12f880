/*
 * Checks the launcher screen's title and the Up path. The grid has no Up flag and the pager has
 * one, and pressing Up starts the grid by class name and finishes the pager.
 */
package com.garvevik.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static int upFlag(Activity activity) {
        // Masks the display options down to the DISPLAY_HOME_AS_UP bit, giving either 0 or that
        // flag.
        return ((AppCompatActivity) activity).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP;
    }

    @Test
    public void launcherActivityComesUpTitled() throws Exception {
        Activity activity = Launch.start();
        assertTrue(activity instanceof Gallery37153);
        assertEquals(activity.getString(R.string.Gallery37153_activity_title),
                ((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    @Test
    public void upLeadsFromThePagerToTheGridWhichHasNone() throws Exception {
        Activity grid = Launch.start();
        assertEquals(0, upFlag(grid));
        Launch.cell(grid, 1).performClick();
        // Robolectric only records starts without running them, so follow builds the pager from
        // the intent the grid started.
        Activity pager = Launch.follow(grid);
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, upFlag(pager));

        // The test expects the Up intent to name the grid's class and the pager to be finishing.
        shadowOf(pager).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(pager).getNextStartedActivity();
        assertEquals(Gallery37153.class.getName(), up.getComponent().getClassName());
        assertTrue(pager.isFinishing());
    }
}
