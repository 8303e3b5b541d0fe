/*
 * Shows a single large picture whose content comes from the "@property.picture" value.
 * loadFromSource queues the load with ContentLoader under the key "galleryPicBig", targeting the
 * matching view, and refresh queues it again. onDetach cancels the load by the same key, so it
 * must stay equal to the one used in add.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrorio.baseproject.app.content.ContentLoader;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.dradafen.abundancia.R;

public class Sc_gallery_picFragment extends BaseFragment {
      

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_sc_gallery_pic, container,false);  
        
                  
                  
                  
                  loadFromSource();
        
        return v;
        }
  private void loadFromSource(){ 


// The first argument is the key that ContentLoader.cancel uses in onDetach. The view found in v is
// where the content is placed.
ContentLoader.add("galleryPicBig","@property.picture",false,true,v.findViewById(R.id.galleryPicBig));

 }

  @Override
    public void onDetach() {
        super.onDetach();
        
        ContentLoader.cancel("galleryPicBig");}
  @Override
    public void onClick(View v){
        switch (v.getId()){
           
            default:
                break;
        }
    }
    @Override
    public void refresh(String source) {
        // The source argument is ignored, and the picture load is queued again under the same key.
        loadFromSource();
    }
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        
    }
    @Override
    public boolean onBackPressed()
    {
        return super.onBackPressed();
    }
    @Override
    public boolean getElementProperty(String path, PropertyManager.PropertyListener onReady, String reference)
    {
        if(path==null){onReady.onPropertyReady(reference,null);return false;}
        // The element prefix is removed before delegating, so the parent sees paths like "a.b"
        // instead of "@element.a.b".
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


          }
