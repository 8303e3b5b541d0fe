/*
 * Keeps one Content per key in a singleton that is created on first use. add first cancels the
 * content already held for the key, so its late results cannot overwrite the view. It then
 * resolves the value through PropertyManager and, once ready, builds a ContentText, ContentImage
 * or ContentVideo according to the view's type, replacing the map entry. The six-argument add
 * passes its defaultResId to the five-argument add through a shared field that is reset to 0 after
 * one use.
 */
package com.ralrorio.baseproject.app.content;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralrorio.baseproject.app.data.PropertyManager;

import java.util.HashMap;

public class ContentLoader
{
    private static ContentLoader instance;
    HashMap<String, Content> contents = new HashMap<String, Content>();
    /**
     * A one-shot handoff from the six-argument add, read and cleared by the next five-argument
     * add.
     */
    protected int defaultResId = 0;
    public static void init()
    {
        instance = new ContentLoader();
    }

    public static void add(String key, Object value, int defaultResId, boolean useCache, boolean loadHttp, View view)
    {
        if(instance==null)
            instance = new ContentLoader();

        instance.defaultResId = defaultResId;
        add(key, value, useCache, loadHttp, view);
    }

    public static void add(
            final String key,
            Object value,
            final boolean useCache,
            final boolean loadHttp,
            final View v)
    {
        if(instance==null)
            instance = new ContentLoader();

        // CANCEL CONTENT FETCH FOR THIS KEY IF IT WAS PREVIOUSLY DONE
        Content existingContent = instance.contents.get(key);
        // The cancelled entry stays in the map until the listener replaces it.
        if(existingContent!=null)
            existingContent.cancel();

        // THE DEFAULT RESOURCE SET BY THE CALLER, IF ANY, IS FOR THIS CONTENT ONLY
        final int defaultResId = instance.defaultResId;
        // Reset so that a later plain add does not inherit the placeholder.
        instance.defaultResId = 0;

        // PREPARE TO LISTEN FOR FRESH CONTENT AND FILL THE VIEW
        PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener()
        {
            @Override
            public void onPropertyReady(String prop, Object value)
            {
                // The resolved value becomes the Content source, which may itself be a URL, a path
                // or an "@" reference.
                String path = value.toString();

                Content content = null;
                // TextView is tested first, so its subclasses get text content. ContentText
                // ignores useCache and defaultResId. A view matching none of the three types
                // stores nothing.
                if(v instanceof TextView)
                    content = new ContentText(key, path, loadHttp, (TextView)v);
                else if(v instanceof ImageView)
                {
                    content = new ContentImage(key, path, useCache, loadHttp, defaultResId, (ImageView)v);
                }
                else if(v instanceof VideoView)
                {
                    content = new ContentVideo(key, path, loadHttp, defaultResId, (VideoView) v);
                }
                if(content!=null)
                    instance.contents.put(key, content);
            }
        };

        // The request is made under the tag "what".
        PropertyManager.getKey(value, v.getContext(), listener, "what");
    }

    /**
     * Does nothing when the loader was never created or the key is unknown.
     */
    public static void cancel(String key)
    {
        if(instance==null)
            return;

        Content content = instance.contents.get(key);
        if(content!=null)
        {
            content.cancel();
            instance.contents.remove(key);
        }
    }
}
