/*
 * Requests Android runtime permissions for a Fragment or an Activity, and handles a refusal by
 * first firing an app event and then, on the next refusal, opening the app's system settings
 * screen. The checkPermission overloads call onPermissionRefused when the platform says a
 * rationale should be shown; otherwise they request the permission directly. onPermissionRefused
 * asks onRefused whether an event was fired; if none was, it opens settings and clears that
 * permission's flag. The static shouldOpenedSettings flags carry this alternation between calls,
 * and both the Activity and Fragment paths share them.
 */
package com.ralrorio.baseproject.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ralrorio.baseproject.app.Event;

/**
 * Utility that manages Permissions.
 */
public class Permissions {

    /**
     * Each constant indexes shouldOpenedSettings and stands for one Manifest permission in the
     * switches below; LOCATION is paired with ACCESS_FINE_LOCATION and COARSE_LOCATION with
     * ACCESS_COARSE_LOCATION.
     */
    public static final byte EXTERNAL_STORAGE = 0;
    public static final byte LOCATION = 1;
    public static final byte PHONE_CALLS = 2;
    public static final byte CAMERA = 3;
    public static final byte COARSE_LOCATION = 4;
    public static final byte CHANGE_WIFI_STATE = 5;

    /**
     * Six slots cover indexes 0 to 5; true means the refusal event was shown last time, so the
     * next refusal of that permission goes to settings instead.
     */
    public static boolean[] shouldOpenedSettings = new boolean[6];

    /**
     * @param permission the internal string that represent the permission.
     * @return true if the permission is granted.
     */
    public static boolean checkPermission(Fragment context, String permission, int code) {
        // Only an already granted permission returns true; a started request still returns false,
        // because its answer arrives later through the permission result callback tagged with
        // code.
        if (ContextCompat.checkSelfPermission(context.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is due only after an earlier denial, so such a denial is handled as a
            // refusal rather than asked again.
            if (context.shouldShowRequestPermissionRationale(permission))
                onPermissionRefused(context, permission, code);
            else {
                String[] permissions = {permission};
                context.requestPermissions(permissions, code);
            }
        } else
            return true;
        return false;
    }

    /**
     * @param context    the current context
     * @param permission the internal string that represent the permission.
     * @param code       the permission code {@link #LOCATION}, {@link #EXTERNAL_STORAGE}...
     * @return true if the permission is granted.
     */
    public static boolean checkPermission(Context context, String permission, int code) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // With a non-Activity context nothing is requested or shown, and false is returned.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                    onPermissionRefused(activity, permission, code);
                else {
                    String[] permissions = {permission};
                    ActivityCompat.requestPermissions(activity, permissions, code);
                }
            }
        } else
            return true;
        return false;
    }

    public static void onPermissionRefused(Activity activity, String permission, int code) {
        // Example for CAMERA: on the first refusal the flag is false, so onRefused fires the
        // event, sets the flag and returns true, and nothing more happens here. On the second
        // refusal onRefused returns false, so settings open and the flag is cleared, restarting
        // the cycle.
        if (!onRefused(permission, activity)) {
            openAppSettings(activity, code);
            // A permission outside these cases matches nothing, so its settings screen opens on
            // every refusal.
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    shouldOpenedSettings[EXTERNAL_STORAGE] = false;
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    shouldOpenedSettings[LOCATION] = false;
                    break;
                case Manifest.permission.CALL_PHONE:
                    shouldOpenedSettings[PHONE_CALLS] = false;
                    break;
                case Manifest.permission.CHANGE_WIFI_STATE:
                    shouldOpenedSettings[CHANGE_WIFI_STATE] = false;
                    break;
                case Manifest.permission.CAMERA:
                    shouldOpenedSettings[CAMERA] = false;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    shouldOpenedSettings[COARSE_LOCATION] = false;
                    break;
            }
        }
    }

    public static void onPermissionRefused(Fragment fragment, String permission, int code) {
        if (!onRefused(permission, fragment.getContext())) {
            openAppSettings(fragment, code);
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    shouldOpenedSettings[EXTERNAL_STORAGE] = false;
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    shouldOpenedSettings[LOCATION] = false;
                    break;
                case Manifest.permission.CALL_PHONE:
                    shouldOpenedSettings[PHONE_CALLS] = false;
                    break;
                case Manifest.permission.CHANGE_WIFI_STATE:
                    shouldOpenedSettings[CHANGE_WIFI_STATE] = false;
                    break;
                case Manifest.permission.CAMERA:
                    shouldOpenedSettings[CAMERA] = false;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    shouldOpenedSettings[COARSE_LOCATION] = false;
                    break;
            }
        }
    }

    /**
     * Returns true only when it found and executed an event; false when the flag was already set,
     * the permission is unknown, or no event came back.
     */
    public static boolean onRefused(String permission, Context context) {
        Object refusedEvent = null;
        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                if (shouldOpenedSettings[EXTERNAL_STORAGE])
                    return false;
                refusedEvent = Event.getEvent("permission.storage.onrefused", context);
                // The flag is set before the null check below, so a missing event still leads the
                // caller to open settings and then clear it.
                shouldOpenedSettings[EXTERNAL_STORAGE] = true;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (shouldOpenedSettings[LOCATION])
                    return false;
                refusedEvent = Event.getEvent("permission.location.onrefused", context);
                shouldOpenedSettings[LOCATION] = true;
                break;
            case Manifest.permission.CALL_PHONE:
                if (shouldOpenedSettings[PHONE_CALLS])
                    return false;
                refusedEvent = Event.getEvent("permission.phonecalls.onrefused", context);
                shouldOpenedSettings[PHONE_CALLS] = true;
                break;
            case Manifest.permission.CHANGE_WIFI_STATE:
                if (shouldOpenedSettings[CHANGE_WIFI_STATE])
                    return false;
                refusedEvent = Event.getEvent("permission.change_wifi_state.onrefused", context);
                shouldOpenedSettings[CHANGE_WIFI_STATE] = true;
                break;
            case Manifest.permission.CAMERA:
                if (shouldOpenedSettings[CAMERA])
                    return false;
                refusedEvent = Event.getEvent("permission.camera.onrefused", context);
                shouldOpenedSettings[CAMERA] = true;
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                if (shouldOpenedSettings[COARSE_LOCATION])
                    return false;
                refusedEvent = Event.getEvent("permission.coarse_location.onrefused", context);
                shouldOpenedSettings[COARSE_LOCATION] = true;
                break;
        }
        // The event runs with the given context and its result is not inspected here.
        if (refusedEvent != null) {
            new Event(refusedEvent, null, context).execute(null);
            return true;
        }
        return false;
    }

    public static void openAppSettings(Activity activity, int requestCode) {
        // A package URI naming this app makes the details-settings action open this app's own
        // page.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        Intent settings = new Intent();
        settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settings.setData(uri);
        // The request code is passed on so the return from settings reaches onActivityResult with
        // the same code as the permission request.
        activity.startActivityForResult(settings, requestCode);
    }

    public static void openAppSettings(Fragment fragment, int requestCode) {
        // The package name is read through the fragment's context, and the result returns to the
        // fragment's onActivityResult.
        Uri uri = Uri.fromParts("package", fragment.getContext().getPackageName(), null);
        Intent settings = new Intent();
        settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settings.setData(uri);
        fragment.startActivityForResult(settings, requestCode);
    }
}
