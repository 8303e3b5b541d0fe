/*
 * Resolves a source through PropertyManager and passes a Bitmap to an ImageLoaderListener, without
 * needing a view. The loader is its own property listener. onPropertyReady strips quotes and then
 * dispatches by prefix the way Content.load does: http is downloaded and decoded on the main
 * thread, a file, content or relative image path is decoded at once, and "@" is requested again.
 * Values matching none of these branches are dropped, and the listener is never called for them.
 */
package com.ralrorio.baseproject.app.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.Util;
import com.dradafen.abundancia.CustomApplication;

import java.io.FileDescriptor;

public class ImageLoader implements PropertyManager.PropertyListener
{
    /**
     * cachedFileName is set by loadFromURL and read later inside the download callback.
     */
    String source, cachedFileName;
    String lastSource;
    ImageLoaderListener listener;
    boolean useCache;

    public ImageLoader(String source, boolean useCache, ImageLoaderListener listener)
    {
        this.source = source;
        this.useCache = useCache;
        this.listener = listener;
        load(source);
    }
    /**
     * Every source goes through PropertyManager under the tag "source", even a plain URL.
     */
    private void load(String source)
    {
        PropertyManager.get(source,  CustomApplication.instance.getApplicationContext(), this, "source");
    }

    @Override
    public void onPropertyReady(String key, Object o) {
        String v = o.toString();
        if(v.startsWith("\"") && v.endsWith("\""))
            v = v.substring(1, v.length()-1);
        if(v.startsWith("http"))
        {
            loadFromURL(v);
        }
        else if(v.startsWith("file:///") || v.startsWith("content://") || v.matches("([a-z]{1}[A-Za-z\\d_-]*\\/)*+([a-z]{1}[a-zA-Z0-9_-]*\\.(jpg|png|jpeg))"))
        {
            loadFromAsset(v);
        }
        else if (v.startsWith("@") && v != lastSource) {
            lastSource = v;
            PropertyManager.get(v, CustomApplication.instance.getApplicationContext(), this, "source");
        }

    }

    /**
     * The field is read when the posted runnable runs, so a later loadFromURL call changes which
     * file gets decoded. A download error is ignored, and the listener is not called.
     */
    public void loadFromURL(String url)
    {
        cachedFileName = Util.md5(url)+".fil";
        HttpConnectionManager.load(url, useCache, new HttpConnectionManager.ConnectionListener() {
            @Override
            public void onDownloaded(String cachedFileName)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the cached file is missing, getStream returns null and the listener
                        // may receive a null bitmap.
                        Bitmap bitmap = BitmapFactory.decodeStream(CacheManager.getStream(ImageLoader.this.cachedFileName));
                        if(listener!=null)
                            listener.onImageLoaded(bitmap);
                    }
                });
            }

            @Override
            public void onDownloadError() {

            }
        });
    }

    /**
     * Runs on the calling thread. The listener is skipped when decoding yields null or throws.
     */
    public void loadFromAsset(final String path)
    {
        try
        {
            Bitmap bitmap = null;
            if(!path.startsWith("content") && !path.startsWith("file://"))
                bitmap = BitmapFactory.decodeStream(CustomApplication.instance.getAssets().open(path));
            else
            {
                ParcelFileDescriptor parcelFileDescriptor = CustomApplication.instance.getContentResolver().openFileDescriptor(Uri.parse(path), "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                parcelFileDescriptor.close();
            }
            if(bitmap!=null) {
                if(listener!=null)
                    listener.onImageLoaded(bitmap);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
