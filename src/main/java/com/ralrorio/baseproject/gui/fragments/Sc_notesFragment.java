/*
 * Shows a list of notes in a RecyclerView, plus a button that fires the "addNoteButton.onclick"
 * event. onCreateView builds the list, its layout manager and its adapter, and then has the
 * adapter load its data. Element-property requests starting with "notesList." are passed to the
 * adapter for reading. Writes can select an item or scroll the list to a position.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.adapters.NotesListListAdapter;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

public class Sc_notesFragment extends BaseFragment {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_sc_notes, container, false);
        // setAsButton registers the button so that onClick receives its clicks and matches it by
        // id.
        setAsButton(v.findViewById(R.id.addNoteButton));
        notesListRecyclerView = v.findViewById(R.id.notesList);
        // Fixed size lets the RecyclerView skip re-measuring itself when item contents change.
        notesListRecyclerView.setHasFixedSize(true);
        notesListLayoutManager = new LinearLayoutManager(getContext());
        notesListRecyclerView.setLayoutManager(notesListLayoutManager);
        notesListAdapter = new NotesListListAdapter();
        notesListRecyclerView.setAdapter(notesListAdapter);
        loadFromSource();
        return v;
    }

    /**
     * Kept as a field so setElementProperty and onBackPressed can reach the list after creation.
     */
    private RecyclerView notesListRecyclerView;

    /**
     * Kept so setElementProperty can scroll to a position directly.
     */
    private RecyclerView.LayoutManager notesListLayoutManager;

    private NotesListListAdapter notesListAdapter;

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
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.addNoteButton) {
            // Looks up the named event and runs it against the app's current activity, with no
            // completion listener.
            new Event(Event.getEvent("addNoteButton.onclick", v.getContext()), CustomApplication.instance.currentActivity, v.getContext()).execute(null);
        }
    }

    @Override
    public void refresh(String source) {
        // Reloads the adapter's data; loadFromSource calls loadAdapter again.
        loadAdapter();
        loadFromSource();
    }

    @Override
    public boolean onBackPressed() {
        // The adapter gets the back press first; the base class handles it only when the adapter
        // returns false.
        if (notesListAdapter != null && notesListAdapter.onBackPressed()) return true;
        return super.onBackPressed();
    }

    @Override
    public boolean getElementProperty(String source, PropertyManager.PropertyListener listener, String tag) {
        if (source == null) {
            listener.onPropertyReady(tag, null);
            return false;
        }

        if (source.startsWith("notesList.")) {
            // Drops the 10-character "notesList." prefix, so "notesList.count" reaches the adapter
            // as "count"; the answer comes through the listener, and true is returned at once.
            notesListAdapter.getElementProperty(source.substring(10), listener, tag);
            return true;
        }
        source = source.replace("@element.", "");
        switch (source) {
        }
        return super.getElementProperty(source, listener, tag);
    }

    @Override
    public void setElementProperty(String source, Object value) {
        String strValue = value == null ? null : value.toString();
        switch (source) {
            case "notesList.selected":
                notesListAdapter.selectedItem = strValue;
                // Redraws every row so the old and new selections both update.
                notesListAdapter.notifyDataSetChanged();
                break;
            case "notesList.position":
                int position = 0;
                // "last" maps to the final index; a number is clamped into 0..count-1, so with 5
                // items "9" becomes 4 and "-3" becomes 0; text that does not parse leaves the
                // position at 0.
                if (strValue.equals("last")) {
                    position = notesListAdapter.getItemCount() - 1;
                } else {
                    try {
                        position = Integer.parseInt(strValue);
                        if (position < 0) position = 0;
                        else {
                            try {
                                if (position >= notesListAdapter.getItemCount())
                                    position = notesListAdapter.getItemCount() - 1;
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                notesListLayoutManager.scrollToPosition(position);
                break;
        }
        super.setElementProperty(source, value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void loadAdapter() {
        // A null source asks the adapter to load from its own default.
        notesListAdapter.loadFromSource(null);
    }
}
