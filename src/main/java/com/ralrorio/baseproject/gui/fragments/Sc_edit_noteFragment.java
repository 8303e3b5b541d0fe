/*
 * Shows a note editor with two text inputs, one for the title and one for the content, each bound
 * to a property value. onCreateView inflates the layout, sets up both inputs and calls
 * loadFromSource. loadFromSource registers this fragment as a listener for each property and asks
 * PropertyManager for its current value. Each delivered value comes back through onPropertyReady,
 * which passes it on the UI thread to the input whose tag matches. onDetach unregisters the
 * listeners using the same path and tag pairs.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.customviews.InputTextView;
import com.dradafen.abundancia.R;

public class Sc_edit_noteFragment extends BaseFragment implements PropertyManager.PropertyListener{
      

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated into the inherited field v, which setElementProperty and
        // onPropertyReady later search to find their views.
        v = inflater.inflate(R.layout.fragment_sc_edit_note, container,false);  
        
                  
                  InputTextView contentInput = v.findViewById(R.id.inputNoteContent);
                  // Each input is initialised and given its property path before loadFromSource
                  // requests the values that will be pushed into it.
                  contentInput.init();
                  contentInput.setSource("@property.noteContent");
                  
                  
                  InputTextView titleInput = v.findViewById(R.id.inputNoteTitle);
                  titleInput.init();
                  titleInput.setSource("@property.noteTitle");
                  
                  
                  loadFromSource();
        
        return v;
        }
  /**
   * The third argument to each call is a tag that onPropertyReady switches on, so it must match
   * one of the case labels there.
   */
  private void loadFromSource(){ 


PropertyManager.addPropertyListener("@property.noteContent",this,"inputNoteContent");

PropertyManager.get("@property.noteContent",this.getContext(),this,"inputNoteContent");


PropertyManager.addPropertyListener("@property.noteTitle",this,"inputNoteTitle");

PropertyManager.get("@property.noteTitle",this.getContext(),this,"inputNoteTitle");

     }

  @Override
    public void onDetach() {
        super.onDetach();
        
        // Removal uses the same path and tag pairs that loadFromSource registered.
        PropertyManager.removeListener("@property.noteContent","inputNoteContent");
        
        PropertyManager.removeListener("@property.noteTitle","inputNoteTitle"); }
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
        return super.onBackPressed();
    }
    @Override
    public boolean getElementProperty(String path, PropertyManager.PropertyListener onReady, String reference)
    {
        // A null path is answered right away with a null value and reported as not handled.
        if(path==null){onReady.onPropertyReady(reference,null);return false;}
        // The element prefix is stripped before the parent handles the path, so "@element.a.b" is
        // passed on as "a.b".
        return super.getElementProperty(path.replace("@element.",""),onReady,reference);  }
  @Override
    public void setElementProperty(String path, Object value){
 String value_string = null;
if(value!=null){value_string=value.toString();}
        switch (path){
            case "editNoteGroup.scroll":
                View element = v.findViewById(R.id.editNoteGroup);
                if (element instanceof ScrollView) {
                    // "start" scrolls to the top, and "end" scrolls to the maximum scroll amount
                    // plus 1000 so the view lands at the bottom. Any other value is read as a
                    // number and truncated, so "120.7" scrolls to y = 120.
                    if (value_string.equals("start")) {
                        ((ScrollView) element).smoothScrollTo(0,0);
                    } else if (value_string.equals("end")) {
                        ((ScrollView) element).smoothScrollTo(0,((ScrollView) element).getMaxScrollAmount()+1000);
                    } else {
                        ((ScrollView) element).smoothScrollTo(0,(int)Double.parseDouble(value_string));
                    }

                }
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



          @Override
          public void onPropertyReady(final String tag, final Object ready){
              // A null activity means the fragment is no longer attached, so the value is dropped.
              AppCompatActivity c = (AppCompatActivity) getActivity();
              if(c == null){return;}
              // The view update is posted to the UI thread because the callback can arrive from
              // whichever thread PropertyManager delivers on.
              c.runOnUiThread(new Runnable(){
                  @Override
                  public void run() {
                      // Exceptions from finding or updating the input are printed and swallowed,
                      // so a bad value does not crash the screen.
                      try{
switch (tag){

case "inputNoteTitle":{
   ((InputTextView)v.findViewById(R.id.inputNoteTitle)).onSourceChanged(ready); break;
}

case "inputNoteContent":{
   ((InputTextView)v.findViewById(R.id.inputNoteContent)).onSourceChanged(ready); break;
}
                      }}catch (Exception e ){e.printStackTrace();}

                  }
              });
          }



          }
