/*
 * Drives the wallpaper and share actions from the photo grid's context menu and from the pager's
 * menus, then checks the permission requests, the intents started, the copies saved under
 * Pictures, and what the app's content providers serve. The helpers read whole streams, build the
 * expected path of a saved copy, and unwrap the chooser that an action starts. The Before hook
 * changes how MediaStore inserts behave in every test. Permission grants go through the shared
 * application. The custom WallpaperManager shadow keeps the bytes it receives in a static field.
 */
package com.garvevik.nebula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WallpaperShareTest {

    /**
     * The write-storage permission that the wallpaper action requests, always with request code 2
     * in these tests.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Asset path of the photo that grid cell 1 and openPhoto(1) show; saved or served bytes are
     * compared with this asset.
     */
    private static final String PHOTO = "Gallery37153/gallery_0/photo_2.jpg";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void legacyMediaStore() {
        // This app targets SDK 28, where a MediaStore row may be inserted with its file's path
        // (_data); Robolectric's MediaStore refuses that as for newer targets. Without it,
        // inserts are recorded and answered with a new row's URI.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /**
     * Copies the stream into memory in 4096-byte chunks until read returns -1, then closes it, so
     * tests can compare whole files byte for byte.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Saved copies go to external Pictures/Nebula Wallpapers; the first is wallpaper.jpg, and the
     * next free name is wallpaper1.jpg.
     */
    private static File saved(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Nebula Wallpapers/" + name);
    }

    /** The intent inside the chooser that the activity started last. */
    private static Intent chosen(Activity activity, String chooserAction) {
        // getNextStartedActivity removes the intent it returns, so each call sees a later start,
        // and a start a test never takes stays queued.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent inside = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(chooserAction, inside.getAction());
        return inside;
    }

    /** From the app's start, long-presses the grid's second photo and picks a context menu item. */
    private static Activity gridMenu(int item) throws Exception {
        Activity grid = Launch.start();
        // Menu item 0 is set as wallpaper and item 1 is share, as the tests use them.
        shadowOf(Launch.longPress(Launch.cell(grid, 1))).clickOnItem(item);
        Launch.settle();
        return grid;
    }

    @Test
    public void gridWallpaperAsksPermissionThenSavesThePhotoForTheSetAsChooser() throws Exception {
        Activity grid = gridMenu(0);
        // Storage is not granted yet, so the action only requests it with code 2 and saves
        // nothing.
        assertEquals(2, shadowOf(grid).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(grid).getLastRequestedPermission().requestedPermissions);
        // Taking the request's own start here lets chosen, at the next call, find the chooser
        // rather than this intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(grid).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(STORAGE);
        // The result is delivered by hand; with the grant in place, the activity saves a copy and
        // starts a chooser around ACTION_ATTACH_DATA.
        grid.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent attach = chosen(grid, Intent.ACTION_ATTACH_DATA);
        // No existing row matched, so the data is a newly inserted row's URI under the external
        // images URI.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertArrayEquals(read(app.getAssets().open(PHOTO)), read(new FileInputStream(saved("wallpaper.jpg"))));

        // Granted now, so the menu goes straight on; a second copy gets the next free name, and a
        // MediaStore row that already holds it is used.
        shadowOf(app.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return 0;
            }

            @Override
            public int getInt(int column) {
                return 42;
            }

            @Override
            public void close() {
            }
        });
        // Still granted, so no request is made; wallpaper.jpg already exists, so the new copy is
        // wallpaper1.jpg.
        Activity again = gridMenu(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/42", chosen(again, Intent.ACTION_ATTACH_DATA).getData().toString());
        assertTrue(saved("wallpaper1.jpg").exists());
    }

    @Test
    public void permissionRationaleAndDenial() throws Exception {
        Activity grid = Launch.start();
        // With the rationale flag set, the action first shows an explanation dialog instead of
        // requesting.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        shadowOf(Launch.longPress(Launch.cell(grid, 1))).clickOnItem(0);
        Launch.settle();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the rationale means no permission is requested at all.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launch.settle();
        assertNull(shadowOf(grid).getLastRequestedPermission());

        // The pager's options-menu action shows the same rationale dialog; accepting it does
        // request code 2.
        Gallery37153_Content pager = Launch.openPhoto(1);
        shadowOf(pager).clickMenuItem(R.id.set_as_wallpaper);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.settle();
        assertEquals(2, shadowOf(pager).getLastRequestedPermission().requestCode);
        // This discards the request's start, so the null checks below cover only what the results
        // start.
        shadowOf(pager).getNextStartedActivity(); // the permission request

        // A denial and an empty result array, as from a cancelled request, must both start
        // nothing.
        pager.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        grid.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[0]);
        assertNull(shadowOf(pager).getNextStartedActivity());
        assertNull(shadowOf(grid).getNextStartedActivity());
    }

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow needs a class that SDK 35 lacks; this one
     * keeps the wallpaper that is set.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperManagerShadow {
        /**
         * Static, so the test can read what the app passed to setStream; nothing clears it between
         * tests.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream bitmapData, Rect visibleCropHint, boolean allowBackup, int which) throws Exception {
            // The stream is read in full to record the image; 1 is the value every caller of
            // setStream gets back.
            wallpaper = read(bitmapData);
            return 1;
        }
    }

    @Test
    @Config(shadows = WallpaperManagerShadow.class)
    public void withNoAppForTheChooserTheSystemScreenOrWallpaperManagerSetsIt() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // With this on, Robolectric throws ActivityNotFoundException for an intent no activity
        // resolves, so the chooser cannot start and the app falls back to WallpaperManager.
        shadowOf(app).checkActivities(true);
        gridMenu(0);
        assertArrayEquals(read(app.getAssets().open(PHOTO)), WallpaperManagerShadow.wallpaper);
        // The change this screen asked for is toasted, once.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Launch.settle();
        // The second broadcast must not add a toast; only the change the screen asked for is
        // reported.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Launch.settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        ResolveInfo wallpaperScreen = new ResolveInfo();
        wallpaperScreen.activityInfo = new ActivityInfo();
        wallpaperScreen.activityInfo.packageName = "android";
        wallpaperScreen.activityInfo.name = "WallpaperPicker";
        // Once an activity resolves ACTION_SET_WALLPAPER, the pager starts that screen rather than
        // calling WallpaperManager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), wallpaperScreen);
        Gallery37153_Content pager = Launch.openPhoto(1);
        shadowOf(pager).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(pager).getNextStartedActivity().getAction());
    }

    @Test
    public void gridShareOffersTheAssetThroughFileAssetProvider() throws Exception {
        Activity grid = gridMenu(1);
        Uri stream = chosen(grid, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        // Grid sharing needs no copy: the stream names the asset path directly under the
        // FileAssetProvider authority.
        assertEquals("content://com.garvevik.nebula.provider.FileAssetProvider/" + PHOTO, stream.toString());
    }

    @Test
    public void fileAssetProviderServesAssetsToOtherApps() throws Exception {
        Launch.start();
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://com.garvevik.nebula.provider.FileAssetProvider/" + PHOTO);
        byte[] photo = read(app.getAssets().open(PHOTO));
        // The query yields one row with the display name, the asset's byte length and its MIME
        // type, which getType also gives.
        Cursor row = resolver.query(uri, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("photo_2.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(photo.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        assertEquals("image/jpeg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        assertEquals("image/jpeg", resolver.getType(uri));
        assertArrayEquals(photo, read(resolver.openInputStream(uri)));

        Uri missing = Uri.parse("content://com.garvevik.nebula.provider.FileAssetProvider/none.jpg");
        // For an unknown asset the cursor has no SIZE column, so getColumnIndex gives -1.
        assertEquals(-1, resolver.query(missing, null, null, null, null).getColumnIndex(OpenableColumns.SIZE));
        try {
            resolver.openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            // The exception text is the unable_to_open_file string formatted with the requested
            // URI.
            assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    @Test
    public void pagerWallpaperFromOptionsAndContextMenu() throws Exception {
        // Granted before opening, so both pager actions go straight to the chooser with no
        // request.
        shadowOf(app).grantPermissions(STORAGE);
        Gallery37153_Content pager = Launch.openPhoto(1);
        shadowOf(pager).clickMenuItem(R.id.set_as_wallpaper);
        chosen(pager, Intent.ACTION_ATTACH_DATA);
        assertArrayEquals(read(app.getAssets().open(PHOTO)), read(new FileInputStream(saved("wallpaper.jpg"))));

        // The photo view's own context menu uses item 0 for wallpaper too, and its copy takes the
        // next name.
        shadowOf(Launch.longPress(PagerTest.page(pager).findViewById(R.id.photo))).clickOnItem(0);
        chosen(pager, Intent.ACTION_ATTACH_DATA);
        assertTrue(saved("wallpaper1.jpg").exists());
    }

    @Test
    public void pagerShareCopiesThePhotoForFileProvider() throws Exception {
        Gallery37153_Content pager = Launch.openPhoto(1);
        shadowOf(pager).clickMenuItem(R.id.share);
        Intent send = chosen(pager, Intent.ACTION_SEND);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The pager shares a copy through the app's file provider authority, with the read grant
        // so the receiving app can open it.
        assertTrue(stream.toString().startsWith("content://com.garvevik.nebula.provider/"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(read(app.getAssets().open(PHOTO)), read(app.getContentResolver().openInputStream(stream)));

        // A copy that fails (the files folder is a plain file here) starts nothing.
        File files = pager.getFilesDir();
        // A directory must be empty before File.delete removes it; the plain file created in its
        // place makes the copy fail.
        for (File copy : files.listFiles()) {
            copy.delete();
        }
        assertTrue(files.delete() && files.createNewFile());
        shadowOf(pager).clickMenuItem(R.id.share);
        assertNull(shadowOf(pager).getNextStartedActivity());
    }
}
