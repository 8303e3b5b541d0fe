/*
 * Hosts one page fragment at a time in the fragment_content container, keeps a history stack of
 * pages and routes dot-separated element properties between itself, an open dialog and the current
 * fragment. It registers itself as the application's current activity when started or resumed, and
 * on its first start loads the application's pending page if launched with the loadPage extra.
 * loadPage posts to the main thread, swaps in the page's fragment and records the page in
 * pageStack; goBack lets the fragment consume Back first, then pops pageStack and reloads the
 * previous page.
 */
package com.ralrorio.baseproject.gui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.dialogs.BaseDialogFragment;
import com.ralrorio.baseproject.gui.dialogs.DialogFactory;
import com.ralrorio.baseproject.gui.dialogs.DialogListener;
import com.ralrorio.baseproject.gui.fragments.BaseFragment;
import com.ralrorio.baseproject.util.Util;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

import java.util.Vector;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements Event.EventCaller {
    public BaseFragment currentFragment;
    /**
     * Last dialog shown by showModal; property calls reach it only while its isActive flag is set.
     */
    BaseDialogFragment dialog;
    /**
     * Pages kept for Back navigation, oldest first; it is created in onCreate, so getStackSize
     * checks for null before then.
     */
    Vector<Page> pageStack;
    BaseActivity instance;
    /**
     * Set after the first onStart, even without the loadPage extra, so coming back to a stopped
     * activity never reloads the pending page.
     */
    boolean pageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        pageStack = new Vector<>();
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
    }

    @Override
    protected void onStart() {
        CustomApplication.instance.setCurrentActivity(this);
        super.onStart();

        if(!pageLoaded) {

            Intent intent = getIntent();
            if(intent.getBooleanExtra("loadPage", false)) {
                loadPage(null);
            }
            pageLoaded = true;
        }
    }

    @Override
    protected void onResume() {
        CustomApplication.instance.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still points at this activity, so a newer activity that has
        // already registered itself is left in place.
        if(CustomApplication.instance.currentActivity == this){
            CustomApplication.instance.currentActivity = null;
        }
        super.onDestroy();
    }

    public void setCurrentFragment(BaseFragment fragment){
        currentFragment = fragment;
    }

    /**
     * Returns true when Back was consumed. If the current page is on top of pageStack it is
     * popped, then the page beneath is popped as well and reloaded, since loadPage pushes it back
     * when it keeps history. For example, [A, B, C] showing C becomes [A], B is loaded, and the
     * stack returns to [A, B]. Returning false lets the platform's default Back run.
     */
    public boolean goBack(){
        //if history is not empty then go back, otherwise default implementation
        if(currentFragment != null && currentFragment.onBackPressed()){
            return true;
        }else if(pageStack!=null) {

            int ss = pageStack.size();

            if (ss > 0) {
                //check if current page is in the page stack
                if (pageStack.get(ss - 1) == currentFragment.page) {
                    pageStack.remove(ss - 1);//remove it
                    ss--;
                }
                if (ss > 0) {
                    final Page after = pageStack.get(ss - 1);
                    pageStack.remove(ss - 1);//remove it

                    loadPage(after);
                    return true;
                }
            }else{
                pageStack.clear();
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if(goBack())return;
        super.onBackPressed();
    }

    /**
     * Runs later on the main looper, so the swap happens after the caller returns. A null page
     * means the application's pending nextPage; if that is null too, nothing changes.
     */
    public void loadPage(final Page fpage){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {

                    Page page = fpage;
                    if (page == null) {
                        page = CustomApplication.instance.nextPage;
                        if(page == null)return;
                    }


                    // The title changes only when the page name differs from the current
                    // fragment's, using the string resource named "<page name>_title", and is left
                    // alone unless an id above zero is found.
                    if (currentFragment == null || !currentFragment.page.getName().equals(page.getName())) {
                        //set page title
                        ActionBar ab = getSupportActionBar();
                        if (ab != null) {
                            int resId = Util.getResId(page.getName() + "_title", R.string.class);
                            if (resId > 0) {
                                ab.setTitle(resId);
                            }
                        }
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    currentFragment = (BaseFragment)page.getFragment();
                    currentFragment.setPage(page);
                    ft.replace(R.id.fragment_content, currentFragment);
                    // Allowing state loss lets the swap commit even after the activity has saved
                    // its state, though that change can be lost on restore.
                    ft.commitAllowingStateLoss();

                    // Pages that opt out of history can be shown but are never returned to by
                    // goBack.
                    if (page.keepInHistory()) {
                        updatePageStack(page);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps at most one entry per page name: if the name already sits at index i, everything after
     * i is dropped and nothing is added; otherwise the page is appended. For example, loading B
     * into [A, B, C] leaves [A, B].
     */
    protected void updatePageStack(Page page) {
        int s = pageStack.size();
        String n = page.getName();
        for(int i=0; i<s; i++){
            if(pageStack.get(i).getName().equals(n)){
                //remove all pages starting from i+1 and set this pageStack
                for(int j=i+1; j<s; j++){
                    // Removing at i+1 repeatedly works because each removal shifts the next entry
                    // into that slot; the loop runs s-i-1 times.
                    pageStack.remove(i+1);
                }
                return;
            }
        }

        pageStack.add(page);
    }

    public int getStackSize() {
        if(pageStack!=null)
            return pageStack.size();
        return 0;
    }

    /**
     * Builds the dialog named by the "dialog" entry of params through DialogFactory and shows it;
     * each event the dialog fires is wrapped in a new Event with this activity passed for both of
     * its other arguments.
     */
    public void showModal(JSONObject params, Event.EventCaller caller){
        try {
            if(params.optString("dialog")==null)return;
            dialog = DialogFactory.createDialog(params.optString("dialog"), this);
            if(dialog!=null) {
                dialog.isActive = true;
                FragmentManager fm = getSupportFragmentManager();
                dialog.setListener(new DialogListener() {
                    @Override
                    public void onEvent(Object event) {
                        new Event(event, instance, instance).execute(null);
                    }
                });
                dialog.show(fm, "fragment_dialog" + System.currentTimeMillis());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setElementProperty(String name, Object value){
        if(name == null)return;
        String[] parts = name.split("\\.");
        if(parts == null || parts.length < 2)return;

        try {
            if(parts[0].equals("@wrapper") || parts[0].equals("@section")){

                switch(parts[1]){
                    case "toolbar":
                    case "actionbar":
                        //prop goes to actionbar
                        if(parts[2].equals("title")) {
                            ActionBar ab = getSupportActionBar();
                            if (ab != null){
                                ab.setTitle((String) value);
                            }
                        }
                        break;
                    case "orientation":
                        //set the requested orientation
                        if(((String)value).equals("landscape")){
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }else{
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        break;
                }

            }else {

                if(dialog!=null && dialog.isActive){
                    dialog.setElementProperty(name, value);
                }
                if(currentFragment != null) {
                    currentFragment.setElementProperty(name, value);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void getElementProperty(String name, PropertyManager.PropertyListener listener, String key){
        if(name == null){
            listener.onPropertyReady(key, null);
            return;
        }
        String[] parts = name.split("\\.");
        if(parts == null || parts.length < 2){
            return;
        }

        boolean found = false;
        try {
            if(parts[0].equals("@wrapper")){
                switch(parts[1]){
                    case "orientation":
                        //report the current orientation
                        String orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
                        listener.onPropertyReady(key, orientation);
                        return; // early return, no need to continue the code below
                }
            }else if(parts[0].equals("@element")){
                if(dialog!=null && dialog.isActive) {
                    // Strips the nine-character "@element." prefix, so "@element.title" becomes
                    // "title".
                    found = dialog.getElementProperty(name.substring(9), listener, key); //remove the @element part in the requested component name
                }
                // The fragment is asked only if the dialog did not claim the name, so a dialog
                // element hides a fragment element with the same name.
                if(!found && currentFragment != null) {
                    found = currentFragment.getElementProperty(name.substring(9), listener, key); //remove the @element part in the requested component name
                }
                if (found) {
                    return;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        listener.onPropertyReady(key, null);
    }

    public Page getPage(){
        if(currentFragment != null)return currentFragment.page;
        return null;
    }

    private void refreshFragment(){
        if(currentFragment != null) {
            currentFragment.refresh(null);
        }
    }

    /**
     * Runs the current page's onloaded event, if any, then refreshes the current fragment.
     */
    public void refresh(String elementName){
        if(currentFragment!=null) {
            Event runner = currentFragment.page.getEvent("onloaded", currentFragment, this);
            if (runner != null) {
                // The fragment is refreshed after the onloaded event ends, whether it succeeded or
                // failed.
                runner.execute(new Event.EventListener(){
                    @Override
                    public void onSuccess() {
                        refreshFragment();
                    }

                    @Override
                    public void onFailed() {
                        refreshFragment();
                    }
                });
            }else{
                refreshFragment();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(currentFragment!=null) currentFragment.onConfigurationChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CustomApplication.instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void checkFreebiesBannerVisibility(){
        if(currentFragment!=null) currentFragment.checkFreebiesBannerVisibility();
    }

}
