/*
 * Wraps the JSON description of one screen, which getPage loads from views/<id>.json through
 * Util.openJSON, and derives from it the screen's name, icon drawable, fragment, events and
 * options such as history and wrapper. The fragment is created by reflection from the id and
 * cached after the first success. Dotted-path lookups walk nested objects and arrays and write
 * "object_key" entries holding each node's path into the page's own data, so those entries persist
 * for later reads.
 */
package com.ralrorio.baseproject.app;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.ralrorio.baseproject.gui.fragments.BaseFragment;
import com.ralrorio.baseproject.util.SerializableJSONObject;
import com.ralrorio.baseproject.util.Util;
import com.dradafen.abundancia.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Page {
    SerializableJSONObject data;
    BaseFragment fragment;

    public Page(SerializableJSONObject data) {
        this.data = data;
    }

    public String getName() {
        try {
            return data.getString("id");
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getIconID() {
        try {
            // Keeps the file name after the last "/" and drops its extension, so "img/My Icon.png"
            // gives "My Icon".
            String slices[] = data.getString("icon").split("/");
            String original = slices[slices.length - 1];
            original = original.substring(0, original.lastIndexOf("."));
            // Spaces become hyphens, then everything except letters, digits and underscore is
            // removed, so "My Icon" becomes "MyIcon"; because that differs from the original, it
            // gets the hash suffix.
            String res = original.replace(' ', '-');
            res = res.replaceAll("[^A-Za-z0-9_]", "");
            // Java field names in R.drawable cannot start with a digit, hence the prefix.
            if(res.charAt(0) >= '0' && res.charAt(0) <= '9')
                res = "res_" + res;
            // Sanitized names get a hash of the original name to stay unique
            if(!res.equals(original)) {
                res = res + "_" + Util.md5(original);
            }
            // A name without an extension, an empty name or any exception from the lookup gives 0.
            return Util.getResId(res, R.drawable.class);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * "home" becomes "Home"; an empty or missing id gives null.
     */
    public String getCamelizedName() {
        try {
            String id = data.getString("id");
            return id.substring(0, 1).toUpperCase() + id.substring(1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Fragment getFragment() {
        // Once built, the same fragment is returned on every call.
        if(fragment != null)
            return fragment;
        try {
            String id = data.getString("id");
            // The id "home" maps to com.ralrorio.baseproject.gui.fragments.HomeFragment, which
            // needs a public no-argument constructor.
            String className = (id.charAt(0) + "").toUpperCase() + id.substring(1) + "Fragment";
            Class<BaseFragment> cls;
            cls = (Class<BaseFragment>) Class.forName("com.ralrorio.baseproject.gui.fragments." + className);
            fragment = cls.getConstructor().newInstance();
            fragment.setPage(this);
            return fragment;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fallback is neither cached nor given this page, so each failing call creates a new
        // one.
        return new BaseFragment();
    }

    public static Page getPage(String id, Context context) {
        SerializableJSONObject data = Util.openJSON(context, "views/" + id + ".json");
        if(data != null) {
            return new Page(data);
        } else {
            return null;
        }
    }

    /**
     * Walks the same way as Config.getJSONObject but over this page's data, and stamps the result
     * with the full key.
     */
    public JSONObject getJSONObject(String key) {
        String[] split = key.split("\\.");
        ArrayList<String> list = new ArrayList(Arrays.asList(split));
        JSONObject node = data.optJSONObject(list.get(0));
        while(list.size() > 1) {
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
     * Get the content of a node from a dotted key path
     * (s) Dotted keys should be written like this: key1.subkey1.array1.index.x
     */
    public String getObjectAsString(String key)
    {
        String[] split = key.split("\\.");
        ArrayList<String> list = new ArrayList(Arrays.asList(split));
        // The root segment may name an array or an object; current_path collects the segments
        // consumed so far and becomes each node's "object_key".
        Object node = data.optJSONArray(list.get(0));
        if(node == null) {
            node = data.optJSONObject(list.get(0));
        }
        try {
            String current_path = list.get(0);
            while (list.size() > 1) {
                list.remove(0);
                current_path += "." + list.get(0);
                // Arrays take the segment as an index and objects take it as a name; a missing
                // name, a bad index, or a string or number reached as a node throws and gives
                // null.
                node = node instanceof JSONArray ? ((JSONArray) node).get(Integer.parseInt(list.get(0))) : ((JSONObject) node).get(list.get(0));
                if(node instanceof  JSONArray) {
                    list.remove(0);
                    // A path that ends on an array tags every element with its own path, so for
                    // "sections.items" element 0 gets "sections.items.0"; the elements must be
                    // objects.
                    if(list.size() == 0) {
                        JSONArray array = (JSONArray)node;
                        for(int i = array.length() - 1; i >= 0; --i) {
                            array.getJSONObject(i).put("object_key", current_path + "." + i);
                        }
                    }else {
                        // Otherwise the following segment is the index, so one pass covers both
                        // the array name and its index.
                        node = ((JSONArray) node).getJSONObject(Integer.parseInt(list.get(0)));
                        current_path += "." + list.get(0);
                    }
                } else {
                    ((JSONObject)node).put("object_key", current_path);
                }
            }
            if(node != null) {
                return node.toString();
            }

        }catch(Exception e) {
        }
        return null;
    }

    /**
     * Walks and tags like getObjectAsString but returns the node itself; with a single segment
     * nothing is tagged, and the root array or object, or null, is returned.
     */
    public Object getObject(String key)
    {
        String[] split = key.split("\\.");
        ArrayList<String> list = new ArrayList(Arrays.asList(split));
        Object node = data.optJSONArray(list.get(0));
        if(node == null) {
            node = data.optJSONObject(list.get(0));
        }
        try {
            String current_path = list.get(0);
            while (list.size() > 1) {
                list.remove(0);
                current_path += "." + list.get(0);
                node = node instanceof JSONArray ? ((JSONArray) node).get(Integer.parseInt(list.get(0))) : ((JSONObject) node).get(list.get(0));
                if(node instanceof JSONArray) {
                    list.remove(0);
                    if(list.size() == 0) {
                        JSONArray array = (JSONArray)node;
                        for(int i = array.length() - 1; i >= 0; --i) {
                            array.getJSONObject(i).put("object_key", current_path + "." + i);
                        }
                    }else {
                        node = ((JSONArray) node).getJSONObject(Integer.parseInt(list.get(0)));
                        current_path += "." + list.get(0);
                    }
                } else {
                    ((JSONObject)node).put("object_key", current_path);
                }
            }
            return node;
        }catch(Exception e) {
        }
        return null;
    }

    /**
     * The entry under "events" may be any JSON value and is handed to Event as it is; a missing
     * entry or any failure gives null.
     */
    public Event getEvent(String event, Event.EventCaller caller, Context context) {
        try {
            if (data.has("events") && data.getJSONObject("events").has(event)) {
                JSONObject events = data.getJSONObject("events");
                return new Event(events.get(event), caller, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean shouldAbortLoading(String url)
    {
        if(url == null)
            return false;

        if(url.equals("goto")) {
            return true;
        } else if(url.equals("back")) {
            return true;
        } else if(url.equals("finish")) {
            return true;
        }

        return false;
    }

    /**
     * Pages stay in history unless their JSON sets "history" to false.
     */
    public boolean keepInHistory() {
        return data.optBoolean("history", true);
    }

    /**
     * The "wrapper" field is required; its absence is reported as an invalid page rather than as
     * null.
     */
    public String getSection() throws InvalidPageConfigurationException {
        try {
            return data.getString("wrapper");
        } catch(Exception e) {
            throw new InvalidPageConfigurationException();
        }
    }

    public class InvalidPageConfigurationException extends Exception {
        @Override
        public String getMessage() {
            return "The configuration file has an invalid format";
        }
    }
}
