/*
 * Shows content in an ImageView. Downloaded files are decoded from the cache, while other values
 * are decoded from a content or file URI, or from the app's assets. removeContentFromView shows
 * defaultResId when it is positive and otherwise clears the image.
 */
package com.ralrorio.baseproject.app.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.dradafen.abundancia.CustomApplication;

import java.io.FileDescriptor;
import java.io.InputStream;

public class ContentImage extends Content
{
	public ContentImage(String key, String source, ImageView view)
	{
		super(key, source, view);
	}
	public ContentImage(String key, String source, boolean useCache, ImageView view)
	{
		super(key, source, useCache, view);
	}
	public ContentImage(String key, String source, boolean useCache, boolean loadHttp, int defaultResId, ImageView view)
	{
		super(key, source, useCache, loadHttp, defaultResId, view);
	}
	@Override
	public boolean removeContentFromView()
	{
		if(defaultResId>0)
			((ImageView)view).setImageResource(defaultResId);
		else
			((ImageView)view).setImageBitmap(null);
		return true;
	}
	@Override
	public boolean putContentInView(int type)
	{
		// An expired instance returns false and a paused one returns true; neither touches the
		// view.
		if(status==EXPIRED)
			return false;
		if(status==Content.PAUSED)
			return true;
		try
		{
			Bitmap bitmap = null;
			switch(type)
			{
				case AS_STREAM:
					// getFileName(null) returns cachedFileName, and try-with-resources closes the
					// stream after decoding.
					try(InputStream stream = CacheManager.getStream(getFileName(null))) {
						bitmap = BitmapFactory.decodeStream(stream);
					}
					((ImageView)view).setImageBitmap(bitmap);
					// Only this case sets READY.
					status = READY;
					break;
				case AS_TEXT:
					// The cached file holds a URL as text, so this case starts a second download.
					String path = CacheManager.getAsString(getFileName(null));
					loadFromURL(path);
					break;
				case AS_OBJECT:
					if(contentObject instanceof Uri)
					{
						ParcelFileDescriptor parcelFileDescriptor = CustomApplication.instance.getContentResolver().openFileDescriptor((Uri)contentObject, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
						parcelFileDescriptor.close();
					}
					else if(!contentObject.toString().startsWith("content") && !contentObject.toString().startsWith("file://"))
						bitmap = BitmapFactory.decodeStream(CustomApplication.instance.getAssets().open(contentObject.toString()));
					else
					{
						ParcelFileDescriptor parcelFileDescriptor = CustomApplication.instance.getContentResolver().openFileDescriptor(Uri.parse(contentObject.toString()), "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
						parcelFileDescriptor.close();
					}
					// A failed decode leaves the current image in place.
					if(bitmap!=null) {
						((ImageView) view).setImageBitmap(bitmap);
					}
					break;
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a missing asset or an unreadable URI, returns false.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns cachedFileName for null or for suffixes jpeg, png and bmp, and null otherwise. For
	 * example, "x.png" gives cachedFileName and "x.gif" gives null.
	 */
	@Override
	public String getFileName(String fileExtension)
	{
		if(fileExtension == null)
			return cachedFileName;
		if(fileExtension.endsWith("jpeg"))
			return cachedFileName;
		if(fileExtension.endsWith("png"))
			return cachedFileName;
		if(fileExtension.endsWith("bmp"))
			return cachedFileName;
		return null;
	}


}
