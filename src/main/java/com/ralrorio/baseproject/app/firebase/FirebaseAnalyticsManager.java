/*
 * Wraps FirebaseAnalytics in a singleton that init must create with a Context before track or set
 * run, since both use it. track turns the "params" object of an event description into a Bundle
 * and logs it under the event's "name". set ties an analytics user property to an app property
 * through a PropertyManager listener.
 */
package com.ralrorio.baseproject.app.firebase;

import android.content.Context;
import android.os.Bundle;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONObject;

public class FirebaseAnalyticsManager {
    private static FirebaseAnalyticsManager instance;

    public FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalyticsManager(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalyticsManager(context);
        }
    }

    /**
     * Nested JSON objects and other non-numbers are stored as strings, while numbers are stored as
     * doubles, so an int 3 is logged as 3.0. If reading a parameter fails, the keys added so far
     * are kept and the event is still logged. A missing "name" gives an empty string from
     * optString.
     */
    public static void track(JSONObject object) {
        Bundle bundle = new Bundle();

        try {
            if (object.has("params")) {
                JSONObject params = object.getJSONObject("params");
                Iterator<String> iterator = params.keys();
                String key;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    if (params.get(key) instanceof JSONObject) {
                        bundle.putString(key, params.get(key).toString());
                    } else if (params.get(key) instanceof Number) {
                        bundle.putDouble(key, ((Number) params.get(key)).doubleValue());
                    } else {
                        bundle.putString(key, params.get(key).toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        instance.mFirebaseAnalytics.logEvent(object.optString("name"), bundle);
    }

    /**
     * source is a split dotted id: only source[2] equal to "user" does anything, and source[3]
     * names the user property. value is treated as a property id, and the string form of that
     * property's value is what gets set once the listener reports it.
     */
    public static void set(String source[], Object value, PropertyManager.ListenerRegistration listeners) {
        if (source[2].equals("user")) {
            PropertyManager.addPropertyListener(value.toString(), new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String id, Object propertyValue) {
                    instance.mFirebaseAnalytics.setUserProperty(source[3], propertyValue.toString());
                }
            }, "analytics");
        }
    }
}
