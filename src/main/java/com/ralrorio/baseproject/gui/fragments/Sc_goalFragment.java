/*
 * Shows a goal screen whose progress range is bound to the "@property.progress" value, with a
 * label that follows that value and notes and title loaded from the checklist entry chosen by
 * "@property.goal". onCreateView sets resource strings and range bindings, then loadFromSource
 * subscribes to the property and queues the content loads. onDetach undoes the subscription and
 * loads under the same tags. onPropertyReady is the callback for the subscribed property.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrorio.baseproject.app.content.ContentLoader;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.customviews.CustomTextView;
import com.ralrorio.baseproject.gui.customviews.RangeView;
import com.ralrorio.baseproject.util.ObjectUtil;
import com.dradafen.abundancia.R;

public class Sc_goalFragment extends BaseFragment implements PropertyManager.PropertyListener {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_sc_goal, container, false);
        ((CustomTextView) v.findViewById(R.id.scGoalProgressPercent)).setResID(R.string.scGoalProgressPercent);
        ((CustomTextView) v.findViewById(R.id.scGoalProgressLabel)).setResID(R.string.scGoalProgressLabel);
        RangeView range = v.findViewById(R.id.scGoalProgress);
        range.init();
        range.setParameters(0, 100, 100d, 1);
        // Binds the range to the same property the label listens to, so both reflect one shared
        // progress value.
        range.setSource("@property.progress");
        // Names the event fired when the user moves the range.
        range.setOnChangedEvent("scGoalProgress.onchanged");
        ((CustomTextView) v.findViewById(R.id.scGoalNotes)).setResID(R.string.scGoalNotes);
        ((CustomTextView) v.findViewById(R.id.scGoalTitle)).setResID(R.string.scGoalTitle);
        // Runs last, after every view it targets has been found and configured.
        loadFromSource();
        return v;
    }

    private void loadFromSource() {
        // The tag "scGoalProgressLabel" is what onPropertyReady matches on and what onDetach
        // passes to removeListener, so all three must stay identical.
        PropertyManager.addPropertyListener("@property.progress", this, "scGoalProgressLabel");
        // Asks for the current value once, so the label is filled now rather than waiting for the
        // first change.
        PropertyManager.get("@property.progress", getContext(), this, "scGoalProgressLabel");
        // The source path nests "@property.goal", so which checklist row supplies the notes
        // depends on that property's value.
        ContentLoader.add("scGoalNotes", "@database.sc_checklist.(@property.goal).notes", false, true, v.findViewById(R.id.scGoalNotes));
        ContentLoader.add("scGoalTitle", "@database.sc_checklist.(@property.goal).title", false, true, v.findViewById(R.id.scGoalTitle));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unsubscribes and cancels pending loads, so callbacks do not reach this fragment's views
        // after it leaves its activity.
        PropertyManager.removeListener("@property.progress", "scGoalProgressLabel");
        ContentLoader.cancel("scGoalNotes");
        ContentLoader.cancel("scGoalTitle");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void refresh(String source) {
        // Repeats both the property subscription and the content loads.
        loadFromSource();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public boolean getElementProperty(String source, PropertyManager.PropertyListener listener, String tag) {
        // A null source is answered at once with a null value and reported as unhandled.
        if (source == null) {
            listener.onPropertyReady(tag, null);
            return false;
        }

        // Strips the "@element." prefix; with no local cases, every lookup falls through to the
        // base class.
        source = source.replace("@element.", "");
        switch (source) {
        }
        return super.getElementProperty(source, listener, tag);
    }

    @Override
    public void setElementProperty(String source, Object value) {
        String strValue = value == null ? null : value.toString();
        switch (source) {
            case "goalGroup.scroll":
                View element = v.findViewById(R.id.goalGroup);
                if (element instanceof ScrollView) {
                    // "start" scrolls to the top; "end" asks for the maximum scroll plus 1000,
                    // which ScrollView clamps to the bottom; any other value is parsed as a pixel
                    // offset and truncated, so "250.7" scrolls to 250.
                    if (strValue.equals("start"))
                        ((ScrollView) element).smoothScrollTo(0, 0);
                    else if (strValue.equals("end"))
                        ((ScrollView) element).smoothScrollTo(0, ((ScrollView) element).getMaxScrollAmount() + 1000);
                    else
                        ((ScrollView) element).smoothScrollTo(0, (int) Double.parseDouble(strValue));
                }
                break;
        }
        // Runs after the local case too, so the base class also sees every property set here.
        super.setElementProperty(source, value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPropertyReady(final String tag, final Object value) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // A null activity means the fragment is no longer attached, so there is no UI thread or
        // view to update.
        if (activity == null) return;
        // Posts to the UI thread because the callback may arrive on another thread and views may
        // only be touched there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tag.equals("scGoalProgressLabel")) {
                        // A null progress value leaves the label unchanged.
                        if (value == null) return;
                        ((TextView) v.findViewById(R.id.scGoalProgressLabel)).setText(ObjectUtil.objectToDouble(value.toString(), 0, 0));
                    }
                } catch (Exception e) {
                    // Conversion or view failures are logged and swallowed so they cannot crash
                    // the UI thread.
                    e.printStackTrace();
                }
            }
        });
    }
}
