/*
 * Serves files bundled in the app's assets through a content URI. openAssetFile looks up the asset
 * named by the URI's last path segment and hands back its AssetFileDescriptor. The query, type,
 * insert, delete and update overrides return null or zero, except the six-argument query, which
 * defers to FileProvider.
 */
package com.ralrorio.baseproject.util;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.core.content.FileProvider;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AssetsProvider extends FileProvider {
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }


    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetManager am = getContext().getAssets();
        String path = uri.getLastPathSegment();
        if (path == null) {
            throw new FileNotFoundException();
        }
        AssetFileDescriptor afd = null;

        // An IOException from openFd, such as for a name that is not in assets, is rethrown as
        // FileNotFoundException carrying the path, the only checked exception this override
        // declares.
        try {
            afd = am.openFd(path);
        } catch (IOException e) {
            e.printStackTrace();
            throw new FileNotFoundException(path);
        }

        return afd;
    }
}
