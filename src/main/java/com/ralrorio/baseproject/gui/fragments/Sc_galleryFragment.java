/*
 * Shows a three-column grid whose cells are supplied and loaded by GalleryGridListAdapter.
 * onCreateView wires the RecyclerView, a GridLayoutManager and the adapter, then loads the adapter
 * through loadFromSource. Element reads under "galleryGrid." are delegated to the adapter, and
 * back presses go to the adapter first. setElementProperty scrolls to an index or sets the
 * selected cell.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.adapters.GalleryGridListAdapter;
import com.dradafen.abundancia.R;

public class Sc_galleryFragment extends BaseFragment {
      private RecyclerView galleryGridRecyclerView;
    private GalleryGridListAdapter galleryGridAdapter;
    private RecyclerView.LayoutManager galleryGridLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_sc_gallery, container,false);  
        
                  galleryGridRecyclerView = v.findViewById(R.id.galleryGrid);
                  galleryGridRecyclerView.setHasFixedSize(true);
                  
                  // The grid has 3 columns, so item index 7 sits in row 2 (counting from 0),
                  // column 1.
                  galleryGridLayoutManager =   new GridLayoutManager(this.getContext(),3) ;
                  galleryGridRecyclerView.setLayoutManager(galleryGridLayoutManager);
                  
                  galleryGridAdapter = new GalleryGridListAdapter();
                  galleryGridRecyclerView.setAdapter(galleryGridAdapter);
                  
                  
                  loadFromSource();
        
        return v;
        }
  private void loadFromSource(){ 


loadAdapter();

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
        // loadFromSource calls loadAdapter again, so the adapter's loadFromSource(null) runs twice
        // on each refresh.
        loadAdapter();
        loadFromSource();
    }
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        
    }
    @Override
    public boolean onBackPressed()
    {
        // The back press goes to the adapter first and falls through to the parent only if the
        // adapter does not consume it.
        if(galleryGridAdapter!=null&&galleryGridAdapter.onBackPressed()){
    return true;}
        return super.onBackPressed();
    }
    @Override
    public boolean getElementProperty(String path, PropertyManager.PropertyListener onReady, String reference)
    {
        if(path==null){onReady.onPropertyReady(reference,null);return false;}
        // "galleryGrid." is 12 characters, so "galleryGrid.selected" is passed to the adapter as
        // "selected".
        if(path.startsWith("galleryGrid."))    {
            galleryGridAdapter.getElementProperty(path.substring(12),onReady,reference);
            return true;
        }

        return super.getElementProperty(path.replace("@element.",""),onReady,reference);  }
  @Override
    public void setElementProperty(String path, Object value){
 String value_string = null;
if(value!=null){value_string=value.toString();}
        switch (path){
            case "galleryGrid.position":
                int positiongalleryGrid = 0;
                // "last" resolves to count-1. Numeric values are clamped to the range 0 to
                // count-1, so with 10 items "15" scrolls to 9. Unparsable text keeps the default
                // of 0. On a grid, scrollToPosition brings the row holding that item into view.
                if(value_string.equals("last")){
                    positiongalleryGrid =   galleryGridAdapter.getItemCount()-1;
                }else{
                    try {
                        positiongalleryGrid = Integer.parseInt(value_string);
                        if (positiongalleryGrid < 0){positiongalleryGrid=0;}
                        else if (positiongalleryGrid >= galleryGridAdapter.getItemCount()){positiongalleryGrid=galleryGridAdapter.getItemCount()-1;}}catch(Exception e){}}
        galleryGridLayoutManager.scrollToPosition(positiongalleryGrid);
                  break;
            case "galleryGrid.selected":
                // The selected value is kept as a string, and notifyDataSetChanged redraws all
                // cells so the adapter can mark the chosen one.
                galleryGridAdapter.selectedItem=value_string;
                galleryGridAdapter.notifyDataSetChanged();
                break;
        }
        // The parent receives every path, including one this method has already handled.
        super.setElementProperty(path, value);
    }
  @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }


          private void loadAdapter(){
              // The adapter is asked to load with a null source and falls back to its own
              // configuration.
              galleryGridAdapter.loadFromSource(null);
              }


          }
