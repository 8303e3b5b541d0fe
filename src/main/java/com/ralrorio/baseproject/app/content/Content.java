/*
 * Turns a source string into something to show in a View and passes it to putContentInView, which
 * subclasses override; the base version does nothing and returns false. load chooses a path by
 * prefix. Http sources are downloaded through HttpConnectionManager, then drawn as AS_STREAM on
 * the main thread. "@" references are resolved through PropertyManager, whose listener calls load
 * again with the resolved value. Any other value is drawn directly as AS_OBJECT. cancel
 * unregisters the property listener and sets EXPIRED, and the subclasses check that status to
 * ignore late callbacks.
 */
package com.ralrorio.baseproject.app.content;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.app.firebase.FirestoreManager;
import com.ralrorio.baseproject.util.Util;

public class Content
{
	/**
	 * Status values. EXPIRED is set by cancel, and PAUSED makes subclasses skip drawing while
	 * still reporting success.
	 */
	public static final byte UNLOADED = 0;
	public static final byte READY = 1;

	public static final byte PAUSED = 2;

	public static final byte EXPIRED = 3;
	public String key;
	public boolean useCache = false;
	public boolean loadHttp = true;
	boolean deepReplacement = true;

	protected int defaultResId = 0;

	public byte status = UNLOADED;
	/**
	 * Set to the md5 of the source plus ".fil", then recomputed by loadFromURL for the URL
	 * actually downloaded. That way it follows the result of "@" resolution.
	 */
	public String cachedFileName;
	public void setSource(String source) {
		this.source = source;
	}

	String source;
	Object contentObject;
	/**
	 * These values are the type argument to putContentInView and tell it whether to read the cache
	 * file, contentObject or nothing.
	 */
	public static final byte AS_NULL = 0;
	public static final byte AS_STREAM = 1;
	public static final byte AS_TEXT = 2;
	public static final byte AS_FILE = 3;
	public static final byte AS_OBJECT = 4;

	View view;

	/**
	 * Holds the last "@" source passed to PropertyManager. The "@" branch is skipped when load
	 * receives that same String object again.
	 */
	String lastSource = null;

	/**
	 * Every constructor ends with load, so putContentInView may run on a subclass before the
	 * subclass constructor body finishes. It can rely only on fields set here.
	 */
	public Content(String key, String source, View view)
	{
		this.key = key;
		this.view = view;
		this.source = source;
		this.cachedFileName = Util.md5(source)+".fil";
		if(this instanceof ContentText)
			deepReplacement = false;
		load(source);
	}
	public Content(String key, String source, boolean useCache, View view)
	{
		this.key = key;
		this.view = view;
		this.source = source;
		this.useCache = useCache;
		this.cachedFileName = Util.md5(source)+".fil";
		if(this instanceof ContentText)
			deepReplacement = false;
		load(source);
	}
	/**
	 * Passes defaultResId 0, which means no placeholder resource.
	 */
	public Content(String key, String source, boolean useCache, boolean loadHttp, View view)
	{
		this(key, source, useCache, loadHttp, 0, view);
	}
	public Content(String key, String source, boolean useCache, boolean loadHttp, int defaultResId, View view)
	{
		this.key = key;
		this.view = view;
		this.source = source;
		this.useCache = useCache;
		this.loadHttp = loadHttp;
		this.defaultResId = defaultResId;
		this.cachedFileName = Util.md5(source)+".fil";
		if(this instanceof ContentText)
			deepReplacement = false;
		load(source);
	}
	public String getFileName(String fileExtension)
	{
		return null;
	}
	public void cancel()
	{
		PropertyManager.removeListener(source, "content"+key);
		status = EXPIRED;
	}

	public void load(String source)
	{
		if(source.startsWith("http") && loadHttp)
		{
			loadFromURL(source);
		}
		else if(source.startsWith("file:///") || source.startsWith("content://") || source.matches("([a-z]{1}[A-Za-z\\d_-]*\\/)*+([a-z]{1}[a-zA-Z0-9_-]*\\.(jpg|png|jpeg))"))
			loadFromAsset(source);
		else if(source.startsWith("@") && source!=lastSource)
		{
			// POSTPONE LOADING AFTER PROPERTY IS READY
			// AND REGISTER LISTENER TO LOAD PROPER CONTENT AFTER PROPERTY CHANGES.
			PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener() {
				@Override
				public void onPropertyReady(String key, Object value)
				{

					// A null property value clears the view through AS_NULL.
					if(value==null) {
						putContentInView(Content.AS_NULL);
						return;
					}
					String stringVal = value.toString();
					// A quoted value such as "abc" (with the quote characters) becomes abc before
					// it is loaded again.
					if(stringVal.startsWith("\"") && stringVal.endsWith("\""))
						stringVal = stringVal.substring(1, stringVal.length()-1);

					// INJECT PROPER VALUE TO PARENT CONTENT
					load(stringVal);
				}
			};
			// Both a one-off get and a persistent listener are registered under the tag
			// "content"+key, which is the same tag that cancel removes.
			lastSource = source;
			PropertyManager.get(source, view.getContext(), listener, "content"+key);
			PropertyManager.addPropertyListener(source, listener, "content"+key);
		}
		else
		{
			contentObject = source;
			putContentInView(AS_OBJECT);
		}
	}
	public void loadFromURL(String url)
	{
		cachedFileName = Util.md5(url)+".fil";
		HttpConnectionManager.load(url, useCache, new HttpConnectionManager.ConnectionListener() {
			@Override
			public void onDownloaded(String cachedFileName)
			{
				// The callback may arrive off the UI thread, so drawing is posted to the main
				// looper. The file name it receives is ignored, and the cachedFileName field is
				// used instead. A download error leaves the view unchanged.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						putContentInView(AS_STREAM);
					}
				});
			}

			@Override
			public void onDownloadError() {

			}
		});
	}

	/**
	 * The path is stored unchanged, and the subclass decides whether it is an asset, a file or a
	 * content URI.
	 */
	public void loadFromAsset(final String path)
	{
		contentObject = path;
		putContentInView(AS_OBJECT);
	}
	public boolean removeContentFromView()
	{
		return false;
	}
	public boolean putContentInView(int type)
	{
		return false;
	}
	/**
	 * Stores a value delivered from any thread and draws it on the main thread.
	 */
	public void onValueReady(String value)
	{
		contentObject = value;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				putContentInView(Content.AS_OBJECT);
			}
		});
	}

	/**
	 * Drops the first 20 characters of source and passes the rest to FirestoreManager.read
	 * together with this instance.
	 */
	private void loadFromFirestore()
	{
		FirestoreManager.prepare();
		FirestoreManager.read(this, source.substring(20));
	}
}
