/*
 * Passes analytics setup and event tracking straight to FirebaseAnalyticsManager: init forwards
 * the Context and track forwards the JSON event unchanged.
 */
package com.ralrorio.baseproject.app;

import android.content.Context;

import com.ralrorio.baseproject.app.firebase.FirebaseAnalyticsManager;

import org.json.JSONObject;

public class AnalyticsManager {
    public static void init(Context context)
    {
        FirebaseAnalyticsManager.init(context);
    }

    public static void track(JSONObject tracker) {
        FirebaseAnalyticsManager.track(tracker);
    }
}
