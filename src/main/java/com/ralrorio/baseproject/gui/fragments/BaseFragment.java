/*
 * Base page fragment driven by Page Events. On its first start it runs the page's "onloaded" Event
 * and may show a banner, and each later start runs "onreturned". Back presses run "onbackpressed",
 * with further presses refused until that Event reports back. Events change and read views inside
 * v, addressed by id resource name, through setElementProperty and getElementProperty. Subclasses
 * must assign v, since onCreateView here returns null, and set page through setPage.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.ImageUtil;
import com.ralrorio.baseproject.util.Util;
import com.google.android.material.textfield.TextInputEditText;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

import java.io.File;

public class BaseFragment extends Fragment implements View.OnClickListener, Event.EventCaller {
    private OnFragmentInteractionListener mListener;

    /**
     * Root view that subclasses assign; property access and the banner lookup search inside it.
     */
    View v;

    public Page page;

    /**
     * Separates the first onStart, which runs "onloaded", from later ones, which run "onreturned".
     */
    boolean alreadyStarted = false;

    /**
     * True while an "onbackpressed" Event is still running.
     */
    boolean blockBackPress = false;
    BaseFragment instance = this;

    public BaseFragment() {
    }

    public void setPage(Page page) {
        this.page = page;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start records this fragment on the application's current activity, when one is set.
        if(CustomApplication.instance.currentActivity != null){
            CustomApplication.instance.currentActivity.setCurrentFragment(this);
        }

        if (!alreadyStarted) {
            if (page != null) {
                Event event = page.getEvent("onloaded", this, getContext());
                if (event != null)
                    event.execute(null);
            }
            // The flag is set after "onloaded", so an onReturned call made during that Event does
            // nothing.
            alreadyStarted = true;

            checkFreebiesBannerVisibility();
        } else {
            // Any later start, such as coming back to this page, runs "onreturned".
            onReturned();
        }
    }

    public void onReturned(){
        // Does nothing before the first start or when no page is set.
        if(alreadyStarted && page != null) {
            Event e = page.getEvent("onreturned", this, getContext());
            if(e != null)
                e.execute(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns true when it starts the page's back Event. It returns false when there is no such
     * Event, or while an earlier one has not yet reported success or failure, so repeated presses
     * never run it twice at once.
     */
    public boolean onBackPressed(){

        if(blockBackPress){
            return false;
        }

        Event event = page == null ? null : page.getEvent("onbackpressed", this, getContext());

        if(event != null){
            // The flag is set before execute, so a listener that is called back synchronously
            // still clears it afterwards.
            blockBackPress = true;
            event.execute(new Event.EventListener() {
                @Override
                public void onSuccess() {
                    blockBackPress = false;
                }

                @Override
                public void onFailed() {
                    blockBackPress = false;
                }
            });

            return true;
        }

        return false;
    }

    public void onConfigurationChanged(){

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Same "<view id name>.<property>" form as the dialog version, with TextInputEditText handled
     * for font size and color, plus "visible" and "hintColor". For example, "title.visible" with
     * Boolean false sets R.id.title to GONE.
     */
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

                        String font = v.startsWith("@font") ? v.substring("@font".length() + 1) : v;
                        int fontId = Util.getResId((String) PropertyManager.get(font), R.font.class);
                        Typeface typeface = ResourcesCompat.getFont(getContext(), fontId);

                        if (vv instanceof TextView) {
                            ((TextView) vv).setTypeface(typeface);
                        } else if (vv instanceof TextInputEditText) {
                            ((TextInputEditText) vv).setTypeface(typeface);
                        }
                    } else if (split[1].equals("font_size")) {
                        float fontSize = Float.parseFloat(PropertyManager.get(v).toString());
                        if (vv instanceof TextView) {
                            ((TextView) vv).setTextSize(fontSize);
                        } else if (vv instanceof TextInputEditText) {
                            ((TextInputEditText) vv).setTextSize(fontSize);
                        }
                    } else if (split[1].equals("value")) {
                        if (vv instanceof Switch) {
                            ((Switch) vv).setChecked(Boolean.parseBoolean(v));
                        } else if (vv instanceof SeekBar) {
                            ((SeekBar) vv).setProgress(Integer.parseInt(v));
                        }
                    } else if (split[1].equals("backgroundColor")) {
                        if (v.startsWith("@color")) {

                            int colorId = Util.getResId(v.substring("@color".length() + 1), R.color.class);
                            vv.setBackgroundColor(ContextCompat.getColor(vv.getContext(), colorId));
                        }
                    } else if (split[1].equals("color")) {
                        if (v.startsWith("@color")) {

                            int colorId = Util.getResId(v.substring("@color".length() + 1), R.color.class);
                            if (vv instanceof TextView) {
                                ((TextView) vv).setTextColor(ContextCompat.getColor(vv.getContext(), colorId));
                            } else if (vv instanceof TextInputEditText) {
                                ((TextInputEditText) vv).setTextColor(ContextCompat.getColor(vv.getContext(), colorId));
                            }
                        }
                    } else if (split[1].equals("visible")) {

                        // Only a real Boolean is honored; the string "true" is ignored. false
                        // gives GONE rather than INVISIBLE.
                        if (value instanceof Boolean) {
                            if ((boolean) value) vv.setVisibility(View.VISIBLE);
                            else vv.setVisibility(View.GONE);
                        }

                    } else if (split[1].equals("hintColor")) {
                        if (v.startsWith("@color")) {

                            int colorId = Util.getResId(v.substring("@color".length() + 1), R.color.class);
                            ((TextInputEditText)vv).setHintTextColor(ContextCompat.getColor(vv.getContext(), colorId));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Supports "<id>.visible" and "<id>.shot" with an optional ".jpg" suffix. It returns true only
     * after the listener has been handed a value, and false for unknown ids, missing views or
     * unsupported properties.
     */
    public boolean getElementProperty(final String key, PropertyManager.PropertyListener listener, final String listenerId) {

        String[] split = key.split("\\.");
        int idBtn = Util.getResId(split[0], R.id.class);

        if (idBtn > 0) {
            View vv = this.v.findViewById(idBtn);
            if (vv == null) {
                return false;
            }

            if (split[1].equals("visible")) {
                // INVISIBLE and GONE both report false.
                boolean visible = vv.getVisibility() == View.VISIBLE;
                listener.onPropertyReady(listenerId, visible);
                return true;
            } else if (split[1].equals("shot")) {

                try {
                    String ext = ".png";
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                    if (split.length > 2) {
                        if (split[2].equals("jpg")) {
                            ext = ".jpg";
                            format = Bitmap.CompressFormat.JPEG;
                        }
                    }

                    // For example, "card.shot.jpg" saves a quality-100 JPEG of the view to
                    // "<localPath>/temp/card.jpg" and reports its file Uri; without the suffix a
                    // PNG is written.
                    File f = new File(CustomApplication.instance.localPath + "/temp/" + split[0] + ext);
                    ImageUtil.saveViewShotToFile(vv, format, 100, f);
                    listener.onPropertyReady(listenerId, Uri.fromFile(f));
                    return true;

                } catch (Exception e) {
                    // A failed capture is printed and the method falls through to return false.
                    e.printStackTrace();
                }
            }
        }

        return false;


    }

    protected void setAsButton(View v) {
        v.setClickable(true);
        v.setOnTouchListener(touchListener);
        v.setOnClickListener(this);
    }

    /**
     * Shared by every view using touchListener. It is set when a press starts on a view that is
     * already dimmed, so the release leaves that view's lower alpha in place; each release or
     * cancel clears it again.
     */
    private static boolean shouldntTouch;
    public static View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(!shouldntTouch)
                        v.setAlpha(1f);

                    shouldntTouch = false;

                    break;
                case MotionEvent.ACTION_DOWN:
                    if (v.getAlpha() < 1f) {
                        shouldntTouch = true;
                    } else {
                        v.setAlpha(.25f);
                    }

                    break;
            }
            return false;
        }
    };

    /**
     * Empty hook for subclasses.
     */
    public void refresh(String data){

    }

    /**
     * Runs once, on the first start. When the application flag is set and v contains the banner
     * view, it attaches a click handler that opens a browser page and makes the banner visible.
     * That work is posted to the current activity's UI thread, so currentActivity must be set at
     * that point.
     */
    public void checkFreebiesBannerVisibility(){
        if(CustomApplication.instance.mustShowDoyoBanner){
            final View banner = v.findViewById(R.id.cdz_freebies_banner);
            if(banner != null){
                CustomApplication.instance.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        banner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CustomApplication.instance.openBrowser("https://freebies.example");
                            }
                        });

                        banner.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
