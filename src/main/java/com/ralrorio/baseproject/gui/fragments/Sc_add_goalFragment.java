/*
 * Builds a goal-entry form whose inputs are bound both ways to properties: goalNotes and goalTitle
 * to text inputs, goalInterval and goalPriority to spinners. goalTime and goalDate are shown in
 * text views through ContentLoader. loadFromSource subscribes the fragment as PropertyListener for
 * each property, and onPropertyReady routes incoming values to the widget named by unique_name on
 * the UI thread. The spinners write their selections back with PropertyManager.set, and the
 * listener flags make the next callback for that spinner be ignored as an echo. The three buttons
 * run named onclick events, and onDetach undoes the subscriptions and loaders that loadFromSource
 * created.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.content.ContentLoader;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.customviews.CustomTextView;
import com.ralrorio.baseproject.gui.customviews.InputTextView;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

public class Sc_add_goalFragment extends BaseFragment implements PropertyManager.PropertyListener {


    /**
     * This flag is set just before the repeat spinner writes its property, so the next
     * goalInterval callback is treated as that write's echo and the spinner is not re-selected.
     */
    boolean scGoalRepeatInputListenerFlag = false;
    /**
     * These are stored codes matched by position to the entries of the scGoalRepeatInput string
     * array. Selecting position i stores the value at index i, so both lists must keep the same
     * order and length.
     */
    Object[] scGoalRepeatInputValues = new Object[]{"D", "S", "M"};
    boolean scGoalPriorityInputListenerFlag = false;
    /**
     * These are priority codes matched by position to the scGoalPriorityInput entries, e.g.
     * position 0 stores "A".
     */
    Object[] scGoalPriorityInputValues = new Object[]{"A", "M", "B"};

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_sc_add_goal, container, false);


        CustomTextView scCheckItemSaveButton = v.findViewById(R.id.scCheckItemSaveButton);
        scCheckItemSaveButton.setCustomBackground(0, 0, 0, 0);
        // The save button is registered as a button; onClick has a case for its id.
        setAsButton(scCheckItemSaveButton);
        scCheckItemSaveButton.setResID(R.string.scCheckItemSaveButton);
        InputTextView scGoalNotesInput = v.findViewById(R.id.scGoalNotesInput);
        scGoalNotesInput.init();
        // This binds the notes input to its property; values arriving later are pushed in through
        // onSourceChanged in onPropertyReady.
        scGoalNotesInput.setSource("@property.goalNotes");
        CustomTextView scGoalNotesLabel = v.findViewById(R.id.scGoalNotesLabel);
        scGoalNotesLabel.setResID(R.string.scGoalNotesLabel);





        Spinner spinnerscGoalRepeatInput = v.findViewById(R.id.scGoalRepeatInput);
        ArrayAdapter<CharSequence> adapterscGoalRepeatInput = ArrayAdapter.createFromResource(getContext(), R.array.scGoalRepeatInput, R.layout.style_scgoalrepeatinput_spinner);
        adapterscGoalRepeatInput.setDropDownViewResource(R.layout.style_scgoalrepeatinput_spinner_dropdown);
        spinnerscGoalRepeatInput.setAdapter(adapterscGoalRepeatInput);
        spinnerscGoalRepeatInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The flag is raised before set so that the property callback produced by this
                // write is skipped instead of resetting the selection.
                scGoalRepeatInputListenerFlag = true;
                PropertyManager.set("@property.goalInterval",scGoalRepeatInputValues[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                scGoalRepeatInputListenerFlag = true;
                // When no entry is selected, the property is deleted instead of being set.
                PropertyManager.delete("@property.goalInterval",null);
            }
        });
        CustomTextView scGoalRepeatLabelLetterMSD = v.findViewById(R.id.scGoalRepeatLabel1611485791784);
        scGoalRepeatLabelLetterMSD.setResID(R.string.scGoalRepeatLabel1611485791784);


        Spinner spinnerscGoalPriorityInput = v.findViewById(R.id.scGoalPriorityInput);
        ArrayAdapter<CharSequence> adapterscGoalPriorityInput = ArrayAdapter.createFromResource(getContext(), R.array.scGoalPriorityInput, R.layout.style_scgoalpriorityinput_spinner);
        adapterscGoalPriorityInput.setDropDownViewResource(R.layout.style_scgoalpriorityinput_spinner_dropdown);
        spinnerscGoalPriorityInput.setAdapter(adapterscGoalPriorityInput);
        spinnerscGoalPriorityInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                scGoalPriorityInputListenerFlag = true;
                PropertyManager.set("@property.goalPriority",scGoalPriorityInputValues[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                scGoalPriorityInputListenerFlag = true;
                PropertyManager.delete("@property.goalPriority",null);
            }
        });
        CustomTextView scGoalPriorityLabel = v.findViewById(R.id.scGoalPriorityLabel);
        scGoalPriorityLabel.setResID(R.string.scGoalPriorityLabel);
        // The two calendar views get no other setup here; their clicks run the events in onClick.
        setAsButton(v.findViewById(R.id.scGoalTimeCalendar));
        CustomTextView scGoalTimeText = v.findViewById(R.id.scGoalTimeText);
        scGoalTimeText.setResID(R.string.scGoalTimeText);
        CustomTextView scGoalDueTimeLabel = v.findViewById(R.id.scGoalDueTimeLabel);
        scGoalDueTimeLabel.setResID(R.string.scGoalDueTimeLabel);
        setAsButton(v.findViewById(R.id.scGoalDueCalendar));
        CustomTextView scGoalDueText = v.findViewById(R.id.scGoalDueText);
        scGoalDueText.setResID(R.string.scGoalDueText);
        CustomTextView scGoalDueLabel = v.findViewById(R.id.scGoalDueLabel);
        scGoalDueLabel.setResID(R.string.scGoalDueLabel);
        InputTextView scGoalTitleInput = v.findViewById(R.id.scGoalTitleInput);
        scGoalTitleInput.init();
        scGoalTitleInput.setSource("@property.goalTitle");
        CustomTextView scGoalTitleLabel = v.findViewById(R.id.scGoalTitleLabel);
        scGoalTitleLabel.setResID(R.string.scGoalTitleLabel);


        loadFromSource();
        return v;
    }

    private void loadFromSource() {
        // Each property is subscribed and then read once, so onPropertyReady gets the current
        // value and later changes under the same unique name that onDetach uses to unsubscribe.
        PropertyManager.addPropertyListener("@property.goalNotes",this,"scGoalNotesInput");
        PropertyManager.get("@property.goalNotes",getContext(),this,"scGoalNotesInput");
        PropertyManager.addPropertyListener("@property.goalInterval",this,"scGoalRepeatInput");
        PropertyManager.get("@property.goalInterval",getContext(),this,"scGoalRepeatInput");
        PropertyManager.addPropertyListener("@property.goalPriority",this,"scGoalPriorityInput");
        PropertyManager.get("@property.goalPriority",getContext(),this,"scGoalPriorityInput");
        PropertyManager.addPropertyListener("@property.goalTitle",this,"scGoalTitleInput");
        PropertyManager.get("@property.goalTitle",getContext(),this,"scGoalTitleInput");
        // The goalTime and goalDate values are shown through ContentLoader under keys that
        // onDetach cancels.
        ContentLoader.add("scGoalTimeText","@property.goalTime",false,true, v.findViewById(R.id.scGoalTimeText));
        ContentLoader.add("scGoalDueText","@property.goalDate",false,true, v.findViewById(R.id.scGoalDueText));
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // These removals mirror the registrations in loadFromSource one for one, by property and
        // unique name.
        PropertyManager.removeListener("@property.goalNotes","scGoalNotesInput");
        PropertyManager.removeListener("@property.goalInterval","scGoalRepeatInput");
        PropertyManager.removeListener("@property.goalPriority","scGoalPriorityInput");
        PropertyManager.removeListener("@property.goalTitle","scGoalTitleInput");
        ContentLoader.cancel("scGoalTimeText");
        ContentLoader.cancel("scGoalDueText");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    




    @Override
    public void onClick(@NonNull View view) {
        switch (view.getId()) {
            case R.id.scCheckItemSaveButton: {
                // Each click looks up the event definition named "<id>.onclick" and runs it with
                // no result callback.
                Event event = new Event(Event.getEvent("scCheckItemSaveButton.onclick",view.getContext()),CustomApplication.instance.currentActivity,view.getContext());
                event.execute(null);
                break;
            }
            case R.id.scGoalTimeCalendar: {
                Event event = new Event(Event.getEvent("scGoalTimeCalendar.onclick",view.getContext()),CustomApplication.instance.currentActivity,view.getContext());
                event.execute(null);
                break;
            }
            case R.id.scGoalDueCalendar: {
                Event event = new Event(Event.getEvent("scGoalDueCalendar.onclick",view.getContext()),CustomApplication.instance.currentActivity,view.getContext());
                event.execute(null);
                break;
            }
        }
    }

    @Override
    public void refresh(String unique_name) {
        loadFromSource();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public boolean getElementProperty(String property, PropertyManager.PropertyListener listener, String unique_name)
    {
        if (property == null) {
            listener.onPropertyReady(unique_name, null);
            return false;
        }

        property = property.replace("@element.", "");

        switch (property)
        {
            case "scGoalRepeatInput.label": {
                // This returns the displayed text of the selected entry, not the stored code. For
                // example, priority position 0 gives the first array label, while the property
                // holds "A".
                listener.onPropertyReady(unique_name, ((Spinner) v.findViewById(R.id.scGoalRepeatInput)).getSelectedItem().toString());
                return true;
            }
            case "scGoalPriorityInput.label": {
                listener.onPropertyReady(unique_name, ((Spinner) v.findViewById(R.id.scGoalPriorityInput)).getSelectedItem().toString());
                return true;
            }
        }
        return super.getElementProperty(property, listener, unique_name);
    }

    @Override
    public void setElementProperty(String property, Object propertyValue) {
        String propertyValueString = propertyValue == null ? null : propertyValue.toString();


        switch (property)
        {
            // "start" scrolls to the top, and "end" overshoots the maximum by 1000 pixels so
            // ScrollView clamps it to the bottom. Any other value is parsed as a pixel offset,
            // e.g. "120.7" scrolls to 120. If the element is not a ScrollView, nothing happens.
            case "scAddItemGroup.scroll" : {
                View element = v.findViewById(R.id.scAddItemGroup);
                if (element instanceof ScrollView) {
                    if (propertyValueString.equals("start"))
                        ((ScrollView) element).smoothScrollTo(0,0);
                    else if (propertyValueString.equals("end")) {
                        ScrollView s = (ScrollView) element;
                        s.smoothScrollTo(0, s.getMaxScrollAmount() + 1000);
                    }
                    else
                        ((ScrollView) element).smoothScrollTo(0,(int) Double.parseDouble(propertyValueString));
                }
                break;
            }




        }

        // Every property, handled above or not, is also passed on to the base class.
        super.setElementProperty(property, propertyValue);
    }





    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }

    @Override
    public void onPropertyReady(String unique_name, Object p_newObject) {
        AppCompatActivity app = (AppCompatActivity) getActivity();
        // Once the fragment is detached there is no activity, and the value is dropped.
        if ( app== null)
            return;
        // The widget update is posted to the UI thread, so callbacks from any thread touch the
        // views there.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                if (unique_name.equals("scGoalTitleInput")) {

                    
                        ((InputTextView)v.findViewById(R.id.scGoalTitleInput)).onSourceChanged(p_newObject);

                    
                } else
                if (unique_name.equals("scGoalPriorityInput")) {
                    
                        // A null value leaves the spinner's current selection alone; return only
                        // ends this Runnable.
                        if (p_newObject==null) return;
                        // skip the echo of a change made by the spinner itself
                        if(scGoalPriorityInputListenerFlag){
                            scGoalPriorityInputListenerFlag=false;
                        } else {
                            // This searches the codes for the incoming value and selects the
                            // matching position, e.g. "M" selects position 1. A value with no
                            // match changes nothing.
                            for (int indice = scGoalPriorityInputValues.length - 1; indice >= 0; indice--){
                                if (scGoalPriorityInputValues[indice].equals(p_newObject)) {
                                    ((Spinner) v.findViewById(R.id.scGoalPriorityInput)).setSelection(indice);
                                    break;
                                }
                            }
                        }

                    
                } else
                if (unique_name.equals("scGoalRepeatInput")) {
                    
                        if (p_newObject==null) return;
                        if(scGoalRepeatInputListenerFlag){
                            scGoalRepeatInputListenerFlag=false;
                        } else {
                            // Same lookup for the repeat codes, where "M" maps to position 2.
                            for (int indice = scGoalRepeatInputValues.length - 1; indice >= 0; indice--){
                                if (scGoalRepeatInputValues[indice].equals(p_newObject)) {
                                    ((Spinner) v.findViewById(R.id.scGoalRepeatInput)).setSelection(indice);
                                    break;
                                }
                            }
                        }

                    
                } else
                if (unique_name.equals("scGoalNotesInput")) {
                    
                        ((InputTextView)v.findViewById(R.id.scGoalNotesInput)).onSourceChanged(p_newObject);

                    
                }
                } catch (Exception e)
                {
                    // A failing widget update is printed instead of being thrown out of the
                    // UI-thread Runnable.
                    e.printStackTrace();
                }
            }
        });
    }
}
