/*
 * Shows a grid of photo thumbnails drawn from bundled assets, opens a detail screen when one is
 * tapped, and offers a long-press menu to set the photo as wallpaper or share it. The thumbnail
 * grid is sized in onCreate from the display, and the adapter loads each thumbnail through
 * ImageCache. Choosing wallpaper first checks the storage-write permission, and the chosen
 * position is kept in fields so it survives the permission request. After that the asset is either
 * streamed straight into WallpaperManager or copied to public storage and handed to a system
 * chooser. A receiver registered in onCreate and unregistered in onDestroy shows a success toast
 * after a wallpaper change this activity started.
 */
package com.garvevik.nebula;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery37153 extends AndromoActivity implements OnPhotoClickListener {

    /**
     * Created in onCreate only when the layout contains the recycler view, so it stays null
     * otherwise.
     */
    ThumbnailAdapter adapter;
    /**
     * -1 means not yet read, and onCreate then fills it from ConfigReader.
     */
    int defaultIndex = -1;
    private int lastIndex = -1;
    /**
     * Set to true just before a direct WallpaperManager write. It is cleared either by the failure
     * handler or by the receiver once the change broadcast arrives.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Listens for ACTION_WALLPAPER_CHANGED, which onCreate registers and onDestroy unregisters.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The flag check means wallpaper changes made elsewhere produce no toast. Clearing the
            // flag limits each request to a single toast.
            if (Gallery37153.this.wallpaperPending) {
                Toast.makeText(context, com.garvevik.nebula.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery37153.this.wallpaperPending = false;
            }

        }
    }

    /**
     * These flags are static so the static nested ThumbnailHolder can read them when it decides
     * which menu entries to offer. They are computed once, when the class loads.
     */
    private static boolean wallpaperEnabled = !MarketLauncher.isWallpaperDisabled();
    private static boolean shareEnabled = true;

    /**
     * Shared by every instance and consulted by isParentReachable.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

    private Uri exportPhoto(int position, boolean createForWallpaper) {
        Uri returnUri = null;
        String photoPath = this.getPhotoPath(position);
        String fileName = null;
        String fileExt = null;
        File endFile = null;

        if (photoPath != "") {
            Uri originalUri = Uri.parse(photoPath);

            if (originalUri != null) {
                String filePath = originalUri.getLastPathSegment();
                // The extension is taken from the last dot onward, so a last segment of "a.png"
                // gives ".png".
                fileExt = filePath.substring(filePath.lastIndexOf("."));

                if (createForWallpaper) {
                    if (filePath != null && !"".equals(filePath)) {
                        fileName = "wallpaper";
                        fileExt = filePath.substring(filePath.lastIndexOf("."));
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else {
                    if (filePath != null && !"".equals(filePath)) {
                        fileName = filePath;
                    } else {
                        fileName = "image";
                        fileExt = ".jpg";
                    }
                }

                File outputDir = null;
                // getExternalStoragePublicDirectory only exists from Froyo on. Older releases
                // build the same Pictures path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Nebula Wallpapers");
                } else {
                    outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Nebula Wallpapers");
                }

                // The folder is created on the first export and reused after that.
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                String fileUrl = outputDir.getAbsolutePath();
                if (fileUrl != null) {
                    fileUrl = buildUniqueFileUrl(fileUrl, fileName, fileExt);
                }

                if (fileUrl != null) {
                    returnUri = Uri.parse(fileUrl);

                    if (returnUri != null) {
                        endFile = new File(returnUri.getPath());
                    }
                }

                if (endFile != null) {
                    try {
                        // The asset is opened as a file descriptor and copied byte for byte. The
                        // scan broadcast then lets MediaStore pick up the new file, which
                        // findMediaUri later looks up. IOExceptions are printed and not rethrown
                        // here.
                        copyAsset(getResources().getAssets().openFd(photoPath), endFile);
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            returnUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }

                }
            }
        }

        return returnUri;
    }

    /**
     * Returns a content Uri for a file by querying MediaStore for the row whose DATA column equals
     * the file's absolute path, then appending that row's _ID. When no row matches but the file
     * exists, it inserts a row holding just the path and returns the new Uri. Otherwise it returns
     * null. The finally block closes the cursor on every path, including the early returns.
     */
    private static Uri findMediaUri(Context context, File target) {
        String targetPath = target.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor query = resolver.query(baseUri, new String[] { MediaStore.Images.Media._ID },
            MediaStore.Images.Media.DATA + "=? ", new String[] { targetPath }, null);
        try {
            if (query != null && query.moveToFirst()) {
                int idColumnPos = query.getColumnIndex(MediaStore.Images.Media._ID);
                int id = query.getInt(idColumnPos);
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));
            } else if (target.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, targetPath);
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        } finally {
            if (query != null) {
                query.close();
            }
        }

        return null;
    }

    private static String buildUniqueFileUrl(String path, String name, String ext) {
        String filename = name + ext;
        File f = new File(path, filename);
        int n = 0;
        while (f.exists()) {
            n++;
            filename = name + n + ext;
            f = new File(path, filename);
        }

        return "file://" + path + File.separator + filename;
    }

    /**
     * Streams the asset into outputFile through an 8 KB buffer. Each stream is set to null after a
     * successful close, so the finally block does not close it again. On an IOException the error
     * is printed and rethrown, and finally closes whichever streams are still open.
     */
    private static void copyAsset(AssetFileDescriptor assetFile, File outputFile)
        throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] buffer = new byte[8192];

        try {
            inputStream = new BufferedInputStream(assetFile.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            int b;
            // read returns the number of bytes filled or -1 at end of stream. Writing only b bytes
            // keeps the last, partly filled chunk from adding stale buffer bytes.
            while ((b = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, b);
            }
            inputStream.close();
            inputStream = null;
            outputStream.close();
            outputStream = null;
        } catch (IOException ie) {
            ie.printStackTrace();
            throw ie;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
                throw ie;
            }
        }
    }

    /**
     * Maps a grid position to an asset path using the photo_files array. For example, entry
     * "p1.jpg" becomes "Gallery37153/gallery_0/p1.jpg". An empty entry returns "", which callers
     * treat as no usable image. The position must lie inside the array, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(int position) {
        Resources res = this.getResources();
        String[] fileNameList = res.getStringArray(com.garvevik.nebula.R.array.Gallery37153_photo_files);

        String baseResPath = "Gallery37153" + "/gallery_0";

        if (!fileNameList[position].equals("")) {
            return baseResPath + '/' + fileNameList[position];
        } else {
            return "";
        }
    }

    /**
     * Chooses how to apply the wallpaper. On releases before Gingerbread, when
     * WallpaperSupport.useChooser() is false, the asset is streamed straight into
     * WallpaperManager. Every other case goes through the exported-file chooser in
     * setWallpaperViaIntent.
     */
    private void setWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.useChooser()) {
            String photoPath = getPhotoPath(position);
            if (photoPath == "") {
                return; //bad file name for wallpaper
            }
            try {
                // The flag is set before setStream so the change broadcast, once it arrives, finds
                // it already true.
                wallpaperPending = true;
                InputStream wallpaperAsset = getResources().getAssets().open(photoPath);
                WallpaperManager manager = WallpaperManager.getInstance(this);
                manager.setStream(wallpaperAsset);
                wallpaperAsset.close();
                getActivityTitleForAnalytics();
            } catch (IOException ie) {
                wallpaperPending = false;
                Toast.makeText(this, com.garvevik.nebula.R.string.failed_to_set_wallpaper,
                    Toast.LENGTH_LONG).show();
            }

            return;
        } else {
            setWallpaperViaIntent(position);
            return;
        }
    }

    /**
     * Exports the asset, resolves its MediaStore Uri and launches an ACTION_ATTACH_DATA chooser
     * with read and write grants so the receiving app can open the image. If no activity can
     * handle the chooser, it uses WallpaperSupport's fallback when that is available. Otherwise it
     * streams the asset into WallpaperManager directly.
     */
    private void setWallpaperViaIntent(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        Intent setIntent;
        String photoPath = getPhotoPath(position);
        if (photoPath == "") {
            return; //bad file name for wallpaper
        }
        // wallpaperEnabled is true at this point because the method returned earlier otherwise, so
        // the copy is named as a wallpaper file.
        Uri photoUri = exportPhoto(position, wallpaperEnabled);
        Uri mediaUri = findMediaUri(this, new File(photoUri.getPath()));

        // When MediaStore yields no Uri, nothing is launched and no message is shown.
        if (mediaUri != null) {
            setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            setIntent.setDataAndType(mediaUri, "image/*");
            setIntent.putExtra("mimeType", "image/*");
            setIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The chooser wraps the attach intent, and NEW_TASK is added to the chooser itself
            // rather than to the inner intent.
            setIntent = Intent.createChooser(setIntent,
                getString(com.garvevik.nebula.R.string.set_as_chooser_title));
            setIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try {
                startActivity(setIntent);
            } catch (ActivityNotFoundException infe) {
                if (WallpaperSupport.canLaunchFallback()) {
                    WallpaperSupport.launchFallback(this);
                } else {
                    try {
                        if (photoPath != "") {
                            wallpaperPending = true;
                            InputStream wallpaperAsset = getResources().getAssets()
                                .open(photoPath);
                            WallpaperManager manager = WallpaperManager.getInstance(this);
                            manager.setStream(wallpaperAsset);
                            wallpaperAsset.close();
                            getActivityTitleForAnalytics();
                        }
                    } catch (IOException ie) {
                        wallpaperPending = false;
                        Toast.makeText(this, com.garvevik.nebula.R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                    } catch (NullPointerException npe) {
                    }
                }
            }
        }
    }

    //OnPhotoClickListener impl
    @Override
    public final void onPhotoClick(int position) {
        // Loads the detail activity class by name and starts it with the tapped position in
        // "index_position". CLEAR_TOP brings an existing instance of it forward instead of
        // stacking a new one. If the class cannot be found, the tap is ignored.
        Class<?> cl;
        try {
            cl = Class.forName("com.garvevik.nebula.Gallery37153_Content");
            Intent intent = new Intent(this, cl);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Uses the same string resource that onCreate puts in the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.garvevik.nebula.R.string.Gallery37153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
            com.garvevik.nebula.R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Menu items carry the adapter position as their item id and the action as their group id: 1
     * sets wallpaper, 2 does nothing, and 3 shares. An id of -1 (RecyclerView.NO_POSITION) and any
     * unknown group are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnVal = false;
        int selectedIndex = item.getItemId();

        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (!wallpaperEnabled) {
                        returnVal = true;
                        break;
                    }

                    // Check for runtime permissions
                    requestCode = 2;
                    // Both values are stored in fields because, when a permission prompt is
                    // needed, the wallpaper is set later in onRequestPermissionsResult.
                    selectedPosition = selectedIndex;
                    // Write access is needed because the chooser path exports the image into
                    // public external storage.
                    if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                        .PERMISSION_GRANTED) {

                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            // Show an explanation to the user; the permission is requested
                            // again once the positive button is pressed.

                            String message = getString(com.garvevik.nebula.R.string
                                .file_save_permission_request);
                            // One listener serves both buttons. Only the positive button requests
                            // the permission, so cancelling leaves the wallpaper unchanged.
                            DialogInterface.OnClickListener clickListener = new DialogInterface
                                .OnClickListener() {
                                @Override
                                public final void onClick(
                                    DialogInterface dialog, int buttonClicked) {
                                    if (buttonClicked == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(
                                            Gallery37153.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            requestCode);
                                    }
                                }
                            };

                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                            builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener).create().show();

                        } else {

                            // No explanation needed, we can request the permission.

                            ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                2);

                            // 2 is an app-defined int constant. The callback method gets the
                            // result of the request.
                        }
                    } else {
                        // Permission has already been granted

                        this.setWallpaper(selectedIndex);
                    }


                    // The item counts as handled whether the wallpaper was set now or deferred to
                    // the permission result.
                    returnVal = true;
                    break;
                case 2:
                    returnVal = true;
                    break;
                // Shares through a content Uri under the app's FileAssetProvider authority, built
                // from the asset path, with type image/jpeg whatever the file's extension. An
                // empty asset path leaves the intent null, so nothing is started.
                case 3:
                    if (!shareEnabled) {
                        returnVal = true;
                        break;
                    }

                    Intent intent = null;

                    if (shareEnabled) {
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("image/jpeg");

                        String shareAssetPath = getPhotoPath(selectedIndex);
                        if (shareAssetPath != "") {
                            intent.putExtra(
                                Intent.EXTRA_STREAM,
                                Uri.parse("content://com.garvevik.nebula.provider.FileAssetProvider/"
                                    + shareAssetPath));

                            intent = Intent.createChooser(intent,
                                getString(com.garvevik.nebula.R.string.share_using));
                        } else {
                            intent = null;
                        }
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }

                    returnVal = true;
                    break;
                default:
                    returnVal = super.onContextItemSelected(item);
                    break;
            }
        } else {
            returnVal = super.onContextItemSelected(item);
        }

        return returnVal;
    }

    /**
     * Assigned in onCreate from layoutType and the column count computed from the display.
     */
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    private int THUMBNAIL_SIZE = 0;
    private int columnCount = 0;

    /**
     * 1 selects a grid layout with spacing decoration. 0, or any other value, selects a vertical
     * list.
     */
    private int layoutType = 1;


    /**
     * Binds each name in photo_index_files to a square thumbnail. Image loading goes through
     * ImageCache and an ImageLoadTask, and the click listener is passed into each holder.
     * Positions here line up with the photo_files array that getPhotoPath reads for the full-size
     * assets.
     */
    public static final class ThumbnailAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ImageCache imageCache = null;

        int photoIndexFilesResId = com.garvevik.nebula.R.array.Gallery37153_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private OnPhotoClickListener clickListener;

        private int thumbnailSize;


        public ThumbnailAdapter(Context context, int size, OnPhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);

            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexFilesResId);

            thumbnailSize = size;
            clickListener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
            if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
                // The asset path is both the cache key and the view's tag. The tag is set before
                // the lookup and cleared only when a cached drawable is applied straight away. On
                // a cache miss, the task created above holds the view and path for getDrawable.
                String resPath = "Gallery37153" + "/gallery_0" + '/' + photoFiles[position];
                ImageLoadTask imageLoadTask = new ImageLoadTask(thumbnailHolder.thumbnail, resPath);
                thumbnailHolder.thumbnail.setTag(resPath);
                BitmapDrawable cachedDrawable = imageCache.getDrawable(resPath, imageLoadTask);
                if (cachedDrawable != null) {
                    thumbnailHolder.thumbnail.setImageDrawable(cachedDrawable);
                    thumbnailHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int viewType) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // attachToRoot is false because RecyclerView adds the item view itself.
            View itemView = inflater.inflate(com.garvevik.nebula.R.layout.index_grid_entry,
                viewGroup, false);

            ThumbnailHolder holder = new ThumbnailHolder(itemView,
                thumbnailSize, clickListener);
            return holder;
        }


        /**
         * Holds one grid cell. It routes taps to the click listener and builds the long-press menu
         * for that cell.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements
            View
            .OnClickListener, View.OnCreateContextMenuListener {

            private OnPhotoClickListener listener;

            ImageView thumbnail = null;

            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    // getAdapterPosition reads the position at click time, not at bind time, so it
                    // stays correct after items move.
                    int pos = getAdapterPosition();
                    listener.onPhotoClick(pos);
                }
            }

            public ThumbnailHolder(View itemView, int thumbnailSize, OnPhotoClickListener
                listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);

                // A context menu is attached only when at least one of its actions is enabled.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(com.garvevik.nebula.R.id.thumbnail);
                if (thumbnail != null) {
                    // The thumbnail is made square at the size computed in onCreate.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                        (thumbnailSize, thumbnailSize);
                    thumbnail.setLayoutParams(layoutParams);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v,
                                                  ContextMenu.ContextMenuInfo menuInfo) {
                // The item id of each entry is this position, and groups 1 and 3 match the cases
                // in onContextItemSelected.
                int index = getAdapterPosition();
                menu.setHeaderTitle(com.garvevik.nebula.R.string
                    .photo_context_menu_title);

                if (wallpaperEnabled) {
                    menu.add(1, index, 0, com.garvevik.nebula.R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {
                    menu.add(3, index, 0, com.garvevik.nebula.R.string.photo_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Gallery37153.navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Registers the wallpaper receiver first, reads the default index if it is still unset, then
     * sizes and fills the grid.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperReceiver, filter); // Register receiver

        if (defaultIndex == -1) {
            defaultIndex = ConfigReader.readDefaultIndex(this);
        }

        setToolbarTitle(com.garvevik.nebula.R.string.Gallery37153_activity_title);


        recyclerView = findViewById(com.garvevik.nebula.R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            //noinspection deprecation
            THUMBNAIL_SIZE = Math.min(display.getWidth() / 3, display.getHeight() / 3);
        	//noinspection deprecation
        	columnCount = display.getWidth() / THUMBNAIL_SIZE;
        	// Aims for about three thumbnails across the shorter screen side, then rounds the
        	// column count up. On 1000 by 1600, the size is min(333, 533) = 333, giving 3 columns.
        	// Because 3 is below 3.003, this becomes 4 columns, and the size is recomputed as 1000
        	// / 4 = 250. On 1080 by 1920, the count stays at 3 and the size is 360.
        	if (columnCount < (((double)display.getWidth()) / ((double)THUMBNAIL_SIZE))) {
        		++columnCount;
        	}
        	//noinspection deprecation
        	THUMBNAIL_SIZE = display.getWidth() / columnCount;

            RecyclerView.ItemDecoration itemDecoration;

            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }


            recyclerView.setLayoutManager(layoutManager);
            adapter = new ThumbnailAdapter(this, THUMBNAIL_SIZE, this);
            if (layoutType == 1) {
                // The 4.0f spacing applies only to the grid layout.
                itemDecoration = new GridSpacingDecoration(this, 4.0f);
                recyclerView.addItemDecoration(itemDecoration);
            }

            recyclerView.setAdapter(adapter);
        }

        // Loads an ad into the contentAdLayout container of the current layout.
        AdLoader.loadAd(this, findViewById(com.garvevik.nebula.R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed load targets the same container as onCreate.
        AdLoader.loadAd(this, findViewById(com.garvevik.nebula.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver is released when the activity
        // is destroyed.
        this.unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Set to 2 before a permission request. The dialog's listener reads it when the button is
     * clicked, not when the dialog is built.
     */
    int requestCode;
    private int selectedPosition;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 2 matches the wallpaper request. An empty grantResults array means the prompt was
        // cancelled, and then nothing happens. Other codes go to the superclass.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setWallpaper(selectedPosition);
                }
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The photo_index_main layout supplies the recycler and contentAdLayout views that
        // onCreate looks up. A missing recycler leaves the grid unbuilt.
        setContentView(com.garvevik.nebula.R.layout.photo_index_main);
    }
}
