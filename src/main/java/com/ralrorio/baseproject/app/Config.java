/*
 * Loads app.json from the assets into a shared singleton and answers lookups by dotted key paths
 * such as "a.b.c". init must run first; until then every getter returns null. Lookups walk nested
 * objects, and getObjectAsString also steps into arrays by numeric index; the lookups that return
 * objects stamp them with their dotted key under "object_key".
 */
package com.ralrorio.baseproject.app;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {
    JSONObject data;
    private static Config instance = null;

    public class NoConfigFoundException extends Exception {
        @Override
        public String getMessage() {
            return "Configuration file app.json not found";
        }
    }
    public class InvalidConfigException extends Exception {
        @Override
        public String getMessage() {
            return "The configuration file has an invalid format";
        }
    }

    /**
     * Any failure opening or reading the asset becomes NoConfigFoundException and any JSON parse
     * failure becomes InvalidConfigException, so init reports only these two.
     */
    private Config(Context context) throws NoConfigFoundException, InvalidConfigException {
        byte[] buffer = null;
        try {
            InputStream is = context.getAssets().open("app.json");
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new NoConfigFoundException();
        }
        try {
            data = new JSONObject(new String(buffer, "UTF-8"));
        } catch (Exception e) {
            throw new InvalidConfigException();
        }
    }

    public static void init(Context context) throws NoConfigFoundException, InvalidConfigException {
        instance = new Config(context);
    }

    /**
     * Splits off the last segment as the field and resolves the rest with getJSONObject, so
     * "api.auth.url" reads field "url" of the object at "api.auth". A key without a dot is read
     * from the root, and a missing object or field gives null.
     */
    public static String getString(String key)
    {
        int last_delimiter = key.lastIndexOf('.');
        if(last_delimiter < 0)
            return instance == null || instance.data == null ? null : instance.data.optString(key, null);
        String last_key = key.substring(last_delimiter + 1);
        key = key.substring(0, last_delimiter);
        JSONObject node = getJSONObject(key);
        if(node != null) {
            try {
                return node.getString(last_key);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Stops with null as soon as a segment is missing or is not an object. The object found is the
     * one held in the loaded data, and it gets an "object_key" entry with the full key, so that
     * entry remains for later reads.
     */
    public static JSONObject getJSONObject(String key)
    {
        if(instance == null || instance.data == null) {
            return null;
        }

        String[] split = key.split("\\.");
        ArrayList<String> list = new ArrayList(Arrays.asList(split));
        JSONObject node = instance.data.optJSONObject(list.get(0));
        while(list.size() > 1 && node != null) {
            list.remove(0);
            node = node.optJSONObject(list.get(0));
        }
        try {
            node.put("object_key", key);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return node;
    }

    /**
     * Returns the raw value at the path, which may be of any JSON type, and adds no "object_key".
     */
    public static Object getObject(String key)
    {
        if(instance == null || instance.data ==null)
            return null;

        String[] split = key.split("\\.");
        ArrayList<String> list = new ArrayList(Arrays.asList(split));
        Object node = instance.data.opt(list.get(0));
        while(list.size() > 1) {
            list.remove(0);
            if(node instanceof JSONObject) {
                node = ((JSONObject) node).opt(list.get(0));
            }
        }
        return node;
    }

    /**
     * Get the content of a node from a dotted key path
     * (s) Dotted keys should be written like this: key1.subkey1.array1.index.x
     */
    public static String getObjectAsString(String key)
    {
        if(instance == null || instance.data ==null)
            return null;

        String[] split = key.split("\\.");
        ArrayList<String> list = new ArrayList(Arrays.asList(split));
        // The first segment must name a root array or object; otherwise node is null and the
        // result is null.
        Object node = instance.data.optJSONArray(list.get(0));
        if(node == null) {
            node = instance.data.optJSONObject(list.get(0));
        }
        // Any missing key, bad index or wrong node type throws inside this try and is swallowed,
        // which gives null.
        try {
            while (list.size() > 1) {
                // count is the number of segments before this step, so count == 2 means the last
                // segment.
                int count = list.size();
                list.remove(0);
                if(node instanceof JSONArray) {
                    node = ((JSONArray) node).get(Integer.parseInt(list.get(0)));
                    continue;
                }
                // The last segment must name an array or object: for "menu.items.2.title" with a
                // string title, both opt calls give null, so null is returned.
                if(count == 2) {
                    JSONArray jNode = ((JSONObject) node).optJSONArray(list.get(0));
                    if (jNode == null) {
                        node = ((JSONObject) node).optJSONObject(list.get(0));
                    }else {
                        node = jNode;
                    }
                }else {
                    // An intermediate array consumes the next segment as its index, so
                    // "menu.items.2" reaches items[2] in one pass.
                    node = ((JSONObject) node).get(list.get(0));
                    if(node instanceof JSONArray) {
                        list.remove(0);
                        node = ((JSONArray)node).getJSONObject(Integer.parseInt(list.get(0)));
                    }
                }

            }
            if(node != null) {
                try {
                    if(node instanceof JSONObject) {
                        ((JSONObject)node).put("object_key", key);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return node.toString();
            }

        }catch(Exception e) {
        }
        return null;
    }
}
