/*
 * Hosts a single JavaScript-enabled WebView, "abundancia1", that loads its start page through a
 * PropertyManager lookup and treats some link URLs as commands instead of navigation.
 * prepareWebView picks how to load the value that lookup returns. It records the content's origin,
 * its current location and its base path in three maps keyed by view name. It then installs a
 * WebViewClient that runs page-issued events only while the current page's origin still matches
 * the recorded one. Other links are routed through a location-changed event before loading, and
 * getElementProperty exposes the recorded location as "abundancia1.url".
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class Tab1Fragment extends BaseFragment {


    /**
     * View key to base URL of the loaded file content, used to turn later file: URLs into paths
     * relative to it.
     */
    HashMap<String, String> relativeURL = new HashMap<>();

    /**
     * View key to the last known location, as loaded or navigated to; read back by
     * getElementProperty.
     */
    HashMap<String, String> componentsURL = new HashMap<>();

    /**
     * View key to the origin of the content that was loaded, compared against the live page before
     * page-issued events are allowed to run.
     */
    private final HashMap<String, String> loadedOrigin = new HashMap<>();

    private static String originOf(String url) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) return null;
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (scheme.equals("http") || scheme.equals("https")) {
            String authority = uri.getAuthority();
            return authority == null ? null : scheme + "://" + authority.toLowerCase(Locale.ROOT);
        }
        return scheme;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_tab1, container, false);
        // Built once here and handed to prepareWebView, which runs it for each link the WebView
        // would otherwise follow.
        Event onLocationChanged = new Event(Event.getEvent("abundancia1.onlocationchanged", v.getContext()), CustomApplication.instance.currentActivity, v.getContext());
        // No zoom and no page-loaded or load-error events; the start page comes from resolving
        // "tab1.html".
        prepareWebView("abundancia1", v.findViewById(R.id.abundancia1), "Abundancia.zip", "tab1.html", false, null, null, onLocationChanged);
        loadFromSource();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void refresh(String source) {
        loadFromSource();
    }

    @Override
    public boolean onBackPressed() {
        // WebView history is walked back first; the fragment handles back only when the WebView
        // has no earlier page.
        if (((WebView) v.findViewById(R.id.abundancia1)).canGoBack()) {
            ((WebView) v.findViewById(R.id.abundancia1)).goBack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean getElementProperty(String source, PropertyManager.PropertyListener listener, String tag) {
        if (source == null) {
            listener.onPropertyReady(tag, null);
            return false;
        }

        source = source.replace("@element.", "");
        switch (source) {
            case "abundancia1.url":
                // Returns whatever location prepareWebView or link handling last stored, which may
                // be null before any load.
                listener.onPropertyReady(tag, componentsURL.get("abundancia1"));
                return true;
        }
        return super.getElementProperty(source, listener, tag);
    }

    @Override
    public void setElementProperty(String source, Object value) {
        switch (source) {
        }
        super.setElementProperty(source, value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void prepareWebView(final String key, final WebView webView, String zipSource, String urlSource, final boolean displayZoomControls, final Event onPageLoaded, final Event onLoadError, final Event onLocationChanged) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Runs each time the URL source delivers a value, so the loaded page and all three maps
        // follow the latest value.
        PropertyManager.PropertyListener propertyListener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String tag, Object value) {
                String url = null;
                url = value == null ? null : value.toString();
                // A null value blanks the view and drops the recorded origin, so events from
                // whatever page is showing no longer match.
                if (url == null) {
                    loadedOrigin.remove(key);
                    webView.loadUrl("about:blank");
                } else {
                    if (url.startsWith("http")) {
                        loadedOrigin.put(key, originOf(url));
                        webView.loadUrl(url);
                        componentsURL.put(key, url);
                    } else if (url.startsWith("@assets")) {
                        // Removes the 8-character "@assets/" prefix; the base path keeps
                        // everything up to the first slash at or after index 8 of what remains, so
                        // "web/pages/index.html" gives "web/pages/", and with no such slash it is
                        // empty.
                        String file = url.substring(8);
                        String relativePath = file.substring(0, file.indexOf('/', 8) + 1);
                        loadedOrigin.put(key, "file");
                        webView.loadUrl("file:///android_asset/" + file);
                        componentsURL.put(key, url.substring(8));
                        relativeURL.put(key, "file:///android_asset/" + relativePath);
                    } else if (url.endsWith(".html")) {
                        loadedOrigin.put(key, "file");
                        webView.loadUrl("file:///android_asset/cdz/web/" + zipSource + "/" + url);
                        componentsURL.put(key, url);
                        relativeURL.put(key, "file:///android_asset/cdz/web/" + zipSource + "/");
                    } else {
                        // Anything else is treated as literal HTML markup, and its origin is
                        // recorded as "data".
                        loadedOrigin.put(key, "data");
                        webView.loadData(url, "text/html; charset=utf-8", "UTF-8");
                        componentsURL.put(key, url);
                    }
                }
                // A fresh client is installed on every value, replacing the previous one, so it
                // always closes over the current key and events.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (onPageLoaded != null)
                            onPageLoaded.execute(null);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        if (onLoadError != null)
                            onLoadError.execute(null);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if (onLoadError != null)
                            onLoadError.execute(null);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // JSON-looking URLs are inline event definitions; they run only while the
                        // page origin matches the recorded one, but are always consumed so the
                        // WebView never tries to load them.
                        if (url.startsWith("{") || url.startsWith("[")) //event arguments
                        {
                            Event event = new Event(url, null, view.getContext());
                            if (originOf(view.getUrl()) != null && originOf(view.getUrl()).equals(loadedOrigin.get(key)))
                                event.execute(null);
                            return true;
                        } else if (url.startsWith("https://codoozer.functions/")) {
                            // the rest of the URL is a URL-encoded JSON array describing the event to run
                            String pageOrigin = originOf(view.getUrl());
                            if (pageOrigin != null && pageOrigin.equals(loadedOrigin.get(key))) try {
                                // Drops the prefix's 27 characters and URL-decodes the rest as a
                                // JSON array; a malformed array is logged and the URL is still
                                // consumed.
                                Event event = new Event(new JSONArray(URLDecoder.decode(url.substring(27))), null, webView.getContext());
                                event.execute(null);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        } else if (url.startsWith("external://")) {
                            CustomApplication.instance.openBrowser(url.substring(11));
                            return true;
                        } else if (onLocationChanged != null) {
                            String location = url;
                            if (url.startsWith("file:")) {
                                String relative = relativeURL.get(key);
                                // File URLs are stored relative to the base recorded at load, so
                                // ".../Abundancia.zip/page2.html" becomes "page2.html".
                                location = url.substring(relative.length());
                            }
                            componentsURL.put(key, location);
                            final String finalUrl = url;
                            // The URL is loaded only after the event succeeds, and only if it does
                            // not ask to block web navigation; on failure the page stays where it
                            // is.
                            onLocationChanged.execute(new Event.EventListener() {
                                @Override
                                public void onSuccess() {
                                    if (!onLocationChanged.shouldPreventWebNavigation())
                                        webView.loadUrl(finalUrl);
                                }

                                @Override
                                public void onFailed() {

                                }
                            });
                            return true;
                        }
                        // Reached only when no location-changed event was given, letting the
                        // WebView follow the link itself.
                        return false;
                    }
                });
            }
        };
        // Sources starting with "@asset" are resolved with getKey, all others with get; both
        // deliver the result to the same listener.
        if (urlSource.startsWith("@asset"))
            PropertyManager.getKey(urlSource, webView.getContext(), propertyListener, "componentweb");
        else
            PropertyManager.get(urlSource, webView.getContext(), propertyListener, "componentweb");
        if (displayZoomControls) {
            // Enables pinch zoom while hiding the on-screen zoom buttons.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
    }

    private void loadFromSource() {
    }
}
