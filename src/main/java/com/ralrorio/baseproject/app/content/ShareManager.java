/*
 * Starts Android share intents for a value resolved through PropertyManager. share tries
 * shareAsset first and, if that returns false, sends the value as plain text through sharePlain.
 * shareBinary sends a URI as a JPEG stream and is not used by share.
 */
package com.ralrorio.baseproject.app.content;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.dradafen.abundancia.CustomApplication;

public class ShareManager
{
	public static void share(String key, Context ctx)
	{
		PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener()
		{
			@Override
			public void onPropertyReady(String key, Object value)
			{
				// A null value shares nothing, and exceptions here are swallowed.
				if(value==null)
					return;
				try
				{
					String path = value.toString();
					if(shareAsset(path))
						return;
					sharePlain(path);
				}
				catch(Exception e) {}
			}
		};
		PropertyManager.get(key, ctx, listener, "share");
	}
	/**
	 * Returns false for http values, so URLs are shared as text.
	 */
	public static boolean shareAsset(String path)
	{
		if(path.startsWith("http"))
			return false;

		boolean shared = false;
		try
		{
			Uri fileToShare = null;
			Context context = CustomApplication.instance.getApplicationContext();
			if(path.startsWith("file://") || path.startsWith("content://"))
				fileToShare = Uri.parse(path);
			else
				fileToShare = Uri.parse("content://" + context.getPackageName() + "/" + path);

			// Validate path and file
			final String[] FILE_PATH_DETECTION_PROJECTION = { MediaStore.MediaColumns.DATA };
			// The query only checks that the resolver answers; no rows are read. A null cursor
			// leaves shared false, which triggers the text fallback.
			final Cursor cursor = CustomApplication.instance.getContentResolver().query(
					fileToShare, FILE_PATH_DETECTION_PROJECTION, null, null, null);
			if(cursor!=null)
			{
				cursor.close();
				// The extension comes from the URL. An unknown extension gives a null MIME type.
				String extension = MimeTypeMap.getFileExtensionFromUrl(fileToShare.toString());
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType(mimeType);
				shareIntent.putExtra(Intent.EXTRA_STREAM, fileToShare);

				// Started from the current activity, with no chooser and no NEW_TASK flag.
				CustomApplication.instance.currentActivity.startActivity(shareIntent);

				shared = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return shared;
	}

	/**
	 * Started from the application context, which is why the chooser carries
	 * FLAG_ACTIVITY_NEW_TASK. The chooser title is null.
	 */
	public static void sharePlain(String path)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, path);
		shareIntent.setType("text/plain");
		Intent chooserIntent = Intent.createChooser(shareIntent, null);
		chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CustomApplication.instance.startActivity(chooserIntent);
	}
	/**
	 * Always sends type image/jpeg, whatever the file is, and opens no chooser.
	 */
	public static void shareBinary(String path)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
		shareIntent.setType("image/jpeg");
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CustomApplication.instance.startActivity(shareIntent);
	}
}
