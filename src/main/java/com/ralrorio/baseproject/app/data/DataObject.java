/*
 * Wraps a JSON object together with a separate id; reads go through JsonUtil, and "id" falls back
 * to the id field whenever the JSON has no "id" key of its own.
 */
package com.ralrorio.baseproject.app.data;

import com.ralrorio.baseproject.util.JsonUtil;

import org.json.JSONObject;

public class DataObject {
    public JSONObject data;
    public String id;

    public Object getId() {
        return id;
    }

    public boolean has(String key) {
        return (data.has(key));
    }

    public Object get(String key) {
        if (key.equals("id") && !data.has("id")) {
            return id;
        }
        return JsonUtil.get(data, key);
    }

    /**
     * A null key or a null data object is ignored, and a JSONException from put, for example for a
     * NaN or infinite number, is printed instead of thrown.
     */
    public void set(String key, Object value) {
        if (key != null && data != null) {
            try {
                data.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
