/*
 * Plays content in a VideoView by URI. Downloaded files are passed as a file Uri from the cache,
 * and other values are parsed as URIs. useCache is always false, and this class never sets status
 * to READY.
 */
package com.ralrorio.baseproject.app.content;

import android.net.Uri;
import android.widget.VideoView;

public class ContentVideo extends Content
{
	public ContentVideo(String key, String source, VideoView view)
	{
		super(key, source, view);
	}
	public ContentVideo(String key, String source, boolean loadHttp, int defaultResId, VideoView view)
	{
		super(key, source, false, loadHttp, defaultResId, view);
	}
	@Override
	public boolean putContentInView(int type)
	{
		if(status==EXPIRED)
			return false;
		if(status==Content.PAUSED)
			return true;
		try
		{
			switch(type)
			{
				case AS_STREAM:
					// getAsUri returns null when the cached file is missing.
					Uri videoUrl = CacheManager.getAsUri(getFileName(null));
					((VideoView)view).setVideoURI(videoUrl);
					break;
				// The cached text is a URL, which is downloaded again.
				case AS_TEXT:
					String path = CacheManager.getAsString(getFileName(null));
					loadFromURL(path);
					break;
				case AS_OBJECT:
					if(contentObject instanceof Uri)
						((VideoView)view).setVideoURI((Uri)contentObject);
					else
						((VideoView)view).setVideoURI(Uri.parse(contentObject.toString()));
					break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns cachedFileName for null or an "mp4" suffix, and null otherwise.
	 */
	@Override
	public String getFileName(String fileExtension)
	{
		if(fileExtension == null)
			return cachedFileName;
		if(fileExtension.endsWith("mp4"))
			return cachedFileName;
		return null;
	}
}
