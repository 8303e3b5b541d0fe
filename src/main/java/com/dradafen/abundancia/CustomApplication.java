/*
 * Boots the app and routes navigation between section activities. onCreate sets the static
 * instance, loads Config (killing the process on failure), starts analytics, fires an asynchronous
 * remote check that can change hasRunPermission and the banner flag, creates local folders and
 * initialises PropertyManager. Navigation runs gotoPage, then preloadPage, then
 * definitelyGotoPage, firing the leaving page's onexit event and the target's onpreload event
 * before mapping the page's section name to an activity class. Modal, back, refresh and element
 * property calls are forwarded to currentActivity when it is set, and '@app' property lookups and
 * file reads and writes under the files directory are answered here.
 */
package com.dradafen.abundancia;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.ParcelFileDescriptor.AutoCloseInputStream;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.ralrorio.baseproject.app.AnalyticsManager;
import com.ralrorio.baseproject.app.Config;
import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.activities.BaseActivity;
import com.ralrorio.baseproject.gui.activities.Main_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_actionbarActivity;
import com.ralrorio.baseproject.gui.activities.Sc_actionbar_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_actionbar_wrapper_1Activity;
import com.ralrorio.baseproject.gui.activities.Sc_add_goal_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_edit_note_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_goal_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_note_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Wrapper_atrasActivity;
import com.ralrorio.baseproject.gui.activities.Wrapper_shareActivity;
import com.ralrorio.baseproject.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class CustomApplication extends MultiDexApplication {

    public static final String TAG = "CUSTOM-APPLICATION";

    private static boolean activityHasLoaded;
    /**
     * Static handle to the running Application, assigned first thing in onCreate;
     * definitelyGotoPage and saveToFile use it as their Context.
     */
    public static CustomApplication instance;
    /**
     * Null until setCurrentActivity is called, so the forwarding methods below check it before
     * use.
     */
    public BaseActivity currentActivity;
    /**
     * Page handed to the section activity started by definitelyGotoPage, since the launch intent
     * carries only a 'loadPage' flag and not the page itself.
     */
    public Page nextPage;
    /**
     * Absolute path of the app's internal files directory, set by setLocalFolders during onCreate;
     * onTerminate, uriFromFile and saveToFile build paths from it.
     */
    public String localPath;

    /**
     * One-shot request, set by shouldFinishCurrentSection, to finish the current activity on the
     * next switch to another section; cleared as soon as it is used.
     */
    private boolean shouldFinishExitingSection = false;

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;
        // Config must load before the other init calls; a missing or invalid config shows the
        // exception message and kills the process instead of continuing.
        try {
            Config.init(this);
        } catch (Config.NoConfigFoundException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Process.killProcess(Process.myPid());
        } catch (Config.InvalidConfigException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Process.killProcess(Process.myPid());
        }
        AnalyticsManager.init(this);
        // Starts the remote status check with this package's name as the query parameter; the
        // request is asynchronous, so onCreate carries on and navigation stays allowed until a
        // reply says otherwise.
        checkCodoozerPermission("https://config.builder.example/api/accounts/ACCOUNT_ID/config?package_name="+getApplicationContext().getPackageName());
        setLocalFolders();
        PropertyManager.init();
    }


    public void restart() {
        // Re-runs the configured 'events.onstart' actions with no completion listener, the same
        // start sequence MainActivity fires.
        Object events = Config.getObject("events.onstart");
        Event event = new Event(events, null, this);
        event.execute(null);
    }

    @Override
    public void onTerminate(){
        super.onTerminate();
        // Removes the temp folder created by setLocalFolders; cache and data are kept.
        Util.deleteRecursive(new File(localPath+"/temp"));
    }

    public void gotoReference(String reference) {
        // Only '@app.wifi.settings' is recognised; any other reference does nothing.
        switch (reference) {

            case "@app.wifi.settings":
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // NEW_TASK is required because the activity is started from the Application
                // context rather than from an Activity.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

        }
    }

    /**
     * Lets the page being left run its 'onexit' event first; preloadPage runs whether that event
     * succeeds or fails, and directly when there is no current activity, fragment, page or event.
     */
    public void gotoPage(final Page page) {
        if (currentActivity != null && currentActivity.currentFragment != null) {
            Event event = currentActivity.currentFragment.page == null ? null : currentActivity.currentFragment.page.getEvent("onexit", currentActivity, this);
            if (event != null) {
                event.execute(new Event.EventListener() {
                    @Override
                    public void onSuccess() {
                        preloadPage(page);
                    }

                    @Override
                    public void onFailed() {
                        preloadPage(page);
                    }
                });
            } else {
                preloadPage(page);
            }
        } else {
            preloadPage(page);
        }
    }

    public void preloadPage(final Page page) {


        // When the remote check has disabled the app, the current activity is finished and
        // CodoozerRedLight is started instead of any page.
        if (!hasRunPermission) {

            System.out.println("Check permission preload " + hasRunPermission);

            if (currentActivity != null) {
                currentActivity.finish();
            }
            Intent intent = new Intent(this, CodoozerRedLight.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else {

            // The target page's 'onpreload' event can veto loading: on success the page loads only
            // if the event did not ask to prevent it, while a failed event still loads the page.
            Event event = page.getEvent("onpreload", currentActivity, this);
            if (event != null) {
                event.execute(new Event.EventListener() {
                    @Override
                    public void onSuccess() {
                        if (!event.shouldPreventPageLoading()) {
                            definitelyGotoPage(page);
                        }
                    }

                    @Override
                    public void onFailed() {
                        definitelyGotoPage(page);
                    }
                });
            } else {
                definitelyGotoPage(page);
            }
        }
    }

    /**
     * Chooses between starting another section activity and reloading inside the current one.
     * Example: current activity Sc_goal_wrapperActivity and page section 'sc_note_wrapper' give
     * Sc_note_wrapperActivity, which differs, so a new activity is started; a page in
     * 'sc_goal_wrapper' would instead go to currentActivity.loadPage.
     */
    private void definitelyGotoPage(Page page) {
        try {
            String section = page.getSection();
            // Compared by class identity below; null when no activity is registered, so the first
            // navigation starts an activity.
            Class currentSection = currentActivity == null ? null : currentActivity.getClass();
            Class nextSection = null;
            // Section names map one-to-one to activity classes; an unlisted name leaves
            // nextSection null.
            if (section.equals("main_wrapper")) {
                nextSection = Main_wrapperActivity.class;
            } else if (section.equals("sc_actionbar")) {
                nextSection = Sc_actionbarActivity.class;
            } else if (section.equals("sc_actionbar_wrapper")) {
                nextSection = Sc_actionbar_wrapperActivity.class;
            } else if (section.equals("sc_actionbar_wrapper_1")) {
                nextSection = Sc_actionbar_wrapper_1Activity.class;
            } else if (section.equals("sc_add_goal_wrapper")) {
                nextSection = Sc_add_goal_wrapperActivity.class;
            } else if (section.equals("sc_edit_note_wrapper")) {
                nextSection = Sc_edit_note_wrapperActivity.class;
            } else if (section.equals("sc_goal_wrapper")) {
                nextSection = Sc_goal_wrapperActivity.class;
            } else if (section.equals("sc_note_wrapper")) {
                nextSection = Sc_note_wrapperActivity.class;
            } else if (section.equals("wrapper_atras")) {
                nextSection = Wrapper_atrasActivity.class;
            } else if (section.equals("wrapper_share")) {
                nextSection = Wrapper_shareActivity.class;
            }
            // Default flags, used when no running task is rooted at the target activity.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;

            // A task already rooted at the target section is cleared and restarted
            ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Compares the target's canonical class name with each task's root activity, ignoring
            // case; on the first match CLEAR_TASK and NO_ANIMATION are added and the scan stops.
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
            for (ActivityManager.RunningTaskInfo task : taskList) {
                if (nextSection.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName())) {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
                    break;
                }
            }

            // Set in both branches below, before any activity is started or reloaded.
            nextPage = page;
            if (currentSection != nextSection) {
                // The leaving activity is finished only when a finish was requested or its own
                // back stack is empty (getStackSize() <= 0); otherwise it is left running.
                if (currentActivity !=null && (shouldFinishExitingSection || currentActivity.getStackSize()<=0)) {
                    shouldFinishExitingSection = false;
                    currentActivity.finish();
                }
                Intent intent = new Intent(instance, nextSection);
                intent.setFlags(flags);
                intent.putExtra("loadPage", true);
                startActivity(intent);
            }else{
                // Same section: the current activity loads the page itself and no intent is sent.
                currentActivity.loadPage(page);
            }
        } catch (Page.InvalidPageConfigurationException e) {
            // A page whose section cannot be read is only logged; no navigation happens.
            Log.d(TAG,"Incorrect page format");
        }
    }

    public void showModal(JSONObject modal, Event.EventCaller eventCaller) {
        if (currentActivity != null) {
            currentActivity.showModal(modal, eventCaller);
        }
    }

    public void goBack() {
        // Finishes the activity only when its own goBack returns false, meaning it had nothing to
        // go back to.
        if (currentActivity != null && !currentActivity.goBack()) {
            currentActivity.finish();
        }
    }

    public void refresh(String viewId) {
        if (currentActivity != null) {
            currentActivity.refresh(viewId);
        }
    }

    public void setElementProperty(String id, Object value) {
        // Only '@wrapper', '@section' and '@element' ids reach the activity; '@app' ids are
        // accepted but change nothing, and other ids are ignored.
        if (id.startsWith("@wrapper") || id.startsWith("@section") || id.startsWith("@element")) {
            if (currentActivity != null) {
                currentActivity.setElementProperty(id, value);
            }
        } else if (id.startsWith("@app")) {

        }
    }

    public void getElementProperty(String id, PropertyManager.PropertyListener listener, String caller) {
        // A null id, another prefix or no current activity answers the listener at once with null,
        // so the caller still gets a reply.
        if (id != null && (id.startsWith("@section") || id.startsWith("@wrapper") || id.startsWith("@element"))) {
            if (currentActivity != null) {
                currentActivity.getElementProperty(id, listener, caller);
                return;
            }
        }
        listener.onPropertyReady(caller, null);
    }

    public void getAppProperty(String id, PropertyManager.PropertyListener listener, String caller) {
        // Splits on dots and lets the second segment pick the value, e.g. '@app.lang.iso' gives
        // function 'lang' and modifier 'iso'; segments from index 3 on go to processModifiers. An
        // unrecognised function, or a missing package entry for 'version', leaves the listener
        // uncalled.
        String[] params = id.split("\\.");
        String function = params[1];
        String pattern;
        switch (function) {
            case "os":
                // '@app.os.version' gives the numeric SDK level; any other '@app.os' id gives the
                // string 'android'.
                if(params.length>2 && params[2].equals("version")){
                    listener.onPropertyReady(caller,PropertyManager.instance.processModifiers(Build.VERSION.SDK_INT,params,3));
                }else{
                    listener.onPropertyReady(caller,PropertyManager.instance.processModifiers("android",params,3));
                }
                break;
            case "time":
                // The date pattern follows the "@app.time." prefix
                if(params.length>2){
                    // substring keeps the whole remainder, so a pattern with dots survives:
                    // '@app.time.dd.MM.yyyy' gives pattern 'dd.MM.yyyy', where params[2] would
                    // give only 'dd'.
                    pattern = id.substring(10);
                }else{
                    pattern = "yyyy-MM-dd HH:mm:ss";
                }
                listener.onPropertyReady(caller, new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date()));
                break;
            case "timestamp":
                // Milliseconds since the epoch, passed as a long.
                listener.onPropertyReady(caller, System.currentTimeMillis());
                break;
            case "lang":
                if(params.length>2 && params[2].equals("iso3")){
                    listener.onPropertyReady(caller,PropertyManager.instance.processModifiers(Locale.getDefault().getISO3Language(),params,3));
                }else if(params.length>2 && params[2].equals("region")){
                    listener.onPropertyReady(caller,PropertyManager.instance.processModifiers(Locale.getDefault().getCountry(),params,3));
                }else if(params.length>2 && params[2].equals("iso")){
                    // Keeps only the part of the language code before any underscore.
                    listener.onPropertyReady(caller,PropertyManager.instance.processModifiers(Locale.getDefault().getLanguage().split("_")[0],params,3));
                }else{
                    // With no or an unknown modifier, the language's display name for the current
                    // locale is returned.
                    listener.onPropertyReady(caller,PropertyManager.instance.processModifiers(Locale.getDefault().getDisplayLanguage(),params,3));
                }
                break;
            case "version":
                try {
                    PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
                    // 'number' must be the last segment: '@app.version.number' gives versionCode,
                    // while '@app.version' or any longer id gives versionName.
                    if(params.length==3 && params[2].equals("number")){
                        listener.onPropertyReady(caller, pInfo.versionCode);
                    }else{
                        listener.onPropertyReady(caller, pInfo.versionName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case "uuid":
                // A fresh random UUID on every lookup, not a stored identifier.
                listener.onPropertyReady(caller, UUID.randomUUID().toString());
                break;

        }
    }

    public void shouldFinishCurrentSection() {
        shouldFinishExitingSection = true;
    }

    public void openBrowser(String url) {
        if (url != null) {
            // The url is passed through PropertyManager.get first, and the value it yields is what
            // gets opened with ACTION_VIEW.
            PropertyManager.get(url, this, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String id, Object value) {
                    // Any exception here, such as a null value or no app able to view the URI, is
                    // caught and ignored, so nothing opens.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        browserIntent.setData(Uri.parse(value.toString()));
                        startActivity(browserIntent);
                    } catch (Exception e) {

                    }
                }
            }, "browser");
        }
    }

    private void setLocalFolders() {

        localPath = getFilesDir().getAbsolutePath();

        // A single mkdir per folder is enough because each one sits directly in the files
        // directory.
        File fileCache = new File(localPath + "/cache");
        if (!fileCache.exists()) {
            fileCache.mkdir();
        }

        File fileData = new File(localPath + "/data");
        if (!fileData.exists()) {
            fileData.mkdir();
        }

        File fileTemp = new File(localPath + "/temp");
        if (!fileTemp.exists()) {
            fileTemp.mkdir();
        }

    }

    /**
     * Drops the first six characters of rawUri and splits the rest on '/', creating each missing
     * directory level under localPath. Example: a remainder 'a/b/c.txt' creates localPath/a and
     * localPath/a/b and returns a file Uri for localPath/a/b/c.txt, or null if that file does not
     * exist.
     */
    public Uri uriFromFile(String rawUri){
        File file;
        String path = localPath;
        String[] elements=rawUri.substring(6).split("/");
        for (int i=0;i<elements.length-1;i++){
            file = new File(path, elements[i]);
            if(!file.exists()){
                file.mkdir();
            }
            path = path+"/"+elements[i];
        }
        file = new File(path, elements[elements.length-1]);
        if(file.exists()){
            return Uri.fromFile(file);
        }
        return null;
    }

    /**
     * Resolves the destination the same way uriFromFile does, creating missing parent folders. A
     * null file deletes the destination; a Uri, or an object whose text starts with 'content', is
     * opened read-only through the content resolver and copied over it; any other object leaves
     * the destination untouched.
     */
    public void saveToFile(String rawUri, Object file) {

        String path = localPath;
        String[] elements=rawUri.substring(6).split("/");
        File fileDestination;
        FileInputStream is=null;

        for (int i=0;i<elements.length-1;i++){
            fileDestination = new File(path, elements[i]);
            if(!fileDestination.exists()){
                fileDestination.mkdir();
            }
            path = path+"/"+elements[i];
        }
        fileDestination = new File(path, elements[elements.length-1]);

        // Errors while opening or copying are printed and not rethrown.
        try {
            if(file==null){
                if(fileDestination.exists()){
                    fileDestination.delete();
                }
            }else{
                if(file instanceof Uri){
                    ParcelFileDescriptor parcelFileDescriptor =
                            instance.getContentResolver().openFileDescriptor((Uri)file, "r");
                    is = new AutoCloseInputStream(parcelFileDescriptor);
                }else if(file.toString().startsWith("content")){
                    ParcelFileDescriptor parcelFileDescriptor = instance.getContentResolver()
                            .openFileDescriptor(Uri.parse(file.toString()), "r");
                    is = new AutoCloseInputStream(parcelFileDescriptor);
                }
                if(is!=null){
                    Util.copy(is,fileDestination);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCurrentActivity(BaseActivity currentActivity) {
        // Registers the activity that the forwarding methods and navigation act on, and marks
        // activityHasLoaded.
        this.currentActivity = currentActivity;
        activityHasLoaded = true;
    }

    /**
     * Starts true so pages load normally until the remote check answers; only a reply with
     * config.state.enabled false turns it off.
     */
    private boolean hasRunPermission = true;
    /**
     * Starts false; set from config.ads.enabled in the remote check's reply.
     */
    public boolean mustShowDoyoBanner = false;

    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

    }

    /**
     * Sends one GET; enqueue returns at once and the reply is handled later on an OkHttp callback
     * thread. Network failures and unsuccessful status codes are ignored, leaving both flags as
     * they were.
     */
    public void checkCodoozerPermission(String url) {

        System.out.println("Check permission: " + url);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String result = response.body().string();
                        System.out.println("Check premission result json: " + result);
                        // Expected shape is {config:{state:{enabled},ads:{enabled}}}; a missing
                        // object skips its flag, and a missing 'enabled' defaults to true for
                        // state and false for ads.
                        JSONObject json = new JSONObject(result).optJSONObject("config");
                        if (json != null) {
                            JSONObject stateJSONObject = json.optJSONObject("state");
                            if(stateJSONObject!=null){
                                hasRunPermission = stateJSONObject.optBoolean("enabled", true);
                                System.out.println("Check premission hasRunPermission: " + hasRunPermission);
                            }
                            JSONObject showAdsJSONObject = json.optJSONObject("ads");
                            if(showAdsJSONObject!=null){
                                mustShowDoyoBanner = showAdsJSONObject.optBoolean("enabled", false);
                            }
                        }
                        // Once the flags may have changed, the current activity is asked to
                        // recheck its banner visibility.
                        if(currentActivity!=null){
                            currentActivity.checkFreebiesBannerVisibility();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


}
