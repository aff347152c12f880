/*
 * Also the toolkit the other tests share. start resolves and builds the launcher activity, follow
 * builds whatever activity a screen started last, cell finds a grid cell by adapter position,
 * openPhoto chains these three, and longPress returns the dialog a long-press opens. Robolectric
 * records activity starts without performing them, so each hop to a new screen has to go through
 * follow. settle has to run after any step that hands work to background threads.
 */
package com.garvevik.nebula;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does when its icon is tapped: the manifest's MAIN/LAUNCHER activity,
 * then prints the screen and draws it to target/screenshot.png. Run with
 * mvn test -Dtest=Launch (surefire's own patterns leave it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** Starts the launcher activity and lets its posted and background work finish. */
    static Activity start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity in this package that answers MAIN/LAUNCHER; with none, get(0)
        // throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup() drives the activity through create, start and resume and makes it visible, so
        // layout has happened before settle runs.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the background work that it waits on is done. */
    static void settle() throws InterruptedException {
        // Twenty rounds of idling, each followed by a 20 ms sleep, give pool-thread work such as
        // ImageLoadTask about 400 ms to post its results; the last idle runs anything posted
        // during the final sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that from started last. */
    static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity takes the recorded intent off the list, so each call to follow
        // needs its own start.
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        settle();
        return activity;
    }

    /** The grid's cell for a photo. */
    static View cell(Activity grid, int position) {
        return ((RecyclerView) grid.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** From the app's start, taps a photo in the grid and opens the pager. */
    static Gallery37153_Content openPhoto(int position) throws Exception {
        Activity grid = start();
        cell(grid, position).performClick();
        return (Gallery37153_Content) follow(grid);
    }

    /** Long-presses a view and gives the context menu that opens. */
    static AlertDialog longPress(View view) throws Exception {
        view.performLongClick();
        settle();
        // Relies on the context menu being shown as an AlertDialog and being the latest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void launch() throws Exception {
        Activity activity = start();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] photos = activity.getResources().getStringArray(R.array.Gallery37153_photo_index_files);
        // Walks adapter positions up to the child count, which matches while every photo is laid
        // out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumbnail = (ImageView) cell(activity, i).findViewById(R.id.thumbnail);
            System.out.println("Photo " + photos[i] + ": " + (thumbnail.getDrawable() == null ? "not loaded"
                    : thumbnail.getDrawable().getIntrinsicWidth() + "x" + thumbnail.getDrawable().getIntrinsicHeight()));
        }
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view that setup laid out; under NATIVE graphics mode, draw produces
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress throws; the target directory has to
        // exist, as it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
