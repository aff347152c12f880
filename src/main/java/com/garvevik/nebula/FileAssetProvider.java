/*
 * Serves files packaged in the app's assets through content URIs, using the URI path without its
 * leading slash as the asset name. onCreate must run first, because it sets the AssetManager that
 * the open and query methods use. Both open methods hand back an asset file descriptor. query
 * builds a single-row cursor that holds the name, the size when it is known, a fixed JPEG type and
 * a data value. The insert, update, delete and openFile methods change nothing and return 0 or
 * null.
 */
package com.garvevik.nebula;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set once in onCreate and read by every open and query call.
     */
    private AssetManager assets;

    /**
     * Formats a string resource with the URI to give the text of each FileNotFoundException thrown
     * below.
     */
    private static String errorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri  uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the JPEG type, whatever asset it names.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Strips the leading slash, so a path like /images/a.jpg becomes the asset name
        // images/a.jpg. A null or empty path gives null.
        final String uriPath = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        if (uriPath == null) {
            throw new FileNotFoundException(errorMessage(uri));
        } else {
            try {
                // openFd throws IOException for a missing asset or one stored compressed in the
                // package. That exception is turned into FileNotFoundException.
                return assets.openFd(uriPath);
            } catch (IOException e) {
                throw new FileNotFoundException(errorMessage(uri));
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri url, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Same path handling and lookup as openAssetFile; the MIME filter and options are not
        // consulted.
        final String uriPath = TextUtils.isEmpty(url.getPath()) ? null : url.getPath().substring(1);
        if (uriPath == null) {
            throw new FileNotFoundException(errorMessage(url));
        } else {
            try {
                return assets.openFd(uriPath);
            } catch (IOException e) {
                throw new FileNotFoundException(errorMessage(url));
            }
        }
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        final String uriPath = TextUtils.isEmpty(url.getPath()) ? null : url.getPath().substring(1);
        // Stays 0 when the path is empty or the asset can't be opened.
        long length = 0;
        try {
            if (uriPath != null) {
                AssetFileDescriptor openFd;
                if ((openFd = assets.openFd(uriPath)) != null) {
                    length = openFd.getLength();
                    try {
                        // Only the length was wanted, so the descriptor is closed at once and any
                        // failure to close is ignored.
                        openFd.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        } catch (IOException ignore) {
        }
        // The size column is left out when the length is unknown
        final String[] projection = length == 0
                ? new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA}
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        final MatrixCursor c = new MatrixCursor(projection);
        // Display name and data both hold the last path segment, so images/a.jpg gives a.jpg. A
        // zero-byte asset also loses its size column.
        c.addRow(length == 0
                ? new Object[]{url.getLastPathSegment(), "image/jpeg", url.getLastPathSegment()}
                : new Object[]{url.getLastPathSegment(), length, "image/jpeg", url.getLastPathSegment()});
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
