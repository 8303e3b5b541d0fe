/*
 * Shows content as text in a TextView, and always passes useCache false. Downloads reach the
 * default branch, which reads the cached file as a string.
 */
package com.ralrorio.baseproject.app.content;

import android.widget.TextView;

import com.ralrorio.baseproject.gui.customviews.CustomTextView;

public class ContentText extends Content
{
	public ContentText(String key, String source, TextView view)
	{
		super(key, source, view);
	}
	public ContentText(String key, String source, boolean loadHttp, TextView view)
	{
		super(key, source, false, loadHttp, view);
	}
	@Override
	public boolean putContentInView(int type)
	{
		if(status==EXPIRED)
			return false;
		if(status==PAUSED)
			return true;
		try
		{
			switch(type)
			{
				// AS_NULL clears only a CustomTextView, so a plain TextView keeps its text. Status
				// still becomes READY.
				case AS_NULL:
					if(view instanceof CustomTextView)
						 ((CustomTextView)view).setText(null);
					break;
				case AS_OBJECT:
					if(view instanceof CustomTextView)
						 ((CustomTextView)view).setText(contentObject.toString());
					else
						((TextView)view).setText(contentObject.toString());
					break;
				// Covers AS_STREAM from downloads and any other unlisted type, reading the file
				// named by cachedFileName.
				default:
					if (view instanceof CustomTextView)
						((CustomTextView) view).setText(CacheManager.getAsString(cachedFileName));
					else
						((TextView) view).setText(CacheManager.getAsString(cachedFileName));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		status = READY;
		return true;
	}

	/**
	 * Returns key+".txt", which is not the cachedFileName used when drawing.
	 */
	@Override
	public String getFileName(String fileExtension)
	{
		return key+".txt";
	}
}
