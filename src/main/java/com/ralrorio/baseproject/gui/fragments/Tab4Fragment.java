/*
 * Hosts one WebView for the fourth tab and sends its link clicks through the app's Event system.
 * onCreateView builds a location-change Event from abundancia4.onlocationchanged and passes it to
 * prepareWebView. prepareWebView requests tab4.html from PropertyManager; its listener loads the
 * result and installs a WebViewClient. The listener, the client and getElementProperty share
 * componentsURL, which holds the current address read as abundancia4.url, and relativeURL, which
 * holds the prefix cut off file URLs. Back presses move back through the WebView history before
 * the base fragment is asked.
 */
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

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;

public class Tab4Fragment extends BaseFragment
{
    HashMap<String, String> relativeURL = new HashMap<>();
    /**
     * Keyed by component name, this is the address or inline content last loaded or navigated to.
     * It stays empty until the listener first fires.
     */
    HashMap<String, String> componentsURL = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.fragment_tab4, container, false);

        // Built from the stored abundancia4.onlocationchanged definition. Each ordinary link click
        // runs this event before the WebView follows the link.
        Event onLocationChanged = new Event(Event.getEvent("abundancia4.onlocationchanged", v.getContext()), CustomApplication.instance.currentActivity, v.getContext());
        // Abundancia.zip is the asset folder under cdz/web for a bare .html value; no ready or
        // error events and no zoom controls are used.
        prepareWebView("abundancia4", v.findViewById(R.id.abundancia4),"Abundancia.zip", "tab4.html", false, null, null, onLocationChanged);


        loadFromSource();
        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }





    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        }
    }


    @Override
    public void refresh(String event)
    {
        loadFromSource();
    }

    @Override
    public boolean onBackPressed()
    {
        // Uses up the back press while WebView history remains. After that, the base fragment
        // decides.
        if(((WebView)v.findViewById(R.id.abundancia4)).canGoBack())
        {
            ((WebView)v.findViewById(R.id.abundancia4)).goBack();
            return true;
        }
        else
        {
            return super.onBackPressed();
        }

    }

    @Override
    public boolean getElementProperty(String element, PropertyManager.PropertyListener listener, String name)
    {
        // A null element still gets a null answer, so the listener fires, and false reports a
        // miss.
        if (element == null) {
            listener.onPropertyReady(name, null);
            return false;
        }
        // Accepts @element.abundancia4.url as well as abundancia4.url, and the base class also
        // receives the stripped key.
        element = element.replace("@element.", "");

        switch (element)
        {
            case "abundancia4.url":
                listener.onPropertyReady(name, componentsURL.get("abundancia4"));
                return true;
        }

        return super.getElementProperty(element, listener, name);
    }

    @Override
    public void setElementProperty(String propertyName, Object property)
    {
        // A null name fails at once with NullPointerException, before it reaches the base class.
        Objects.requireNonNull(propertyName);

        super.setElementProperty(propertyName, property);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        }
    }

    private void loadFromSource()
    {
    }

    private void prepareWebView(String name, WebView webView, String defaultSource, String defaultUrl, boolean zoomControls, Event onReady, Event onError, Event onLocationChanged)
    {
        // Scripts, script-opened windows and DOM storage are enabled before any content is
        // requested.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String propertyName, Object value) {
                String val = value == null ? null : value.toString();
                if (val == null) {
                    webView.loadUrl("about:blank");
                } else if (val.startsWith("http")) {
                    webView.loadUrl(val);

                    componentsURL.put(name, val);
                } else if (val.startsWith("@assets")) {
                    webView.loadUrl("file:///android_asset/" + val.substring(8));

                    componentsURL.put(name, val.substring(8));
                    relativeURL.put(name, "file:///android_asset/" + val.substring(8).substring(0, val.substring(8).indexOf('/', 8) + 1));
                }
                // local html file
                else if (val.endsWith(".html")) {
                    webView.loadUrl("file:///android_asset/cdz/web/" + defaultSource + "/" + val);

                    componentsURL.put(name, val);
                    relativeURL.put(name, "file:///android_asset/cdz/web/" + defaultSource + "/");
                }
                else
                {
                    // Any other value is rendered as inline HTML, and no base is recorded.
                    webView.loadData(val, "text/html; charset=utf-8", "UTF-8");

                    componentsURL.put(name, val);
                }
                 // A new client is installed each time the listener fires, replacing any earlier
                 // one.
                 webView.setWebViewClient(new WebViewClient() {
                     @Override
                     public void onPageFinished(WebView view, String url) {
                         if (onReady != null) {
                             onReady.execute(null);
                         }
                     }

                     @Override
                     public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                         super.onReceivedError(view, request, error);

                         if (onError != null) {
                             onError.execute(null);
                         }
                     }

                     @Override
                     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                         super.onReceivedError(view, errorCode, description, failingUrl);

                         if (onError != null) {
                             onError.execute(null);
                         }
                     }

                     @Override
                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                         // A target that starts like JSON is an event definition. It runs as an
                         // Event, and navigation is cancelled.
                         if (url.startsWith("{") || url.startsWith("[")) {
                             new Event(url, null, view.getContext()).execute(null);
                             return true;
                         }
                         else if (url.startsWith("https://codoozer.functions/")) {
                             // The 27-character functions prefix is cut off, and the rest is
                             // URL-decoded and parsed as a JSON array. A parse failure is printed,
                             // and the link is still consumed.
                             try {
                                 new Event(new JSONArray(URLDecoder.decode(url.substring(27))), null, webView.getContext()).execute(null);
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                             return true;
                         }
                         else if (url.startsWith("external://")) {
                             CustomApplication.instance.openBrowser(url.substring(11));
                             return true;
                         }
                         else if (onLocationChanged != null) {
                             // An ordinary link is held here: the address is recorded and the
                             // event runs, and the WebView follows the link only on success.
                             String fixedURL = url;
                             if (fixedURL.startsWith("file:")) {
                                 // A file URL is stored relative to its base, so
                                 // .../Abundancia.zip/next.html becomes next.html. This reads the
                                 // relativeURL entry for name.
                                 fixedURL = fixedURL.substring(relativeURL.get(name).length());
                             }

                             componentsURL.put(name, fixedURL);

                             onLocationChanged.execute(new Event.EventListener() {
                                 @Override
                                 public void onSuccess() {
                                     // The event may stop the navigation, though componentsURL has
                                     // already been written.
                                     if (!onLocationChanged.shouldPreventWebNavigation()) {
                                         webView.loadUrl(url);
                                     }
                                 }

                                 @Override
                                 public void onFailed() {

                                 }
                             });

                             // Returns true at once, because any load happens later in onSuccess.
                             return true;
                         }

                         // Without a location-change event, the WebView loads other links itself.
                         return false;
                     }
                 });

            }
        };
        // An asset reference goes through getKey, and tab4.html through get. Both results reach
        // the listener, tagged componentweb.
        if(defaultUrl.startsWith("@asset"))
        {
            PropertyManager.getKey(defaultUrl, webView.getContext(), listener, "componentweb");
        }
        else
        {
            PropertyManager.get(defaultUrl, webView.getContext(), listener, "componentweb");
        }

        if (zoomControls) {
            // Pinch zoom is enabled, while the on-screen zoom buttons stay hidden.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
    }

}
