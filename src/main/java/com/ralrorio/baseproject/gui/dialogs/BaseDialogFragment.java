/*
 * Builds an AlertDialog from a JSON description held in function, which setFunction must supply
 * before onCreateDialog runs. The dotted "object_key" names the string resources for the title and
 * button labels, and it also gives the Config keys whose Events run on each button click. An
 * optional "page" supplies the layout that is inflated as the dialog content, and that page's
 * "onloaded" Event runs once the dialog is shown. As an Event.EventCaller, the fragment lets those
 * Events change views inside the inflated layout through setElementProperty.
 */
package com.ralrorio.baseproject.gui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.ralrorio.baseproject.app.Config;
import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.Util;
import com.google.android.material.textfield.TextInputEditText;
import com.dradafen.abundancia.R;

import org.json.JSONObject;

public class BaseDialogFragment
        extends DialogFragment implements Event.EventCaller, View.OnClickListener {

    DialogListener listener;
    /**
     * Description read by onCreateDialog. Keys used are "object_key", "title" (only its presence
     * is checked), "page" and "buttons" with optional "ok", "cancel" and "neutral" entries.
     */
    private JSONObject function;
    public static final byte OK = 0;
    public static final byte CANCEL = 1;

    /**
     * Two slots indexed by setEvent's event argument, so OK (0) and CANCEL (1) are the only valid
     * indices; any other index throws ArrayIndexOutOfBoundsException.
     */
    Object[] events = new Object[2];
    /**
     * -1 means no label resource has been set.
     */
    int positiveLabelID = -1, negativeLabelID = -1;
    protected Page page;
    /**
     * Root of the inflated page layout, searched by setElementProperty; it stays null when
     * function has no "page".
     */
    View v;
    String title, text;
    /**
     * Lets the anonymous listeners below pass this fragment as the Event caller.
     */
    BaseDialogFragment instance = this;
    public boolean isActive = false;

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setFunction(JSONObject function, Context context) {
        this.function = function;
        try {
            // If the lookup throws (for example when there is no "page" key), the error is printed
            // and page keeps its previous value.
            page = Page.getPage(function.getString("page"), context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPositiveButton(int label) {
        positiveLabelID = label;
    }

    public void setNegativeButton(int label) {
        negativeLabelID = label;
    }

    public void setEvent(int event, Object action) {
        this.events[event] = action;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Dims a view to 25% opacity while it is pressed and restores full opacity on release or
     * cancel; returning false leaves the event unconsumed, so the view's click listener still
     * fires.
     */
    public static View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    break;
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(.25f);
                    break;
            }
            return false;
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        try {
            // Resource names use the key with dots turned into "__", while Config keys keep the
            // dots: "a.b" gives the title resource "a__b__modal__title" and the OK action
            // "a.b.buttons.ok.onclick".
            final String objectKey = function.getString("object_key");

            if(function.has("title")){
                builder.setTitle(Util.getResId(objectKey.replace(".", "__") + "__modal__title", R.string.class));
            }

            if (function.has("page")) {
                // This local shadows the page field; only the inflated view is kept in v.
                Page page = Page.getPage(function.getString("page"), getContext());
                // The layout is found by name, so page "x" needs a layout resource "fragment_x".
                v = getActivity().getLayoutInflater().inflate(
                        Util.getResId("fragment_" + page.getName(), R.layout.class), null);
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                builder.setView(v);

                // Called after v is assigned so that subclasses can find child views in it.
                customizeView();
            }


            if (function.has("buttons")) {
                JSONObject buttons = function.getJSONObject("buttons");
                if (buttons.has("ok")) {
                    builder.setPositiveButton(Util.getResId(objectKey.replace(".", "__") + "__modal__button__ok__label", R.string.class), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The action string is looked up only when the button is clicked, so
                            // changes made to Config after creation still take effect.
                            new Event(Config.getString(objectKey + ".buttons.ok.onclick"), instance, getContext()).execute(null);
                        }
                    });
                }

                if (buttons.has("cancel")) {
                    builder.setNegativeButton(Util.getResId(objectKey.replace(".", "__") + "__modal__button__cancel__label", R.string.class), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new Event(Config.getString(objectKey + ".buttons.cancel.onclick"), instance, getContext()).execute(null);
                        }
                    });
                }

                if (buttons.has("neutral")) {
                    builder.setNeutralButton(Util.getResId(objectKey.replace(".", "__") + "__modal__button__neutral__label", R.string.class), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new Event(Config.getString(objectKey + ".buttons.neutral.onclick"), instance, getContext()).execute(null);
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // Running "onloaded" at show time means the content view is attached before the Event sets
        // properties on it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    if (function.has("page")) {
                        Page.getPage(function.getString("page"), getContext()).getEvent("onloaded", instance, getContext()).execute(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return dialog;
    }

    /**
     * Empty hook for subclasses; it runs only when a page layout was inflated.
     */
    protected void customizeView() {
    }

    /**
     * Gives a view the shared dimming feedback and routes its clicks to onClick, which subclasses
     * override.
     */
    protected void setAsButton(View v) {
        v.setClickable(true);
        v.setOnTouchListener(touchListener);
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void setElementProperty(String key, Object value) {
        try {

            String v = value == null ? null : value.toString();

            String[] split = key.split("\\.");
            int idBtn = Util.getResId(split[0], R.id.class);

            if (idBtn > 0) {
                View vv = this.v.findViewById(idBtn);
                if (vv != null) {

                    if (split[1].equals("alpha")) {
                        vv.setAlpha(Float.parseFloat(v));
                    } else if (split[1].equals("font")) {

                        // "@font/xyz" loses "@font" plus one separator character, giving "xyz".
                        // That name is a PropertyManager key whose value is the font resource
                        // name.
                        String font = v.startsWith("@font") ? v.substring("@font".length() + 1) : v;
                        int fontId = Util.getResId((String) PropertyManager.get(font), R.font.class);
                        Typeface typeface = ResourcesCompat.getFont(getContext(), fontId);

                        if (vv instanceof TextView) {
                            ((TextView) vv).setTypeface(typeface);
                        } else if (vv instanceof TextInputEditText) {
                            ((TextInputEditText) vv).setTypeface(typeface);
                        }
                    } else if (split[1].equals("font_size")) {
                        // The value is a PropertyManager key whose stored value must parse as a
                        // float; TextView.setTextSize(float) reads it in sp.
                        float fontSize = Float.parseFloat(PropertyManager.get(v).toString());
                        TextView tv = (TextView) vv;
                        tv.setTextSize(fontSize);
                    } else if (split[1].equals("value")) {

                        // A Switch is checked only for "true" (ignoring case); a SeekBar takes an
                        // integer progress; other view types are left unchanged.
                        if (vv instanceof Switch) {
                            ((Switch) vv).setChecked(Boolean.parseBoolean(v));
                        } else if (vv instanceof SeekBar) {
                            ((SeekBar) vv).setProgress(Integer.parseInt(v));
                        }

                    } else if (split[1].equals("backgroundColor")) {
                        // Only "@color/name" references are applied; any other value is ignored.
                        if (v.startsWith("@color")) {

                            int colorId = Util.getResId(v.substring("@color".length() + 1), R.color.class);
                            vv.setBackgroundColor(ContextCompat.getColor(vv.getContext(), colorId));
                        }
                    } else if (split[1].equals("color")) {
                        if (v.startsWith("@color")) {

                            int colorId = Util.getResId(v.substring("@color".length() + 1), R.color.class);
                            if (vv instanceof TextView) {
                                ((TextView) vv).setTextColor(ContextCompat.getColor(vv.getContext(), colorId));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No dialog properties can be read, so callers always get false and the listener is never
     * called.
     */
    public boolean getElementProperty(final String key, PropertyManager.PropertyListener listener, String listenerId) {
        return false;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        isActive = false;
    }
}
