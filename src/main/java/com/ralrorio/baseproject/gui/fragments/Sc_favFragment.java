/*
 * Shows one WebView whose content comes from a property value and passes the page's link clicks
 * back into the app's event system. onCreateView builds an event from the definition stored for
 * "webFavs.onlocationchanged" and calls prepareWebView. prepareWebView asks PropertyManager for
 * the page, loads it when the value arrives and installs a WebViewClient that intercepts
 * navigation. Two maps are shared between the load callback, the navigation handler and
 * getElementProperty. componentsURL holds the last URL recorded for each WebView key. relativeURL
 * holds the base URL that local file: navigations are measured against.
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

import org.json.JSONArray;

public class Sc_favFragment extends BaseFragment {
      /**
       * Maps a WebView key to the base file URL of its local page. The navigation handler
       * subtracts this base from file: URLs.
       */
      HashMap<String,String> relativeURL = new HashMap<>();
    /**
     * Maps a WebView key to the last URL recorded for it. getElementProperty returns this value as
     * "webFavs.url".
     */
    HashMap<String,String> componentsURL = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_sc_fav, container,false);  
        
        
                  // The location-change event is built once and captured by the navigation
                  // handler, which runs it on every intercepted link.
                  Event event = new Event(Event.getEvent("webFavs.onlocationchanged",v.getContext()),CustomApplication.instance.currentActivity,v.getContext());
                  
                  // Arguments in order: the key used in both maps, the view, the asset folder name
                  // for bare .html pages, the property holding the page, zoom off, no finish or
                  // fail events, and the location-change event.
                  prepareWebView("webFavs",(WebView)v.findViewById(R.id.webFavs),"Abundancia.zip","@property.sc_favurl",false,  null, null, event);
                  
                  
                  
                  
                  loadFromSource();
        
        return v;
        }
  private void loadFromSource(){ 


 }

  @Override
    public void onDetach() {
        super.onDetach();
        
        }
  @Override
    public void onClick(View v){
        switch (v.getId()){
           
            default:
                break;
        }
    }
    @Override
    public void refresh(String source) {
        loadFromSource();
    }
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        
    }
    @Override
    public boolean onBackPressed()
    {
        // Back navigation first steps back through the WebView's own history, and leaves the
        // screen through the parent only when there is no history left.
        if(((WebView)v.findViewById(R.id.webFavs)).canGoBack()){
        ((WebView)v.findViewById(R.id.webFavs)).goBack();
        return true;
        }
        return super.onBackPressed();
    }
    @Override
    public boolean getElementProperty(String path, PropertyManager.PropertyListener onReady, String reference)
    {
        if(path==null){onReady.onPropertyReady(reference,null);return false;}
        // The element prefix is stripped first, so both "webFavs.url" and "@element.webFavs.url"
        // match here.
        switch (path.replace("@element.","")){
            case "webFavs.url":
                    onReady.onPropertyReady(reference,componentsURL.get("webFavs"));
                return true;
        }
        return super.getElementProperty(path.replace("@element.",""),onReady,reference);  }
  @Override
    public void setElementProperty(String path, Object value){
        switch (path){
            
        }
        super.setElementProperty(path, value);
    }
  @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }



          /**
           * Configures the WebView, requests the page from the property at path, and on delivery
           * loads it in a way that depends on the form of the value. The three events are
           * optional, and any of them may be null.
           */
          private void prepareWebView(final String key, final WebView webView, final String type,
                                      String path,
                                      boolean canZoom,
                                      final Event eventOnFinished,
                                      final Event eventOnFail,
                                      final Event onRequestedLocationChange){


              //jscript
              webView.getSettings().setJavaScriptEnabled(true);
              webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
              webView.getSettings().setDomStorageEnabled(true);

              // The listener runs each time the property is delivered. It loads the content and
              // then installs a new WebViewClient, replacing any earlier one.
              PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener() {
                  @Override
                  public void onPropertyReady(String tag, Object data) {
                      String name = null;
                      if(data!=null){name=data.toString();}
                      if(name==null){
                          // A null value shows an empty page and leaves both maps unchanged.
                          webView.loadUrl("about:blank");

                      }else if(name.startsWith("http")) {
                          webView.loadUrl(name);
                          componentsURL.put(key,name);
                      }else if(name.startsWith("@assets")) {
                          // "@assets" is 7 characters, so substring(8) also drops the separator
                          // after it.
                          String url = name.substring(8);
                          webView.loadUrl("file:///android_asset/"+ url);
                          componentsURL.put(key, name.substring(8));
                          // Keeps the URL up to the first slash at index 8 or later.
                          // "cdz/web/app/index.html" has that slash at index 11, which gives the
                          // base "cdz/web/app/". If there is no such slash, indexOf returns -1 and
                          // the base becomes the asset root.
                          String _url = url.substring(0,url.indexOf('/',8)+1);
                          relativeURL.put(key,  "file:///android_asset/" + _url);
                      }else if(name.endsWith(".html")){
                          // A bare .html name is looked up in the asset folder named by type. For
                          // example, "fav.html" with type "Abundancia.zip" loads from
                          // cdz/web/Abundancia.zip/.
                          webView.loadUrl("file:///android_asset/cdz/web/"+type+"/"+name);
                          componentsURL.put(key,name);
                          relativeURL.put(key,"file:///android_asset/cdz/web/"+type+"/");
                      }else{
                          // Any other value is treated as literal HTML markup and rendered
                          // directly.
                          webView.loadData(name, "text/html; charset=utf-8", "UTF-8");
                          componentsURL.put(key,name);
                      }

                      webView.setWebViewClient(new WebViewClient() {
                          @Override
                          public void onPageFinished(WebView view, String url) {
                              if(eventOnFinished!=null){eventOnFinished.execute(null);}
                          }
                          @Override
                          public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                              super.onReceivedError(view, request, error);
                              if(eventOnFail!=null){eventOnFail.execute(null);}
                          }
                          @Override
                          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                              super.onReceivedError(view, errorCode, description, failingUrl);
                              if(eventOnFail!=null){eventOnFail.execute(null);}
                          }

                          @Override
                          public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                              // A URL that starts with "{" or "[" is treated as an inline event
                              // definition and run. Returning true stops the WebView from
                              // navigating.
                              if(url.startsWith("{")||url.startsWith("[")){

new Event(url, null, view.getContext()).execute(null);
                                  return true;

                              }else if(url.startsWith("https://codoozer.functions/")){
                                  try{
                                      // The part after the 27-character function-call prefix is
                                      // URL-decoded and parsed as a JSON array of event steps.
                                      // Parse errors are printed, and the navigation is still
                                      // cancelled.
                                      JSONArray arr = new JSONArray(URLDecoder.decode(url.substring(27)));
                                      new Event(arr, null, webView.getContext()).execute(null);
                                  }catch (Exception e){e.printStackTrace();}
                                  return true;
                              }else if(url.startsWith("external://")){

                                  CustomApplication.instance.openBrowser(url.substring(11));

                                  return  true;
                              }
                              if(onRequestedLocationChange!=null) {
                                  if(url.startsWith("file:")){
                                      componentsURL.put(key,url.substring(relativeURL.get(key).length()));}else{
                                      componentsURL.put(key,url);
                                  }

                                  // The URL is recorded before the event runs, so the event can
                                  // read it through "webFavs.url". The page is loaded only after
                                  // the event succeeds, and only if the event does not ask to
                                  // prevent web navigation.
                                  onRequestedLocationChange.execute(new Event.EventListener() {
                                      @Override
                                      public void onSuccess() {
                                          if(!onRequestedLocationChange.shouldPreventWebNavigation()){
                                              webView.loadUrl(url);
                                          }
                                      }

                                      @Override
                                      public void onFailed() {

                                      }
                                  });
                                  return true;
                              }
                              // With no location-change event, the WebView performs the navigation
                              // itself.
                              return false;
                          }






                      });
                  }
              };


              // Paths starting with "@asset" are resolved through PropertyManager.getKey, and all
              // others through PropertyManager.get. Both deliver to the same listener under the
              // tag "componentweb".
              if(path.startsWith("@asset")){
                  PropertyManager.getKey(path,webView.getContext(),listener,"componentweb");
              }else{
                  PropertyManager.get(path,webView.getContext(),listener,"componentweb");
              }



              // When zoom is on, pinch zoom is enabled and the on-screen zoom buttons are hidden.
              if(canZoom){
                  webView.getSettings().setBuiltInZoomControls(true);
                  webView.getSettings().setDisplayZoomControls(false);}
          }



          }
