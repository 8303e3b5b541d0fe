/*
 * Shows a checklist in a vertical RecyclerView backed by ScCheckListListAdapter, which is built in
 * onCreateView and loads its own data when loadAdapter calls it with null. Element properties
 * prefixed "scCheckList." are forwarded to the adapter. setElementProperty changes the selected
 * item or scrolls the list to a clamped position. Back presses are offered to the adapter before
 * the base class.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.adapters.ScCheckListListAdapter;
import com.dradafen.abundancia.R;

public class Sc_checklistFragment extends BaseFragment {




    // RecyclerView
    private RecyclerView scCheckListRecyclerView;
    /**
     * The adapter is created in onCreateView, so the property, refresh and loading methods rely on
     * onCreateView having run first.
     */
    private ScCheckListListAdapter scCheckListAdapter;
    /**
     * The layout manager is kept in a field so that "scCheckList.position" can scroll it.
     */
    private RecyclerView.LayoutManager scCheckListLayoutManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_sc_checklist, container, false);



        scCheckListRecyclerView = v.findViewById(R.id.scCheckList);
        //mejoras de rendimiento si mantenemops fijo el tama√±o del listview desde el XML
        scCheckListRecyclerView.setHasFixedSize(true);
        scCheckListLayoutManager = new LinearLayoutManager(getContext());
        scCheckListRecyclerView.setLayoutManager(scCheckListLayoutManager);
        scCheckListAdapter = new ScCheckListListAdapter();
        scCheckListRecyclerView.setAdapter(scCheckListAdapter);


        loadFromSource();
        return v;
    }

    private void loadFromSource() {
        loadAdapter();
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
        loadAdapter();
        loadFromSource();
    }

    @Override
    public boolean onBackPressed() {
        // The adapter gets the first chance to consume a back press; the null check covers presses
        // that arrive before onCreateView.
        if (scCheckListAdapter!=null && scCheckListAdapter.onBackPressed()) return true;
        return super.onBackPressed();
    }

    @Override
    public boolean getElementProperty(String property, PropertyManager.PropertyListener listener, String unique_name)
    {
        if (property == null) {
            listener.onPropertyReady(unique_name, null);
            return false;
        }

        // substring(12) removes "scCheckList.", so "scCheckList.count" reaches the adapter as
        // "count". This test runs before the "@element." prefix is stripped, so
        // "@element.scCheckList.x" is not forwarded and falls through to the base class.
        if (property.startsWith("scCheckList.")) {
            //redireccionado a un adaptador con su correspondiente propiedad.
            scCheckListAdapter.getElementProperty(property.substring(12),listener,unique_name);
            return true;
        }
        property = property.replace("@element.", "");

        return super.getElementProperty(property, listener, unique_name);
    }

    @Override
    public void setElementProperty(String property, Object propertyValue) {
        String propertyValueString = propertyValue == null ? null : propertyValue.toString();


        switch (property)
        {
            case "scCheckList.selected": {
                // The selection is stored on the adapter as a string, and a full rebind redraws
                // every row with the new selection.
                scCheckListAdapter.selectedItem=propertyValueString;
                scCheckListAdapter.notifyDataSetChanged();
                break;
            }
            case "scCheckList.position": {
                // The value is clamped into the list. With 10 items, "last" gives 9, "15" gives 9
                // and "-3" gives 0, while text that fails to parse falls back to 0.
                int size = 0;
                int pos = 0;
                // This labeled block lets the parse failure break out early with pos 0; the scroll
                // after the block still runs in every case.
                view:{
                    if (propertyValueString.equals("last")){
                        size = scCheckListAdapter.getItemCount();
                        pos= size-1;
                    } else
                    try {
                        size = scCheckListAdapter.getItemCount();
                        pos = Integer.parseInt(propertyValueString);
                        if (pos<0) pos=0;
                        else if (pos>=size) pos=size-1;
                    } catch (Exception ex) {
                        pos=0;
                        break view;
                    }
                }
                scCheckListLayoutManager.scrollToPosition(pos);
                break;
            }
        }

        // Both handled and unhandled properties also go to the base class.
        super.setElementProperty(property, propertyValue);
    }





    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }

    private void loadAdapter(){
        // The adapter loads its own content; the null argument is passed through unchanged.
        scCheckListAdapter.loadFromSource(null);
    }
}
