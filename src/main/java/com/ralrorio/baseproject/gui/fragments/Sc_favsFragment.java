/*
 * Shows a vertical list whose rows are supplied and loaded by FavListListAdapter. onCreateView
 * wires the RecyclerView, a LinearLayoutManager and the adapter, then loads the adapter. Element
 * paths starting with "favList." are forwarded to the adapter. setElementProperty handles
 * scrolling to a position and changing the selected row.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.adapters.FavListListAdapter;
import com.dradafen.abundancia.R;

public class Sc_favsFragment extends BaseFragment {
      private RecyclerView favListRecyclerView;
    private FavListListAdapter favListAdapter;
    private RecyclerView.LayoutManager favListLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_sc_favs, container,false);  
        
                  // setHasFixedSize tells the RecyclerView that content changes do not alter its
                  // own size, so it can skip re-measuring itself.
                  favListRecyclerView = v.findViewById(R.id.favList);
                  favListRecyclerView.setHasFixedSize(true);
                  
                  favListLayoutManager = new LinearLayoutManager(this.getContext());
                  favListRecyclerView.setLayoutManager(favListLayoutManager);
                  
                  favListAdapter = new FavListListAdapter();
                  favListRecyclerView.setAdapter(favListAdapter);
                  
                  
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
        // loadFromSource also calls loadAdapter, so each refresh calls the adapter's
        // loadFromSource(null) twice.
        loadAdapter();
        loadFromSource();
    }
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        
    }
    @Override
    public boolean onBackPressed()
    {
        // The adapter gets the first chance to consume the back press. The parent handles it only
        // when the adapter does not.
        if(favListAdapter!=null&&favListAdapter.onBackPressed()){
    return true;}
        return super.onBackPressed();
    }
    @Override
    public boolean getElementProperty(String path, PropertyManager.PropertyListener onReady, String reference)
    {
        if(path==null){onReady.onPropertyReady(reference,null);return false;}
        // "favList." is 8 characters, so "favList.selected" reaches the adapter as "selected". The
        // prefix is matched before any "@element." is stripped.
        if(path.startsWith("favList."))    {
            favListAdapter.getElementProperty(path.substring(8),onReady,reference);
            return true;
        }

        return super.getElementProperty(path.replace("@element.",""),onReady,reference);  }
  @Override
    public void setElementProperty(String path, Object value){
 String value_string = null;
if(value!=null){value_string=value.toString();}
        switch (path){
            case "favList.position":
                int positionfavList = 0;
                // "last" resolves to the final index. A number is clamped to the range 0 to
                // count-1, so with 5 items "9" becomes 4 and "-2" becomes 0. Text that does not
                // parse leaves the position at 0.
                if(value_string.equals("last")){
                    positionfavList =   favListAdapter.getItemCount()-1;
                }else{
                    try {
                        positionfavList = Integer.parseInt(value_string);
                        if (positionfavList < 0){positionfavList=0;}
                        else if (positionfavList >= favListAdapter.getItemCount()){positionfavList=favListAdapter.getItemCount()-1;}}catch(Exception e){}}
        favListLayoutManager.scrollToPosition(positionfavList);
                  break;
            case "favList.selected":
                // The selection is stored as a plain string. notifyDataSetChanged then redraws
                // every row so the adapter can mark the matching one.
                favListAdapter.selectedItem=value_string;
                favListAdapter.notifyDataSetChanged();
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
              // A null source is passed, so the adapter loads from whatever source it is
              // configured with.
              favListAdapter.loadFromSource(null);
              }


          }
