/*
 * Resolves every value of a JSON object through PropertyManager and writes each result back under
 * its key, calling the listener once when all keys are done.
 */
package com.ralrorio.baseproject.util;

import android.content.Context;

import com.ralrorio.baseproject.app.data.PropertyManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Replaces each value of a JSON object, in place, by what PropertyManager resolves it to.
 */
public class JsonValueReplacer implements PropertyManager.PropertyListener {
    public interface JsonReplacerListener {
        void onReady();
    }

    JSONObject json;
    Context context;
    JsonReplacerListener listener;
    int pending;

    public JsonValueReplacer(JSONObject json, Context context, JsonReplacerListener listener) {
        this.json = json;
        this.context = context;
        this.listener = listener;
    }

    public void replaceValues() {
        ArrayList<String> keys = new ArrayList<>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        // The count is set before any request, since a result may arrive inside
        // PropertyManager.get. Three keys count down 3, 2, 1, 0 and onReady fires at 0; an empty
        // object calls onReady at once.
        pending = keys.size();
        if (pending == 0) {
            listener.onReady();
            return;
        }
        for (String key : keys) {
            PropertyManager.get(json.opt(key), context, this, key);
        }
    }

    @Override
    public void onPropertyReady(String key, Object value) {
        try {
            // A failed put, such as a NaN number that JSONObject rejects, is logged but still
            // counted, so onReady is still reached.
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (--pending == 0) {
            listener.onReady();
        }
    }
}
