package com.ralrorio.baseproject.util;

import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.app.data.DataObjectReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is a wrapper of JSON libraries. It allows you to change any required library
 * without having to rewrite the app's code, if you build a wrapper for that library too.
 * This example uses org.json libraries, which is the native that Android comes with.
 */
public class JsonUtil
{
    /**
     * Get a sub-object of the json object using expression
     *
     * @param json
     * @param expression
     * @return
     */
    public static Object get(Object json, String expression)
    {
        // Dots separate steps; a step on a JSONObject is a key and on a JSONArray an index, so
        // "items.0.name" reads key items, then element 0, then key name.
        try
        {
            String[] steps = expression.split("\\.");

            for (int a = 0; a < steps.length; a ++)
            {
                // A step that reaches a value that is neither object nor array leaves it
                // unchanged, so any remaining steps are ignored and that value is returned.
                if (json instanceof JSONObject) json = ((JSONObject)json).get(steps[a]);
                else if (json instanceof JSONArray) json = ((JSONArray)json).get(Integer.parseInt(steps[a]));
            }
            return json;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached when a key is missing, an index is not a number or is out of range, or
        // expression is null.
        return null;
    }

    /**
     * Get a sub-object of the json object, as a double.
     * If the result is not found, def value will be returned.
     *
     * @param json
     * @param expression
     * @return
     */
    public static Double optDouble(JSONObject json, String expression, Double def)
    {
        try
        {
            String[] steps = expression.split("\\.");

            // Every step but the last must land on a JSONObject, so an array along the path fails
            // the cast and def is returned.
            for (int a = 0; a < steps.length - 1; a ++)
            {
                json = (JSONObject)json.get(steps[a]);
            }

            // A missing or non-numeric leaf yields def, or 0 when def is null.
            return json.optDouble(steps[steps.length-1], def != null ? def : 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return def;
    }

    /**
     * Get a sub-object of the json object, as a String.
     * If the result is not found, def value will be returned.
     *
     * @param json
     * @param expression
     * @return
     */
    public static String optString(JSONObject json, String expression, String def)
    {
        try
        {
            String[] steps = expression.split("\\.");

            for (int a = 0; a < steps.length - 1; a ++)
            {
                json = (JSONObject)json.get(steps[a]);
            }

            // A missing leaf gives def, and a missing intermediate step reaches the catch and also
            // gives def.
            return json.has(steps[steps.length-1]) ? json.getString(steps[steps.length-1]) : def;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return def;
    }

    /**
     * Get a map as a json object
     *
     * @param map
     * @return
     */
    public static JSONObject getAsJsonObject(Map<String, Object> map)
    {
        JSONObject obj = new JSONObject();

        try
        {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();

                // Nested maps and lists are converted recursively; any other value is stored as it
                // is.
                if(val instanceof Map)obj.put(key, JsonUtil.getAsJsonObject((Map<String,Object>)val));
                else if (val instanceof List ) obj.put(key, listToJSONArray((List<Object>)val));
                else obj.put(key, val);
            }
        }
        catch (Exception e)
        {
            // A failure stops the loop, so the entries already added are still returned.
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Builds the same object as getAsJsonObject and returns its text form.
     */
    public static String getAsJson(Map<String, Object> map)
    {
        JSONObject obj = new JSONObject();

        try
        {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();

                if(val instanceof Map<?,?>)obj.put(key, JsonUtil.getAsJsonObject((Map<String,Object>)val));
                else if (val instanceof List ) obj.put(key, JsonUtil.listToJSONArray((List<Object>)val));
                else obj.put(key, val);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * Get a json object as a map
     *
     * @param string
     * @return
     */
    public static Map<String, Object> getAsMap(String string)
    {
        try
        {
            JSONObject json = new JSONObject(string);
            return getAsMap(json);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Null when the text is not a valid JSON object.
        return null;
    }

    /**
     * Get a json object as a map
     *
     * @param json
     * @return
     */
    public static Map<String, Object> getAsMap(JSONObject json)
    {
        // Only the top level is converted; nested objects and arrays stay as JSONObject and
        // JSONArray values.
        Map<String, Object> map = new HashMap<String, Object>();

        try
        {
            final Iterator<String> keys = json.keys();

            while( keys.hasNext() )
            {
                final String key = keys.next();
                map.put(key, json.get(key));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Turn a JSONObject to a DataObject, and calls the receiver to notify about the fact that
     * a new DataObject has been generate
     *
     * @param json
     * @param claz
     * @param id
     * @param receiver
     */
    public static void decodeJsonToDataObject(JSONObject json, Class claz, String id,
                                              DataObjectReceiver receiver)
    {
        try
        {
            DataObject obj = new DataObject();

            obj.id = id;
            // An explicit id takes priority; the "id" field is read only when none was given.
            if (obj.id == null && json.has("id")) obj.id = json.getString("id");

            obj.data = json;

            receiver.onDataObjectReceived(obj.id, obj);
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Converts each element under the same rules as getAsJsonObject, keeping list order.
     */
    public static JSONArray listToJSONArray(List<Object> input)
    {
        JSONArray arr = new JSONArray();
        try
        {
            for (Object val : input)
            {
                if (val instanceof Map<?,?>) arr.put(JsonUtil.getAsJsonObject((Map<String, Object>)val));
                else if (val instanceof List<?>) arr.put(JsonUtil.listToJSONArray((List<Object>)val));
                else arr.put(val);
            }
        }
        catch (Exception e){ e.printStackTrace(); }

        return arr;
    }
}
