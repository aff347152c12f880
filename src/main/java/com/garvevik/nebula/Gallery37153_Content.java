/*
 * Shows a gallery of photos bundled as app assets in a swipeable pager, and lets the user share a
 * photo, set it as wallpaper or toggle captions. Photo file names come from a string-array
 * resource and get a fixed asset folder prefix; PhotoPagerAdapter builds one PhotoViewerFragment
 * per page and keeps a weak reference to each, so a caption toggle can reach pages that are
 * already built. A wallpaper request first checks the storage permission. It then either copies
 * the asset into public Pictures and hands its MediaStore Uri to a "set as" chooser, or streams
 * the asset straight into WallpaperManager. Sharing copies the asset into app-private files and
 * exposes it through a file provider. Caption visibility survives recreation under the
 * "CaptionState" key.
 */
package com.garvevik.nebula;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garvevik.nebula.ads.AdUnits;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery37153_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Created in onCreate; refreshFragment and the captions menu action read its page count and
     * its fragmentCache.
     */
    Gallery37153_Content.PhotoPagerAdapter pagerAdapter;

    PhotoViewPager pager;

    int selectedIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();

    /**
     * When true, onCreate opens the page given by the "index_position" intent extra instead of
     * page 0.
     */
    private boolean useIntentIndex = true;

    /**
     * Set to 2 by ensureStoragePermission and captured by the rationale dialog's callback;
     * onRequestPermissionsResult only acts on request code 2.
     */
    private int permissionRequestCode;

    /**
     * Fixed when the activity is constructed; it hides the wallpaper menu items and makes both
     * wallpaper methods return early.
     */
    private boolean wallpaperEnabled = !MarketLauncher.isWallpaperDisabled();

    /**
     * Gates the share menu items, the share chooser and buildShareIntent itself.
     */
    private boolean shareEnabled = true;

    /**
     * While false, onCreateOptionsMenu removes the captions item, and a fresh start (no saved
     * state) begins with captions hidden.
     */
    private boolean captionsEnabled = false;

    /**
     * Final, so the same instance registered in onCreate is the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();

    /**
     * Set just before a direct WallpaperManager write and cleared on IOException or by the
     * receiver after its toast, so wallpaper-changed broadcasts arriving while it is false show
     * nothing.
     */
    private boolean wallpaperChangePending = false;

    /**
     * Current caption state; it is passed to every fragment that getItem creates and to every
     * refresh.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Obtained in onCreate and handed to each PhotoViewerFragment, so all pages share one cache.
     */
    private ImageCache imageCache = null;

    /* Looks up the MediaStore content Uri of a file. Inserts a new entry if the file exists but is not indexed yet. */
    private static Uri findOrInsertMediaUri(Context context, File file)
    {
        String filePath = file.getAbsolutePath();

        // Queries the images table for a row whose DATA column equals the file's absolute path,
        // fetching only the _ID column.
        Cursor imageCursor = context.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ android.provider.MediaStore.Images.Media._ID }, android.provider.MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null );

        if (imageCursor != null && imageCursor.moveToFirst())
        {
            // A matching row yields a content Uri made by appending its id; for example, id 42
            // gives EXTERNAL_CONTENT_URI followed by "/42".
            int id = imageCursor.getInt(imageCursor.getColumnIndex(android.provider.MediaStore.MediaColumns._ID));
            imageCursor.close();
            Uri baseUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, String.valueOf(id));
        }
        else
        {
            // The cursor is closed on both branches before returning.
            if (imageCursor != null)
            {
                imageCursor.close();
            }
            // An unindexed file is inserted only if it exists on disk; a missing file yields null,
            // which setAsWallpaperViaIntent checks before building its intent.
            if (file.exists())
            {
                ContentValues values = new ContentValues();
                values.put(android.provider.MediaStore.Images.Media.DATA, filePath);

                return context.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            else
            {
                return null;
            }
        }
    }

    /* Finds the first file URI for the path given. Adds numbers until the file doesn't already exist. */
    private static String uniqueFileUri(String path, String filename, String extension)
    {
        String uniqueFileUri = "";

        // The bare name is tried first; only if it is taken does the numbered loop start.
        File file = new File(path, filename + extension);
        if (file.exists())
        {
            int loopCount = 0;
            // Counts up from 1 and stops at the first free name: if "wallpaper.jpg" and
            // "wallpaper1.jpg" both exist, the loop stops at "wallpaper2.jpg".
            do
            {
                loopCount++;
                file = new File(path, filename + loopCount + extension);
            } while (file.exists());

            uniqueFileUri = "file://" + path  + File.separator + filename + loopCount + extension;
        }
        else
        {
            uniqueFileUri = "file://" + path  + File.separator + filename + extension;
        }

        return uniqueFileUri;
    }

    private Uri copyPhotoToPictures(int photoIndex, boolean forCurrentWallpaper)
    {
        String photoAsset = getPhotoAssetPath(photoIndex);
        Uri fileUri = null;
        if (photoAsset != "")
        {
            Uri photoUri = Uri.parse(photoAsset);
            if (photoUri != null)
            {
                File outputFile = null;
                // For an asset path such as "Gallery37153/gallery_0/sun.png" this gives "sun.png",
                // and the extension becomes ".png", taken from the last dot.
                String photoTitle = photoUri.getLastPathSegment();
                String fileExtension = photoTitle.substring(photoTitle.lastIndexOf("."));
                // For a wallpaper copy, the base name becomes "wallpaper" and the extension is
                // kept, so "sun.png" is saved as wallpaper.png, wallpaper1.png and so on;
                // otherwise the asset's own name is kept.
                if (forCurrentWallpaper)
                {
                    if (photoTitle == null || "".equals(photoTitle))
                    {
                        photoTitle = "wallpaper";
                        fileExtension = ".jpg";
                    }
                    else
                    {
                        fileExtension = photoTitle.substring(photoTitle.lastIndexOf("."));
                        photoTitle = "wallpaper";
                    }
                }
                else
                {
                    if (photoTitle == null || "".equals(photoTitle))
                    {
                        photoTitle = "image";
                        fileExtension = ".jpg";
                    }
                }

                File currentWallpapersFolder;
                // From API 8 the public Pictures directory comes from the platform; older builds
                // compose the same location from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    currentWallpapersFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Nebula Wallpapers");
                }
                else
                {
                    currentWallpapersFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Nebula Wallpapers");
                }

                if (!currentWallpapersFolder.exists())
                {
                    // mkdirs also creates any missing parent directories.
                    currentWallpapersFolder.mkdirs();
                }

                String pathString = currentWallpapersFolder.getAbsolutePath();
                String fileUriString = null;
                if (pathString != null)
                {
                    fileUriString = uniqueFileUri(pathString, photoTitle, fileExtension);
                }

                if (fileUriString != null)
                {
                    fileUri = Uri.parse(fileUriString);
                    if (fileUri != null)
                    {
                        outputFile = new File(fileUri.getPath());
                    }
                }

                if (outputFile != null)
                {
                    try
                    {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws an IOException, which is caught below.
                        AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(photoAsset);

                        copyAssetToFile(assetFileDescriptor, outputFile);

                        //Force a scan of the file for the new image.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        // Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE for the new file makes the
                        // media scanner index it so gallery apps can see it.
                        sendBroadcast(intent);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return fileUri;
    }

    /**
     * Streams the asset into outputFile in 8 KB chunks; an IOException is printed and rethrown to
     * the caller, and both streams are closed in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outputFile) throws IOException
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try
        {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            int n = 0;
            // read returns -1 at end of stream; each pass writes exactly the n bytes that were
            // read.
            while ( (n = inputStream.read(buffer)) != -1 )
            {
                outputStream.write(buffer, 0, n);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * This receiver is registered to listen for the ACTION_WALLPAPER_CHANGED intent
     * from the system and confirms a wallpaper change requested by this activity.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        /**
         * Fires for every system wallpaper change, but only shows the success toast while this
         * activity has a direct set pending, then clears the flag so one request gives at most one
         * toast.
         */
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (wallpaperChangePending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperChangePending = false;
            }
        }
    }

    /**
     * Common entry point for the wallpaper actions in both menus. With the permission already
     * granted, it applies the current page at once; otherwise the request's result arrives in
     * onRequestPermissionsResult under code 2, which applies the wallpaper there.
     */
    private void ensureStoragePermission()
    {
        this.permissionRequestCode = 2;

        if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            // After an earlier denial the platform asks for a rationale first; only the dialog's
            // positive button sends the request, and cancel leaves things unchanged.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            ActivityCompat.requestPermissions(Gallery37153_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        }
        else
        {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    private void refreshFragment(int index, boolean showCaptions, boolean hint)
    {
        // The bounds check lets callers pass position + 1 on the last page, or a stale index,
        // without effect.
        if (index >= 0 && index < pagerAdapter.getCount())
        {
            // instantiateItem returns the fragment already held for this position or creates one
            // through getItem; the adapter's override also records it in fragmentCache.
            PhotoViewerFragment pagerFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);

            if (pagerFragment != null)
            {
                pagerFragment.setCaptionsVisible(showCaptions, hint);
            }
        }
    }

    private void showPermissionRationale(String text, DialogInterface.OnClickListener listener)
    {
        // Both buttons get the same listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Builds & returns an intent for the photo w/ index photoIndex
     * @param photoIndex Index specifier for the photo to share
     * @return Share intent, or null if it could not be built
     */
    private Intent buildShareIntent(int photoIndex)
    {
        if (shareEnabled)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String requestedPhotoAsset = getPhotoAssetPath(photoIndex);
            if (requestedPhotoAsset != "")
            {
                // The extension comes from the asset path's last dot, so the temporary copy keeps
                // the image type.
                String tempFileExtension = requestedPhotoAsset.substring(requestedPhotoAsset.lastIndexOf("."));
                // The name is the current time in milliseconds plus the extension, so repeated
                // shares write separate files.
                final String tempCacheFileName = System.currentTimeMillis() + tempFileExtension;
                // Written to app-private internal storage; other apps reach it only through the
                // provider Uri built below.
                final File localFile = new File(getFilesDir(), tempCacheFileName);
                try
                {
                    InputStream bitmapInputStream = getAssets().open(requestedPhotoAsset);
                    int streamReadLength = 0;
                    byte[] loadedStreamData = new byte[1024];
                    FileOutputStream fileOutput = new FileOutputStream(localFile);
                    // Copies in 1 KB chunks until read returns 0 or -1.
                    while ((streamReadLength = bitmapInputStream.read(loadedStreamData, 0, 1024)) > 0 )
                    {
                        fileOutput.write(loadedStreamData, 0, streamReadLength);
                    }

                    fileOutput.close();
                    bitmapInputStream.close();

                    // The authority is the package name plus ".provider". The read-grant flag lets
                    // whichever app receives the intent open the content Uri.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", localFile);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    return shareIntent;
                }
                catch(Exception imageException)
                {
                    // Any failure while copying or building the Uri yields null, and
                    // buildShareChooser then returns null so nothing is launched.
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Builds a share via chooser and returns it
     * @param photoIndex Index specifier for the photo to share
     * @return Share via chooser
     */
    private Intent buildShareChooser(int photoIndex)
    {
        // Stays null when sharing is off or the share intent could not be built; both callers
        // check for null before startActivity.
        Intent shareChooser = null;

        if (shareEnabled)
        {
            Intent shareIntent = buildShareIntent(photoIndex);
            if (shareIntent != null)
            {
                shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return shareChooser;
    }

    private String getPhotoAssetPath(int photoIndex)
    {
        // The same resource array drives PhotoPagerAdapter.getCount, so page indexes and asset
        // indexes line up.
        final String[] ASSET_IMAGES_LIST = getResources().getStringArray(R.array.Gallery37153_photo_files);
        final String ASSET_FILE_PATH = "Gallery37153/gallery_0/";

        /* Confirm the index is valid and return a usable asset file path */
        if ((photoIndex < 0 || photoIndex >= ASSET_IMAGES_LIST.length) || ASSET_IMAGES_LIST[photoIndex].equals(""))
        {
            return "";
        }
        else
        {
            return ASSET_FILE_PATH + ASSET_IMAGES_LIST[photoIndex];
        }
    }

    private void applyWallpaper(int photoIndex)
    {
        if (!wallpaperEnabled) return;

        // From API 9, or when WallpaperSupport asks for the chooser, the photo goes through a "set
        // as" chooser; otherwise the asset is streamed straight into WallpaperManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.useChooser())
        {
            setAsWallpaperViaIntent(photoIndex);
        }
        else
        {
            String assetPath = getPhotoAssetPath(photoIndex);
            if (assetPath != "")
            {
                try
                {
                    // Raised before setStream so that the wallpaper-changed broadcast this write
                    // causes finds it set and shows the success toast.
                    wallpaperChangePending = true;

                    InputStream bitmapInputStream = getResources().getAssets().open(assetPath);
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    wallpaperManager.setStream(bitmapInputStream);
                    bitmapInputStream.close();

                    getActivityTitleForAnalytics();
                }
                catch (IOException e)
                {
                    // Cleared on failure so a later broadcast from elsewhere does not show a false
                    // success toast.
                    wallpaperChangePending = false;

                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void setAsWallpaperViaIntent(int photoIndex)
    {
        if (!wallpaperEnabled) return;

        final String assetPath = getPhotoAssetPath(photoIndex);

        if (assetPath != "")
        {
            // wallpaperEnabled is necessarily true at this point, so the copy is always named as a
            // wallpaper file.
            Uri photoUri = copyPhotoToPictures(photoIndex, wallpaperEnabled);
            File photoFile = new File(photoUri.getPath());

            // The chooser is given a MediaStore content Uri for the copy; if none can be found or
            // inserted, nothing is launched.
            Uri fileContentUri = findOrInsertMediaUri(this, photoFile);

            if (fileContentUri != null)
            {
                Intent chooserIntent;

                // ACTION_ATTACH_DATA with an image type is the platform's "set as" action; the
                // chooser lists the apps that accept it.
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(fileContentUri, "image/*");

                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

                // NEW_TASK lets the chosen app start in its own task.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();

                try
                {
                    startActivity(chooserIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // When no activity handles the chooser, WallpaperSupport's fallback is tried
                    // first; failing that, the asset is written straight to WallpaperManager, as
                    // in applyWallpaper's direct branch.
                    if (WallpaperSupport.canLaunchFallback())
                    {
                        WallpaperSupport.launchFallback(this);
                    }
                    else
                    {
                        // no activity handles the chooser; set the wallpaper directly
                        try
                        {
                            if (assetPath != "")
                            {
                                try
                                {
                                    wallpaperChangePending = true;

                                    InputStream bitmapInputStream = getResources().getAssets().open(assetPath);
                                    WallpaperManager.getInstance(this).setStream(bitmapInputStream);
                                    bitmapInputStream.close();

                                    getActivityTitleForAnalytics();
                                }
                                catch (IOException ioe)
                                {
                                    wallpaperChangePending = false;

                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        catch (NullPointerException npe)
                        {
                            // ignored
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // During a swipe both the current page and the next one are on screen, so both get the
        // current caption state; a next index past the end is ignored by refreshFragment.
        refreshFragment(position, captionsVisible, false);
        refreshFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position)
    {
        pager.activeView = null;

        refreshFragment(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery37153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId()
    {
        // photo activities use the pinned variants of the detail styles
        int resId = super.getDetailOverridesResId();
        // Maps the two unpinned detail styles to their pinned counterparts; any other style id is
        // returned unchanged.
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
        {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        else
        {
            return resId;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Read from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The context menu always acts on the page currently shown in the pager.
        int index = pager.getCurrentItem();

        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        // Group ids match the menu.add calls in onCreateContextMenu: 1 is wallpaper and 3 is
        // share; group 2 is consumed without action.
        switch (menuItem.getGroupId())
        {
            case 1:  // context menu actions
                if (wallpaperEnabled)
                {
                    ensureStoragePermission();
                }
                break;
            case 2:
                break;
            case 3:
                if (shareEnabled)
                {
                    Intent actualShareChooser = buildShareChooser(index);
                    if (actualShareChooser != null)
                    {
                        startActivity(actualShareChooser);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery37153_activity_title);

        // After recreation the saved flag is used, defaulting to true if it is absent; a fresh
        // start uses captionsEnabled.
        captionsVisible = (savedInstanceState != null)
                ? savedInstanceState.getBoolean("CaptionState", true)
                : captionsEnabled;

        imageCache = ImageCache.getInstance(this);

        //Register to receive the WALLPAPER_CHANGED notification using our receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the whole activity lifetime; onDestroy unregisters it.
        this.registerReceiver(wallpaperChangedReceiver, filter);

        /* Setup the pager handler */
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);

        /* Set the pager margin in pixels */
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(this);
        if (useIntentIndex)
        {
            /* Specific page index handling */
            Intent intent = getIntent();
            Bundle bundleExtras = intent.getExtras();

            // -1 means no page was requested, and the pager stays on page 0.
            int positionExtra = -1;

            if (bundleExtras != null)
            {
                positionExtra = bundleExtras.getInt("index_position", -1);
            }
            if (positionExtra != -1)
            {
                pager.setCurrentItem(positionExtra, false);
            }
        }

        // The layout set in setContentView must contain contentAdLayout as well as the pager.
        AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled)
        {
            // Group ids 1 and 3 are the values onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled)
        {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null)
        {
            // The inflated menu holds the captions and set_as_wallpaper items; each is removed
            // when its feature is off.
            if (!captionsEnabled)
            {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled)
            {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled)
        {
            // The share item is added in code rather than inflated, and set to always show as an
            // action with its own icon.
            MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the same banner into the same container as onCreate.
        AdLoader.loadBannerAd(this, findViewById(R.id.contentAdLayout), AdUnits.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        this.unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        final int index = pager.getCurrentItem();

        switch(menuItem.getItemId())
        {
            case R.id.set_as_wallpaper:
                // This item only exists while wallpaper is enabled, and applyWallpaper also
                // returns early when it is disabled.
                ensureStoragePermission();
                break;
            case R.id.share:
                Intent shareIntent = buildShareChooser(index);
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
                break;
            case R.id.captions:
                /* Invert the page caption visibility state */
                captionsVisible = !captionsVisible;

                /* Force the pager to refresh the fragment view */
                final int fragmentIndex = pager.getCurrentItem();

                // The current page is refreshed with hint true; the other pages below get false.
                refreshFragment(fragmentIndex, captionsVisible, true);

                /* Also refresh the other staged fragments */
                for (int i = 0; i < pagerAdapter.getCount(); i++)
                {
                    PhotoViewerFragment stagedFragment = null;
                    // Entries whose fragment was destroyed hold a cleared reference whose get()
                    // returns null, so those pages are skipped; they pick up captionsVisible when
                    // getItem recreates them.
                    WeakReference<Fragment> stagedReference = pagerAdapter.fragmentCache.get(i);
                    if (stagedReference != null)
                    {
                        stagedFragment = (PhotoViewerFragment) stagedReference.get();
                    }

                    if (i != fragmentIndex && stagedFragment != null)
                    {
                        stagedFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 2:
                // grantResults can be empty when the request is interrupted; only the first result
                // is checked because only one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyWallpaper(pager.getCurrentItem());
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        if (inState != null)
        {
            // Read before the super call, so the restored state is set when the pager's fragments
            // are restored.
            captionsVisible = inState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // Saved under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The layout must define R.id.pager as a PhotoViewPager, because onCreate casts it as one.
        setContentView(R.layout.photo_main);
    }

    /**
     * Pager adapter that keeps weak references to the instantiated photo fragments.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Maps a page position to a weak reference, so the map never keeps a fragment alive after
         * the pager destroys it.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            // The reference is cleared but its entry stays in the map; instantiateItem replaces it
            // when the page is rebuilt.
            WeakReference<Fragment> fragment = fragmentCache.get(position);

            if (fragment != null)
            {
                fragment.clear();
            }
        }

        @Override
        public final int getCount()
        {
            Resources res = getResources();

            // Uses the same resource array as getPhotoAssetPath, so page count equals the number
            // of listed photo files.
            String[] ASSET_IMAGES_LIST = res.getStringArray(R.array.Gallery37153_photo_files);

            return ASSET_IMAGES_LIST.length;
        }

        @Override
        public final Fragment getItem(int position)
        {
            String[] ASSET_IMAGES_LIST;
            String[] ASSET_IMAGE_TITLES;
            String[] ASSET_IMAGE_CAPTIONS;

            /* Index specific photo assets */
            Resources res = getResources();
            if (res != null)
            {
                ASSET_IMAGES_LIST = res.getStringArray(R.array.Gallery37153_photo_files);
                ASSET_IMAGE_TITLES = res.getStringArray(R.array.Gallery37153_photo_titles);
                ASSET_IMAGE_CAPTIONS = res.getStringArray(R.array.Gallery37153_photo_captions);

                if ((ASSET_IMAGES_LIST != null) && (ASSET_IMAGE_TITLES != null) && (ASSET_IMAGE_CAPTIONS != null))
                {
                    // Titles and captions are indexed by the same position as file names, so those
                    // arrays must be at least as long as the files array.
                    String assetPath = "Gallery37153/gallery_0/" + ASSET_IMAGES_LIST[position];

                    return PhotoViewerFragment.newInstance(assetPath,
                                                 ASSET_IMAGE_TITLES[position], ASSET_IMAGE_CAPTIONS[position],
                                                 captionsVisible,
                                                 imageCache);
                }
            }

            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            Object object = super.instantiateItem(container, position);

            if (object != null)
            {
                PhotoViewerFragment fragmentObject = ((PhotoViewerFragment) object);

                // Any earlier reference for this position is cleared before the new fragment's
                // reference replaces it in the map.
                WeakReference<Fragment> cachedFragment = fragmentCache.get(position);
                if (cachedFragment != null)
                {
                    cachedFragment.clear();
                    cachedFragment = null;
                }

                cachedFragment = new WeakReference<Fragment>(fragmentObject);

                fragmentCache.put(position, cachedFragment);
            }

            return object;
        }
    }
}
