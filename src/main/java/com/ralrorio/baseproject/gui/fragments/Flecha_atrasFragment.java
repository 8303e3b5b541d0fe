package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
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

import org.json.JSONArray;

public class Flecha_atrasFragment extends BaseFragment {


    HashMap<String,String> relativeURL = new HashMap<String, String>();
    /**
     * Latest source per web view key. It is written on the first load and again on every
     * intercepted navigation, and read back by getElementProperty for "atras1.url".
     */
    HashMap<String,String> componentsURL = new HashMap<String, String>();
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_flecha_atras, container, false);


        // Built once and passed as the location-changed event. The ready and error events are
        // passed as null, so page-finished and load errors trigger nothing for this view.
        final Event atras1chev = new Event(Event.getEvent("atras1.onlocationchanged",v.getContext()),CustomApplication.instance.currentActivity,v.getContext());
        prepareWebView("atras1",(WebView) v.findViewById(R.id.atras1), "Abundancia.zip" , "@property.destURL",false,null,null,atras1chev);

        loadFromSource();
        return v;
    }

    private void loadFromSource() {

    }


    @Override
    public void onDetach() {
        super.onDetach();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    




    @Override
    public void onClick(@NonNull View view) {
        switch (view.getId()) {
        }
    }


    @Override
    public void refresh(String unique_name) {
        loadFromSource();
    }

    @Override
    public boolean onBackPressed() {
        // A back press is consumed by the WebView's own history while it has any; only when there
        // is nothing to go back to does the base class handle it.
        if (((WebView) v.findViewById(R.id.atras1)).canGoBack()) { // si puede ir atras ...
            ((WebView) v.findViewById(R.id.atras1)).goBack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean getElementProperty(String property, PropertyManager.PropertyListener listener, String unique_name)
    {
        if (property == null) {
            listener.onPropertyReady(unique_name, null);
            return false;
        }

        // Dropping the prefix lets both "@element.atras1.url" and "atras1.url" reach the same
        // case.
        property = property.replace("@element.", "");

        switch (property)
        {
            case "atras1.url":{
                // This stays null until a source has been recorded, for example when the property
                // value was null and about:blank was loaded instead.
                String src = componentsURL.get("atras1");
                listener.onPropertyReady(unique_name, src);
                return true;
            }
        }
        return super.getElementProperty(property, listener, unique_name);
    }

    @Override
    public void setElementProperty(String property, Object propertyValue) {
        switch (property)
        {

        }

        super.setElementProperty(property, propertyValue);
    }





    /**
     * Settings are applied at once, but the page load and the WebViewClient are both set inside
     * the property callback, so no client is installed until the source value arrives.
     */
    private void prepareWebView(final String key, final WebView webView, final String folder, String src, boolean zoom,
                                final Event onready,final Event onError,final Event onlocationchanged) {

        // JavaScript, script-opened windows and DOM storage are enabled before any content is
        // loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String unique_name, Object object) {
                // Any value type is turned into a string; a null value loads a blank page and
                // records nothing.
                String src = object==null?null:object.toString();
                if (src == null) {
                    webView.loadUrl("about:blank");
                } else if (src.startsWith("http")) {
                    webView.loadUrl(src);
                    componentsURL.put(key,src);
                } else if (src.startsWith("@assets")) {
                    // strip the "@assets/" prefix
                    String url = src.substring(8);
                    webView.loadUrl("file:///android_asset/" + url);
                    componentsURL.put(key,src.substring(8));

                    // indexOf searches for a slash starting at index 8 of the stripped path and
                    // keeps everything up to and including it. For "site/page/index.html" that
                    // slash is at index 9, giving "site/page/". With no slash after index 8,
                    // indexOf gives -1, the prefix becomes empty, and the base is the asset root.
                    url = url.substring(0, url.indexOf('/', 8) + 1);
                    relativeURL.put(key, "file:///android_asset/" + url);
                } else if (src.endsWith(".html")) {
                    webView.loadUrl("file:///android_asset/cdz/web/" + folder + "/" + src);
                    componentsURL.put(key,src);
                    relativeURL.put(key, "file:///android_asset/cdz/web/" + folder + "/");
                } else {
                    // Any other text is treated as inline HTML markup, and no relative base is
                    // stored for it.
                    webView.loadData(src, "text/html; charset=utf-8", "UTF-8");
                    componentsURL.put(key,src);
                }

                // A new client replaces the previous one each time the property callback fires.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (onready!=null)
                            onready.execute(null);

                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // The newer and older onReceivedError overloads both fire the error event,
                        // so either callback path the platform uses is covered.
                        super.onReceivedError(view, request, error);

                        if (onError!=null)
                            onError.execute(null);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);

                        if (onError!=null)
                            onError.execute(null);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, final @Nullable String url) {

                        // JSON payloads are event definitions, not navigations
                        if (url.startsWith("{") || url.startsWith("[")) {
                            // The URL text itself is the event definition; returning true stops
                            // the WebView from trying to navigate to it.
                            new Event(url, null, view.getContext()).execute(null);
                            return true;
                        }
                        if (url.startsWith("https://codoozer.functions/")) {
                            try {
                                // substring(27) drops exactly the 27-character function prefix.
                                // The rest is URL-decoded and parsed as a JSON array of event
                                // steps. A parse failure is only printed, and the navigation is
                                // still swallowed.
                                new Event(new JSONArray(URLDecoder.decode(url.substring(27))), null, webView.getContext()).execute(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else if (url.startsWith("external://")) {
                            CustomApplication.instance.openBrowser(url.substring(11));
                            return true;
                        } else if (onlocationchanged!=null) {
                            String cleanedUrl = url.startsWith("file:")?url.substring(relativeURL.get(key).length()):url;
                            componentsURL.put(key,cleanedUrl);
                            // The navigation is always cancelled here. It is replayed with loadUrl
                            // only from onSuccess, and only if the event did not ask to prevent
                            // web navigation; onFailed leaves the current page in place.
                            onlocationchanged.execute(new Event.EventListener() {
                                @Override
                                public void onSuccess() {
                                    if (!onlocationchanged.shouldPreventWebNavigation())
                                        webView.loadUrl(url);
                                }

                                @Override
                                public void onFailed() {
                                }
                            });
                            return true;
                        }


                        // This is reached only when no location-changed event was given, and it
                        // lets the WebView follow the link itself.
                        return false;
                    }
                });
            }
        };


        // Any source starting with "@asset" (which includes "@assets") is resolved through getKey;
        // everything else goes through get. Both report to the same listener under "componentweb".
        if (src.startsWith("@asset"))
            PropertyManager.getKey(src,webView.getContext(),listener,"componentweb");
        else

            PropertyManager.get(src,webView.getContext(),listener,"componentweb");



        // Zoom enables pinch zooming while hiding the on-screen zoom buttons.
        if(zoom) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }
}
