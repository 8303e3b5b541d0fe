package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrorio.baseproject.app.content.ContentLoader;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.customviews.CustomTextView;
import com.dradafen.abundancia.R;

public class Sc_noteFragment extends BaseFragment {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_sc_note, container, false);
        ((CustomTextView) v.findViewById(R.id.noteContent)).setResID(R.string.noteContent);
        ((CustomTextView) v.findViewById(R.id.noteDate)).setResID(R.string.noteDate);
        ((CustomTextView) v.findViewById(R.id.noteTitle)).setResID(R.string.noteTitle);
        // This has to run after inflation, because loadFromSource finds its target views through
        // v.
        loadFromSource();
        return v;
    }

    private void loadFromSource() {
        // These three keys must match the ones cancelled in onDetach.
        ContentLoader.add("noteContent", "@database.sc_notes.(@property.note).content", false, true, v.findViewById(R.id.noteContent));
        ContentLoader.add("noteDate", "@database.sc_notes.(@property.note).date", false, true, v.findViewById(R.id.noteDate));
        ContentLoader.add("noteTitle", "@database.sc_notes.(@property.note).title", false, true, v.findViewById(R.id.noteTitle));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the loads queued by loadFromSource, using the same keys.
        ContentLoader.cancel("noteContent");
        ContentLoader.cancel("noteDate");
        ContentLoader.cancel("noteTitle");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void refresh(String source) {
        // Refresh queues all three loads again under the same keys.
        loadFromSource();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public boolean getElementProperty(String source, PropertyManager.PropertyListener listener, String tag) {
        if (source == null) {
            listener.onPropertyReady(tag, null);
            return false;
        }

        // The "@element." prefix is stripped. There are no local cases, so every source goes to
        // the base class.
        source = source.replace("@element.", "");
        switch (source) {
        }
        return super.getElementProperty(source, listener, tag);
    }

    @Override
    public void setElementProperty(String source, Object value) {
        // "noteGroup.scroll" takes "start", "end" or a pixel offset parsed as a double and
        // truncated, so "80.9" scrolls to 80.
        String strValue = value == null ? null : value.toString();
        switch (source) {
            case "noteGroup.scroll":
                View element = v.findViewById(R.id.noteGroup);
                if (element instanceof ScrollView) {
                    if (strValue.equals("start"))
                        ((ScrollView) element).smoothScrollTo(0, 0);
                    else if (strValue.equals("end"))
                        ((ScrollView) element).smoothScrollTo(0, ((ScrollView) element).getMaxScrollAmount() + 1000);
                    else
                        ((ScrollView) element).smoothScrollTo(0, (int) Double.parseDouble(strValue));
                }
                break;
        }
        // The base class also receives every source, including ones handled here.
        super.setElementProperty(source, value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
