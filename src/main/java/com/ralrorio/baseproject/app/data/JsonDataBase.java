/*
 * Keeps one JSON document, an object or an array, in memory for a DataBase source and reads it
 * through dotted paths whose first two segments name the node. The document is loaded from a URL
 * (falling back to a copy cached under the md5 of the URL), from a local copy, or from an app
 * asset. Loading and every later open() run one asynchronous pipeline: setData parses the
 * document, refreshFilter resolves filter values through PropertyManager and rebuilds the node's
 * key list, refreshOrder sorts it, limit truncates it, and notifyReceivers delivers the items
 * before status becomes OPENED. That key list on each NodeReference is the shared view that get,
 * readDocument, collection and calculate walk; it holds Integer indices for array nodes and String
 * keys for object nodes. set, finallyAdd, delete, collection and replaceNode change the document
 * and then call save, which writes the whole document to disk.
 */
package com.ralrorio.baseproject.app.data;

import android.content.Context;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.util.JsonUtil;
import com.ralrorio.baseproject.util.JsonValueReplacer;
import com.ralrorio.baseproject.util.ObjectUtil;
import com.ralrorio.baseproject.util.Util;
import com.dradafen.abundancia.CustomApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends DataBase, from which it uses status, source, nodeReferences and the NodeReference type
 * without declaring them. Each instance holds the parsed document of one source.
 */
public class JsonDataBase extends DataBase
{
    /**
     * Parsed root of the whole source, a JSONObject or a JSONArray. It stays null until setData
     * first succeeds, and it keeps its previous value when parsing fails. get treats it as the
     * node named by the first two path segments.
     */
    Object data;
    /**
     * Segments of the constructor id; get and replaceNode work on their own parameter or local of
     * the same name instead.
     */
    String[] path;
    /**
     * Number of filter operands still being resolved. refreshFilter sets it from countConditions,
     * each replaceProperty callback decrements it, and filterReady runs when it reaches zero.
     * Because it is a single field, it tracks one pending filter refresh at a time.
     */
    int nConditions;

    /**
     * Copies of the last open() arguments; the refresh pipeline reads the copies stored on the
     * NodeReference instead.
     */
    Object filter;
    JSONObject order;
    Object limit;

    /**
     * Splits the id into segments. For non-http sources it creates each parent folder of the
     * source below localPath/data, one level at a time, so mkdir never needs a missing parent.
     * Example: source "a/b/c.json" creates data/a and then data/a/b; the last segment is the file
     * and is skipped.
     */
    public JsonDataBase(String id, String source)
    {
        super(id, source);
        path = id.split("\\.");
        if(!source.startsWith("http"))
        {
            // create the local folders of the data file path
            String[] folders = source.split("/");
            String dir = "";
            for(int i = 0; i < folders.length - 1; ++i)
            {
                String folder = dir + folders[i];
                File file = new File(CustomApplication.instance.localPath + "/data/" + folder);
                if(!file.exists())
                    file.mkdir();
                dir = folder + "/";
            }
        }
    }

    /**
     * Records the query on the node, then does one of three things: it refreshes an already loaded
     * document, returns early while a load is in flight, or starts a load. On success the pipeline
     * advances the event; it is advanced here when a load is already running or when loading
     * fails.
     */
    @Override
    public void open(String id, Object filter, JSONObject order, Object limit, JSONObject options, final Context context, Event openEvent)
    {
        this.order = order;
        this.limit = limit;
        this.filter = filter;

        try
        {
            // cache defaults to true. A null options object throws into the empty catch below,
            // which leaves caching on.
            boolean cached = options.optBoolean("cache", true);
            if(!cached)
            {
                // not cached: drop any stored copy
                status = CLOSED;
                File file = new File(CustomApplication.instance.localPath + "/data/" + source);
                if(file.exists())
                    file.delete();
            }
        }
        catch (Exception e)
        {
        }

        // There is one NodeReference per id, created on first open and reused. Each open
        // overwrites its filter, order, limit and event, so the latest call wins.
        NodeReference nodeReference = nodeReferences.get(id);
        if(nodeReference == null)
        {
            nodeReference = new NodeReference(id);
            nodeReferences.put(id, nodeReference);
        }

        nodeReference.filter = filter;
        nodeReference.order = order;
        nodeReference.limit = limit;
        nodeReference.openEvent = openEvent;

        // The document is already in memory, so only this node's keys are rebuilt through the
        // filter, order and limit steps.
        if(status == OPENED)
        {
            refreshFilter(nodeReference, context);
            return;
        }
        // Any other status means a load is in progress. This call's event advances at once, and no
        // keys are built for this node unless the running load is for the same NodeReference,
        // whose query was just replaced above.
        if(status != CLOSED)
        {
            if(openEvent != null)
                openEvent.prepareNextFunction();
            return;
        }

        // Marked OPENING before loading, so later open() calls take the branch above until the
        // pipeline sets OPENED or a failure resets CLOSED.
        status = OPENING;
        try
        {
           // http sources load asynchronously. The others are read synchronously, and a copy saved
           // under localPath/data is preferred over the bundled asset of the same name.
           if(source.startsWith("http"))
            {
                loadFromUrl(source, nodeReference, filter, order, limit, context, openEvent);
            }
            else
            {
                File f = new File(CustomApplication.instance.localPath + "/data/" + source);
                InputStream is = f.exists() ? new FileInputStream(f) : context.getAssets().open(source);
                streamReady(is, nodeReference, context);
            }

        }
        catch (Exception e)
        {
            // A failure to open the file or asset resets the status so a later open() tries again.
            // The event still advances, so the caller's next step runs.
            status = CLOSED;
            e.printStackTrace();
            if(openEvent != null)
                openEvent.prepareNextFunction();
        }
    }

    /**
     * Shared by file, URL and cached-copy loads: the document is replaced first, then this node's
     * keys are rebuilt against it.
     */
    public void streamReady(InputStream inputStream, NodeReference nodeReference, Context context)
    {
        setData(inputStream);
        refreshFilter(nodeReference, context);
    }

    /**
     * Fetches the source with OkHttp's enqueue, so the callbacks run after open() has returned.
     * Network errors and non-2xx responses both fall back to the copy cached on disk. A successful
     * body is parsed and sent through the pipeline, and save then rewrites that cache file,
     * because save uses the same md5 name for http sources.
     */
    public void loadFromUrl(final String url, final NodeReference nodeReference, final Object filter, final JSONObject order, final Object limit, final Context context, final Event openEvent)
    {
        OkHttpClient client = new OkHttpClient();
        Request request =  new Request.Builder().url(url).build();
        client.newCall(request).enqueue(
                new Callback()
                {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        loadFromCachedFile(url, nodeReference, context);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        if(!response.isSuccessful())
                        {
                            loadFromCachedFile(url, nodeReference, context);
                            return;
                        }

                        InputStream inputStream = response.body().byteStream();
                        streamReady(inputStream, nodeReference, context);
                        save();
                    }
                });
    }

    /**
     * Reads the copy that save() wrote for this URL, named by the md5 of the URL. If no readable
     * copy exists, the node fails to open: status returns to CLOSED and its event advances so the
     * caller continues.
     */
    private void loadFromCachedFile(String url, NodeReference nodeReference, Context context)
    {
        String filename = Util.md5(url);
        File file = new File(CustomApplication.instance.localPath + "/data/"  + filename);
        if(file.exists())
        {
            try
            {
                streamReady(new FileInputStream(file), nodeReference, context);
                return;
            }
            catch (Exception e)
            {
            }
        }
        status = CLOSED;
        if(nodeReference.openEvent != null)
            nodeReference.openEvent.prepareNextFunction();
    }

    /**
     * Decodes the bytes with the platform default charset and tries to parse an object first, then
     * an array. When neither parses, data keeps its previous value (null before the first load)
     * and both stack traces are printed.
     */
    @Override
    public void setData(InputStream inputStream)
    {
        byte buffer[] = Util.readFile(inputStream);
        String json = new String(buffer);

        try
        {
            data = new JSONObject(json);
        }
        catch (Exception e)
        {
            try
            {
                data = new JSONArray(json);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Resolves a dotted path. The first two segments name the node held in data and are skipped,
     * so a two-segment path returns data itself; fewer than two segments throw before the try. A
     * missing object key in the middle of the path is created as an empty object, which changes
     * data, while a missing last key returns null. Any other failure prints a stack trace and
     * returns null.
     */
    @Override
    public Object get(String[] path)
    {
        int n = path.length;
        // Holds the segments walked so far. It is used to look up a NodeReference whose keys
        // describe the array at this depth.
        String id = path[0] + "." + path[1];

        Object root = data;
        for(int i = 2; i < n; ++i)
        {
            try
            {
                if(root instanceof JSONObject)
                {
                    if(((JSONObject) root).has(path[i]))
                        root = ((JSONObject) root).opt(path[i]);
                    else
                    {
                        // Example: for "src.t.a.b" with no "a", an empty "a" is created and "b" is
                        // then read from it, giving null without creating "b".
                        if(i == n - 1)
                            return null;

                        JSONObject child = new JSONObject();
                        ((JSONObject) root).put(path[i], child);
                        root = child;
                    }
                }
                else if (root instanceof JSONArray)
                {
                    // nodes
                    String property = path[i];
                    NodeReference nodeReference = nodeReferences.get(id);
                    ArrayList<Object> keys = null;
                    if(nodeReference != null)
                        keys = nodeReference.keys;

                    // Only an array directly under the node (the third segment) is read through
                    // the node's keys, so first, last, random, length and numeric indices follow
                    // the filtered, ordered and limited view. Example: keys [4, 1, 7] make both
                    // "0" and "first" the element at index 4, and "length" 3. Without a
                    // NodeReference, keys is null: first, last, random and length use the raw
                    // array, and a numeric index fails with null. An empty key list makes first,
                    // last and random return null.
                    if(i == 2)
                    {
                        // table, so we have to check special properties

                        if(property.equals("first"))
                            root = ((JSONArray)root).get(keys == null ? 0 : (int)keys.get(0));
                        else if(property.equals("last"))
                            root = ((JSONArray)root).get(keys == null ? ((JSONArray) root).length() - 1 : (int)keys.get(keys.size() - 1));
                        else if(property.equals("random"))
                            root = ((JSONArray)root).get(keys == null ?  new Random().nextInt(((JSONArray) root).length()) : (int)keys.get(new Random().nextInt(keys.size())));
                        else if(property.equals("length"))
                            return keys == null ? ((JSONArray) root).length() : keys.size();
                        else
                        {
                            try
                            {
                                int index = Integer.parseInt(property);
                                root = ((JSONArray)root).get(Integer.parseInt(keys.get(index).toString()));
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                    else
                    {
                        // not a table, but a sub-array

                        if(property.equals("first"))
                            root = ((JSONArray)root).get(0);
                        else if(property.equals("last"))
                            root = ((JSONArray)root).get(((JSONArray) root).length() - 1);
                        else if(property.equals("random"))
                            root = ((JSONArray)root).get(new Random().nextInt(((JSONArray) root).length()));
                        else if(property.equals("length"))
                            return ((JSONArray) root).length();
                        else
                        {
                            // Deeper arrays use plain positions. A non-numeric or out-of-range
                            // index, or first, last or random on an empty array, ends in null.
                            try
                            {
                                int index = Integer.parseInt(property);
                                root = ((JSONArray)root).get(index);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                }

                // Keeps id equal to the segments walked so far. Only the lookup at the third
                // segment, where id is still the node id, affects the result.
                id += "." + path[i];
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        // A path that reaches a primitive before its end returns that primitive, because neither
        // branch matches and the loop simply continues.
        return root;
    }

    /**
     * Writes one property. A string that looks like JSON first tries to replace a whole node
     * through replaceNode; if that fails, it falls through to the plain write. For the plain
     * write, the parent path is resolved with get, which creates missing intermediate objects. The
     * property is put only when the parent is a JSONObject, after which listeners, the receivers
     * of the grandparent node and the disk are updated. A parent that is an array or missing
     * leaves data unchanged and prints nothing.
     */
    @Override
    public void set(String path, Object value, Context context, PropertyManager.ListenerRegistration listeners)
    {
        try
        {
            if(value instanceof String && (((String)value).startsWith("{") || (((String)value).startsWith("["))) && replaceNode(path, (String)value, listeners))
            {
                // node replaced successfully
                return;
            }

            // Example: "src.users.u1.name" gives sub [src, users, u1] and property "name". A path
            // with no dot throws here and is caught below.
            int i = path.lastIndexOf('.');
            String[] sub = path.substring(0, i).split("\\.");
            String property = path.substring(i + 1);

            Object root = get(sub);
            if(root instanceof JSONObject)
            {
                ((JSONObject)root).put(property, value);

                if(listeners != null)
                    listeners.notify(value);

                // Continuing the example, key is "u1" and nodeId is "src.users", so the node's
                // receivers get the whole updated u1 object under its key, not just the changed
                // property.
                int j = path.lastIndexOf('.', i - 1);
                String key = path.substring(j + 1, i);
                String nodeId = path.substring(0, j);

                NodeReference nodeReference = nodeReferences.get(nodeId);
                if(nodeReference != null && nodeReference.dataReceivers != null)
                {
                    Iterator<DataObjectReceiverRegistry> it = nodeReference.dataReceivers.values().iterator();
                    while(it.hasNext())
                    {
                        DataObjectReceiverRegistry registry = it.next();
                        // Receivers registered for JSONObject get the raw object; the others get
                        // an instance of their class built by decodeJsonToDataObject.
                        if (registry.objectClass == JSONObject.class)
                            registry.receiver.onDataObjectReceived(key, root);
                        else
                            decodeJsonToDataObject((JSONObject) root, registry.objectClass, key, registry.receiver);
                    }
                }

                save();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends every item in the node's current key list to each registered receiver, reading each
     * item fresh from data. Keys are cast to Integer for array nodes and to String for object
     * nodes, so the list must match the node's type. A missing key or a non-object element aborts
     * the remaining deliveries for all receivers.
     */
    public void notifyReceivers(NodeReference nodeReference)
    {
        if(nodeReference.dataReceivers.size() == 0)
            return;

        Object root = get(nodeReference.id.split("\\."));
        ArrayList<Object> keys = nodeReference.keys;
        int nKeys = keys.size();

        try
        {
            Iterator<DataObjectReceiverRegistry> it = nodeReference.dataReceivers.values().iterator();
            while (it.hasNext())
            {
                DataObjectReceiverRegistry registry = it.next();
                DataObjectReceiver receiver = registry.receiver;
                Class objectClass = registry.objectClass;
                if (root instanceof JSONArray)
                {
                    JSONArray array = (JSONArray) root;
                    for (int i = 0; i < nKeys; ++i)
                    {
                        Integer key = (Integer) keys.get(i);
                        if (objectClass == JSONObject.class)
                            receiver.onDataObjectReceived(key.toString(), array.getJSONObject(key));
                        else
                            decodeJsonToDataObject(array.getJSONObject(key), objectClass, key.toString(), receiver);
                    }
                } else if (root instanceof JSONObject)
                {
                    JSONObject object = (JSONObject) root;
                    for (int i = 0; i < nKeys; ++i)
                    {
                        String key = (String) keys.get(i);

                        if (objectClass == JSONObject.class)
                            receiver.onDataObjectReceived(key, object.getJSONObject(key));
                        else
                            decodeJsonToDataObject(object.getJSONObject(key), objectClass, key, receiver);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Registers the receiver on an opened node and immediately replays the node's current items to
     * it; later adds, sets and deletes then reach it through dataReceivers. The node must have
     * been opened first: a missing NodeReference throws and is caught, and nothing is registered.
     */
    @Override
    public void readDocument(String id, Class objectClass, DataObjectReceiver dataObjectReceiver, String key)
    {
        try
        {
            Object root = get(id.split("\\."));
            NodeReference nodeReference = nodeReferences.get(id);
            ArrayList<Object> keys = nodeReference.keys;
            int nKeys = keys.size();

            if(dataObjectReceiver != null)
                nodeReference.addDataReceiver(key, new DataObjectReceiverRegistry(objectClass, dataObjectReceiver));

            if(root instanceof JSONArray)
            {
                JSONArray array = (JSONArray)root;
                for(int i = 0; i < nKeys; ++i)
                {
                    Integer k = (Integer) keys.get(i);
                    if (objectClass == JSONObject.class)
                        dataObjectReceiver.onDataObjectReceived(k.toString(), array.getJSONObject(k));
                    else
                        decodeJsonToDataObject(array.getJSONObject(k), objectClass, k.toString(), dataObjectReceiver);
                }
            }
            else if(root instanceof JSONObject)
            {
                JSONObject object = (JSONObject) root;
                for(int i = 0; i < nKeys; ++i)
                {
                    String k = (String)keys.get(i);
                    if (objectClass == JSONObject.class)
                        dataObjectReceiver.onDataObjectReceived(k, object.getJSONObject(k));
                    else
                        decodeJsonToDataObject(object.getJSONObject(k), objectClass, k, dataObjectReceiver);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Applies mode to each item in the node's current key list. "sync" hands the item to
     * PropertyManager.add with destination, using a null key for array nodes and the item key for
     * object nodes; "set_field" puts value under property. Other modes change nothing, but data is
     * still saved. The event is advanced after the try, so it runs even when the node is missing
     * or an item is not an object.
     */
    @Override
    public void collection(String id, String mode, String destination, String property, Object value, Event event, Context context)
    {
        try
        {
            Object root = get(id.split("\\."));
            ArrayList<Object> keys = null;
            int n = 0;

            NodeReference nodeReference = nodeReferences.get(id);
            keys = nodeReference.keys;
            n = keys.size();


            if(root instanceof JSONArray)
            {
                JSONArray array = (JSONArray)root;
                for(int i = 0; i < n; ++i)
                {
                    JSONObject obj = array.getJSONObject((int)keys.get(i));
                    switch(mode)
                    {
                        case "sync":
                            PropertyManager.add(obj, null, destination);
                            break;
                        case "set_field":
                            obj.put(property, value);
                            break;
                    }
                }

            }
            else if(root instanceof JSONObject)
            {
                // collection

                JSONObject object = (JSONObject)root;
                for(int i = 0; i < n; ++i)
                {
                    String key = (String) keys.get(i);
                    JSONObject obj = object.getJSONObject(key);

                    switch (mode)
                    {
                        case "sync":
                            PropertyManager.add(obj, key, destination);
                            break;
                        case "set_field":
                            obj.put(property, value);
                            break;
                    }
                }
            }
            save();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(event != null)
            event.prepareNextFunction();
    }

    /**
     * Computes an aggregate over the node's current keys and stores it with PropertyManager.set
     * under destination. Missing or non-numeric fields count as 0 in sum, average, max and min.
     * max and min store the winning key (an Integer index for arrays, a String key for objects),
     * while max_value and min_value store the value itself; ties keep the earlier key. An unknown
     * operation leaves type 0 and stores 0.
     */
    @Override
    public void calculate(String operation, Object parameter, String table, String property, String destination)
    {
        try
        {
            Object root = get(table.split("\\."));

            // Throws when table was never opened; the catch below then stores nothing.
            ArrayList<Object> keys = nodeReferences.get(table).keys;
            int nKeys = keys.size();

            int type = 0;
            switch(operation)
            {
                case "sum":
                    type = 1;
                    break;
                case "average":
                    type = 2;
                    break;
                case "to_array":
                    type = 3;
                    break;
                case "max":
                    type = 4;
                    break;
                case "min":
                    type = 5;
                    break;
                case "max_value":
                    type = 6;
                    break;
                case "min_value":
                    type = 7;
                    break;
                case "distance":
                    type = 8;
                    break;
                case "distanceTo":
                    type = 9;
                    break;
                case "length":
                    type = 10;
                    break;
            }

            double result = 0;
            JSONArray array = null;
            Object resultKey = null;

            // length counts the filtered and limited keys, not the raw array or object size, and
            // skips the walk over items.
            if(type == 10)
            {
                PropertyManager.set(destination, nKeys);
                return;
            }

            if(root instanceof JSONArray)
            {
                JSONArray array1 = (JSONArray) root;

                String lastPoint = null;
                for (int i = 0; i < nKeys; ++i)
                {
                    JSONObject obj = array1.getJSONObject((int) keys.get(i));

                    switch (type)
                    {
                        case 1:
                        case 2:
                            // Sum and average share this accumulation; average is divided after
                            // the loop.
                            result += obj.optDouble(property, 0);
                            break;
                        case 3:
                            if(array == null)
                                array = new JSONArray();
                            // to_array uses get, so an item that lacks property throws and aborts
                            // the whole calculation with nothing stored. With no keys, array stays
                            // null and null is stored.
                            array.put(obj.get(property));
                            break;
                        case 4:
                        case 6:
                        {
                            double p = obj.optDouble(property, 0);
                            // resultKey == null makes the first item the seed, so a maximum is
                            // still found when every value is negative.
                            if (p > result || resultKey == null)
                            {
                                resultKey = keys.get(i);
                                result = p;
                            }
                            break;
                        }
                        case 5:
                        case 7:
                        {
                            double p = obj.optDouble(property, 0);
                            if (p < result || resultKey == null)
                            {
                                resultKey = keys.get(i);
                                result = p;
                            }
                            break;
                        }
                        case 8:
                            // distance sums the gaps between consecutive points in key order.
                            // lastPoint is overwritten even with null, so a missing point breaks
                            // the chain: points A, missing, B add nothing.
                            String point = obj.optString(property, null);
                            if (lastPoint != null && point != null)
                                result += ObjectUtil.distance(lastPoint, point);
                            lastPoint = point;
                            break;
                        // distanceTo writes each item's distance to parameter into the item's
                        // field named destination. Nothing is summed, so the final switch then
                        // also stores result 0 under destination.
                        case 9:
                            String point1 = obj.optString(property, null);
                            if (destination != null)
                            {
                                obj.put(destination, ObjectUtil.distance(point1, (String) parameter));
                            }
                            break;
                    }
                }
            }
            else if(root instanceof JSONObject)
            {
                JSONObject obj = (JSONObject)root;
                String lastPoint = null;

                for(int i = 0; i < nKeys; ++i)
                {
                    String key = (String) keys.get(i);

                    JSONObject obj1 = obj.getJSONObject(key);
                    switch (type)
                    {
                        case 1:
                        case 2:
                            result += obj1.optDouble(property, 0);
                            break;
                        case 3:
                            if(array == null)
                                array = new JSONArray();
                            array.put(obj1.get(property));
                            break;
                        case 4:
                        case 6:
                            double p = obj1.optDouble(property, 0);
                            if (p > result || resultKey == null)
                            {
                                resultKey = key;
                                result = p;
                            }
                            break;
                        case 5:
                        case 7:
                            p = obj1.optDouble(property, 0);
                            if (p < result || resultKey == null)
                            {
                                resultKey = key;
                                result = p;
                            }
                            break;
                        case 8:
                            String point = obj1.optString(property, null);
                            if (lastPoint != null && point != null)
                                result += ObjectUtil.distance(lastPoint, point);
                            lastPoint = point;
                            break;
                        case 9:
                            String point1 = obj1.optString(property, null);
                            if (destination != null)
                            {
                                obj1.put(destination, ObjectUtil.distance(point1, (String) parameter));
                            }
                            break;
                    }
                }
            }

            // final calculations, like average, etc's

            switch(type)
            {
                // Average divides by the key count and falls through into case 1 to store the
                // result; an empty node stores 0 instead of dividing. Example: values 2, 4 and a
                // missing field give 6 / 3 = 2.
                case 2:
                    if(nKeys > 0)
                        result /= nKeys;
                case 1:
                default:
                    PropertyManager.set(destination, result);
                    break;
                // Only max and min store keys; max_value and min_value reach default and store the
                // value.
                case 4:
                case 5:
                    PropertyManager.set(destination, resultKey);
                    break;
                case 3:
                    PropertyManager.set(destination, array);
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Wraps each child of a collection in a plain DataObject and sends it to the receiver under
     * its key. objectClass is not used, and a child that is not an object stops the loop.
     */
    private void decodeJsonCollection(JSONObject object, Class objectClass, DataObjectReceiver dataObjectReceiver)
    {
        try
        {
            Iterator<String> keys = object.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                JSONObject jsonObject = object.getJSONObject(key);
                DataObject dataObject = new DataObject();
                dataObject.id = key;
                dataObject.data = jsonObject;
                dataObjectReceiver.onDataObjectReceived(key, dataObject);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the receiver's object reflectively: objectClass must be a DataObject subclass with an
     * accessible no-argument constructor, or the error is printed and the receiver is not called.
     * The JSON is stored by reference. The receiver gets the id, which falls back to the object's
     * "id" field only when no key is given.
     */
    private void decodeJsonToDataObject(JSONObject object, Class objectClass, String key, DataObjectReceiver dataObjectReceiver)
    {
        try
        {
            DataObject dataObject = (DataObject)objectClass.newInstance();
            dataObject.id = key;
            dataObject.data = object;
            if (key == null && object.has("id"))
            {
                dataObject.id = object.getString("id");
            }
            dataObjectReceiver.onDataObjectReceived(dataObject.id, dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds one item to the node at path once every property of the object has been resolved. Each
     * property value is converted with toString and treated as an expression for
     * PropertyManager.get. The results, type-fixed by ObjectUtil.fixObjectType, overwrite the
     * properties in place, and finallyAdd runs only when the callback count reaches the property
     * count. An object with no properties never gets a callback and so is never added.
     */
    @Override
    public void add(Object object, final String key, final String path, final Context context, final PropertyManager.ListenerRegistration listeners)
    {
        try
        {
            final JSONObject jsonObject = (JSONObject) object;

            Iterator<String> keys = jsonObject.keys();
            final ArrayList<String> properties = new ArrayList<String>();
            while (keys.hasNext())
                properties.add(keys.next());

            final int nKeys = properties.size();

            PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener()
            {
                // Counts callbacks, not distinct properties; it is shared by all the get calls
                // below.
                int received = 0;

                @Override
                public void onPropertyReady(final String property, final Object value)
                {
                    try
                    {
                        final Object object = ObjectUtil.fixObjectType(value);
                        jsonObject.put(property, object);
                        received++;

                        if (received < nKeys)
                            return;

                        final NodeReference nodeReference = nodeReferences.get(path); // get destination table
                        Object root = get(path.split("\\.")); // get node where data must be added
                        finallyAdd(jsonObject, root, nodeReference, key, listeners);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            for (int i = 0; i < nKeys; ++i)
            {
                String property = properties.get(i);
                PropertyManager.get(jsonObject.get(property).toString(), context, listener, property);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores a resolved object in the node's data and keeps the node's key list in step. For an
     * object node, the key is the given one or, when null, the md5 of the current time; an
     * existing child under that key is merged into and kept. For an array node, the object is
     * appended and the old length becomes its key. The key is appended to the end of the view only
     * if it passes the node's filter, with no reordering or limit. Every receiver is notified
     * regardless of the filter.
     */
    public void finallyAdd(JSONObject object, Object root, NodeReference nodeReference, String key, PropertyManager.ListenerRegistration listeners)
    {
        try
        {
            ArrayList<Object> keys = nodeReference.keys;
            String refKey = null;
            if (root instanceof JSONObject)
            {
                // collection

                refKey = key; // key may be null ...
                if (key == null)
                    refKey = Util.md5("" + System.currentTimeMillis());

                JSONObject node = ((JSONObject) root).optJSONObject(refKey);
                if (node != null)
                {
                    // set all properties from new object to existing obj

                    Iterator<String> it1 = object.keys();

                    while (it1.hasNext())
                    {
                        String p = it1.next();
                        try
                        {
                            node.put(p, object.get(p));
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    // From here on, object refers to the merged existing node, so listeners and
                    // receivers see the full item, not just the new properties.
                    object = node;
                }
                else
                {
                    ((JSONObject) root).put(refKey, object);
                }

                if (nodeReference.filter != null)
                {
                    // After a refresh, prepareFilter has already written the resolved operands
                    // into this filter, so checkCondition compares against resolved values.
                    if (checkCondition(object, (JSONObject) nodeReference.filter))
                        keys.add(refKey);
                }
                else
                    keys.add(refKey);

                if (listeners != null)
                    listeners.notify(object);

                save();
            }
            else if (root instanceof JSONArray)
            {
                // array

                refKey = ((JSONArray) root).length() + "";
                ((JSONArray) root).put(object);

                // Example: appending to a 3-element array stores the object at index 3 and adds
                // Integer 3 to keys when the filter allows.
                if (nodeReference.filter != null)
                {
                    if (checkCondition(object, (JSONObject) nodeReference.filter))
                        keys.add(Integer.valueOf(refKey));
                }
                else
                    keys.add(Integer.valueOf(refKey));

                if (listeners != null)
                    listeners.notify(object);

                save();
            }

            // Reached for any root; a root that is neither an object nor an array gets here with
            // refKey still null.
            Iterator<DataObjectReceiverRegistry> it = nodeReference.dataReceivers.values().iterator();
            while (it.hasNext())
            {
                DataObjectReceiverRegistry registry = it.next();
                if(registry == null)
                    continue;
                if (registry.objectClass == JSONObject.class)
                    registry.receiver.onDataObjectReceived(refKey, object);
                else
                    decodeJsonToDataObject(object, registry.objectClass, refKey, registry.receiver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the element named by the last segment of table from its parent node. With exactly
     * two segments ("source.table"), it empties the whole document instead. table needs at least
     * one dot; without one, substring throws outside the try.
     */
    @Override
    public void delete(String table)
    {
        int i = table.lastIndexOf('.');
        String path = table.substring(0, i);
        String[] sub = path.split("\\.");

        // Example: "src.users" gives sub [src] and clears data, keeping its JSON type;
        // "src.users.u1" gives sub [src, users] and removes u1.
        if(sub.length == 1)
        {
            // table (collection) delete: id = "[table_name]"
            // either a collection or array, but collection and array are the same type

            if(data instanceof JSONArray)
                data = new JSONArray();
            else if(data instanceof JSONObject)
                data = new JSONObject();

            NodeReference nodeReference = nodeReferences.get(table);
            if(nodeReference != null)
            {
                // Receivers hear of every key in the current view, from last to first, before
                // removeKeys empties the list; items outside the view are not reported.
                Iterator<DataObjectReceiverRegistry> it = nodeReference.dataReceivers.values().iterator();
                while(it.hasNext())
                {
                    DataObjectReceiverRegistry registry = it.next();
                    for(int j = nodeReference.keys.size() - 1; j >= 0; --j)
                    {
                        // trigger deleted event for each one

                        registry.receiver.onDataObjectDeleted(nodeReference.keys.get(j).toString());
                    }
                }

                nodeReference.removeKeys();
            }

            save();
            return;
        }

        Object root = get(sub);      // node where element to be deleted is located in
        String key = table.substring(i + 1);

        // Keys belong to the parent node. A missing NodeReference throws inside the try after the
        // data has already changed, which skips the receivers, but save below still runs.
        NodeReference nodeReference = nodeReferences.get(path);
        try
        {
            if (root instanceof JSONObject)
            {
                ((JSONObject)root).remove(key);

                // find key

                if(nodeReference.keys != null)
                {
                    for (i = nodeReference.keys.size() - 1; i >= 0; --i)
                    {
                        Object k = nodeReference.keys.get(i);
                        // Collection keys are Strings; only the first match found from the end is
                        // removed.
                        if (((String) k).equals(key))
                        {
                            // remove
                            nodeReference.keys.remove(i);
                            break;
                        }
                    }
                }
            }
            else if(root instanceof JSONArray)
            {
                // Deleting from an array shifts every later element down, so the key list is
                // renumbered to keep pointing at the same items. Example: keys [0, 2, 3] and
                // deleting index 2 give [0, 2], where the second 2 is the old element 3.
                int n = Integer.parseInt(key);
                ((JSONArray) root).remove(n);

                // find key

                if(nodeReference.keys != null)
                {
                    for (i = nodeReference.keys.size() - 1; i >= 0; --i)
                    {
                        int k = (int) nodeReference.keys.get(i);
                        if (k == n)
                        {
                            // remove

                            nodeReference.keys.remove(i);
                        }
                        else if (k > n)
                            nodeReference.keys.set(i, k - 1); // later elements move down one place
                    }
                }
            }

            // Receivers get only the deleted key; renumbered array keys are not announced.
            if(nodeReference.dataReceivers != null)
            {
                Iterator<DataObjectReceiverRegistry> it = nodeReference.dataReceivers.values().iterator();
                while(it.hasNext())
                {
                    DataObjectReceiverRegistry registry = it.next();
                    registry.receiver.onDataObjectDeleted(key);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        save();
    }

    /**
     * Tests one condition object against an item and then follows its chain. "what" names the item
     * property, read as a string, and a missing property is false. The first operator present in
     * the listed order decides. Text comparisons ignore case; numeric ones parse both sides as
     * doubles, and a value that does not parse makes the condition false. A condition with no
     * known operator is false.
     */
    private boolean checkCondition(JSONObject object, JSONObject condition)
    {
        boolean result = false;
        try
        {
            // 1/ get property
            // 2/ compare

            String propertyValue = JsonUtil.optString(object, condition.getString("what"), null);
            if(propertyValue == null)
                result = false;
            else if(condition.has("is"))
            {
                String is = condition.get("is").toString().toLowerCase();
                result = is.equals(propertyValue.toLowerCase());
            }
            else if(condition.has("is_not"))
            {
                String is = condition.get("is_not").toString().toLowerCase();
                result = !is.equals(propertyValue.toLowerCase());
            }
            else if(condition.has("less_than"))
            {
                double number =  Double.parseDouble(condition.get("less_than").toString());
                // less_than holds when the item's value is below the threshold. Example:
                // {"what":"age","less_than":18} with age "12" gives 18 > 12, which is true.
                result = number > Double.parseDouble(propertyValue);
            }
            else if(condition.has("more_than"))
            {
                double number =  Double.parseDouble(condition.get("more_than").toString());
                result = number < Double.parseDouble(propertyValue);
            }
            else if(condition.has("less_equal_than"))
            {
                double number = Double.parseDouble(condition.get("less_equal_than").toString());
                result = number >= Double.parseDouble(propertyValue);
            }
            else if(condition.has("more_equal_than"))
            {
                double number = Double.parseDouble(condition.get("more_equal_than").toString());
                result = number <= Double.parseDouble(propertyValue);
            }
            else if(condition.has("includes"))
            {
                Object is = condition.get("includes");
                result = propertyValue.toLowerCase().indexOf(is.toString().toLowerCase()) >= 0;
            }
            else if(condition.has("starts_with"))
            {
                Object is = condition.get("starts_with");
                result = propertyValue.toLowerCase().startsWith(is.toString().toLowerCase());
            }
            else if(condition.has("ends_with"))
            {
                Object is = condition.get("ends_with");
                result = propertyValue.toLowerCase().endsWith(is.toString().toLowerCase());
            }
            else if(condition.has("closer_than"))
            {
                double distance = Double.parseDouble(condition.get("closer_than").toString());
                // closer_than compares ObjectUtil.distance from the item's value to "from" against
                // the threshold; prepareFilter resolves both operands.
                result = ObjectUtil.distance(propertyValue, condition.get("from").toString()) < distance;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A failed comparison returns at once, so any and/or chain behind it is ignored.
            return result;
        }

        try
        {
            // A and B
            if (result)
            {
                // A true result continues only through "and" and a false one only through "or";
                // the linked condition's answer, with its own chain, becomes the result. Example:
                // A{and: B{or: C}} evaluates as A && (B || C).
                if(condition.has("and"))
                    return checkCondition(object, condition.getJSONObject("and"));
            }
            else
            {
                if(condition.has("or"))
                    return result || checkCondition(object, condition.getJSONObject("or"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Last step of the pipeline: it truncates the node's keys to the limit, delivers the remaining
     * items to receivers, advances the open event and marks the document OPENED. The limit
     * expression is resolved through PropertyManager first, so these steps may run later on a
     * callback. A string limit counts only when it parses to a positive integer, and an Integer of
     * 0 or less also keeps every key.
     */
    public void limit(final NodeReference nodeReference, Context context)
    {
        if(nodeReference.limit == null)
        {
            notifyReceivers(nodeReference);
            if(nodeReference.openEvent != null)
                nodeReference.openEvent.prepareNextFunction();
            status = OPENED;
            return;
        }

        final ArrayList<Object> keys = nodeReference.keys;

        PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener()
        {
            @Override
            public void onPropertyReady(String property, Object value)
            {
                int limit = Integer.MAX_VALUE; // no limit

                if (value instanceof String)
                {
                    int i = ObjectUtil.objectToInteger(value, -1);
                    if (i > 0)
                    {
                        limit = i;
                    }
                }
                else
                    limit = (Integer) value;

                if (limit > 0)
                {
                    int nKeys = keys.size();

                    // Removing at index limit repeatedly drops the tail. Example: with 5 keys and
                    // limit 2, index 2 is removed three times, which leaves the first two keys.
                    for (int i = limit; i < nKeys; i++)
                        keys.remove(limit);
                }

                // sync
                notifyReceivers(nodeReference);

                if(nodeReference.openEvent != null)
                    nodeReference.openEvent.prepareNextFunction();

                status = OPENED;
            }
        };

        PropertyManager.get(nodeReference.limit.toString(), context, listener, "limit");
    }

    /**
     * Resolves the expression stored under property, writes the result back into the same filter
     * object, and counts the operand as done. filterReady runs on the callback that brings
     * nConditions to zero, always with the node's root filter, so countConditions must count every
     * operand that prepareFilter resolves.
     */
    private void replaceProperty(final NodeReference nodeReference, final JSONObject jsonObject, final String property, final Context context)
    {
        try
        {
            PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener()
            {
                @Override
                public void onPropertyReady(String p, Object value)
                {
                    try
                    {
                        jsonObject.put(p, value);
                        nConditions--;
                        if (nConditions == 0)
                        {
                            // all condition values are ready, the filter can be applied
                            filterReady(nodeReference, (JSONObject)nodeReference.filter, context);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            PropertyManager.get(jsonObject.getString(property), context, listener, property);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Counts the operand values that prepareFilter will resolve: one for each comparison operator,
     * two for closer_than (its threshold and "from"), plus those of the linked condition,
     * following "and" before "or" as prepareFilter does. "what" is not counted because it is
     * resolved before the operands. Example: {is, and: {closer_than}} counts 1 + 2 = 3. A filter
     * with no operator at any level counts 0, and then filterReady is never reached.
     */
    private int countConditions(JSONObject filter)
    {
        if(filter == null)
            return 0;

        // count number of properties to get before processing filter

        try
        {
            int nConds = (filter.has("is") || filter.has("is_not") || filter.has("less_than") || filter.has("more_than") || filter.has("less_equal_than") || filter.has("more_equal_than") || filter.has("includes") || filter.has("starts_with") || filter.has("ends_with")) ? 1 : (filter.has("closer_than") ? 2 : 0);
            if(filter.has("and"))
                nConds += countConditions(filter.getJSONObject("and"));
            else if(filter.has("or"))
                nConds += countConditions(filter.getJSONObject("or"));

            return nConds;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Resolves a filter chain in place. "what" is resolved first; from that callback come the
     * operator's operand (or both operands of closer_than) and then the linked "and" or "or"
     * condition, recursively. Resolved values are written back into the filter JSON, so
     * nodeReference.filter itself holds the values that checkCondition later reads.
     */
    private void prepareFilter(final NodeReference nodeReference, final JSONObject filter, final Context context)
    {

        try
        {
            PropertyManager.PropertyListener listener = new PropertyManager.PropertyListener()
            {
                @Override
                public void onPropertyReady(String referent, Object object)
                {
                    try
                    {
                        // The resolved "what" replaces the expression, so a later refresh passes
                        // this resolved value to PropertyManager.get as its expression.
                        filter.put("what", object);

                        if(filter != null)
                        {
                            if (filter.has("is"))
                            {
                                replaceProperty(nodeReference, filter, "is", context);
                            }
                            else if (filter.has("is_not"))
                            {
                                replaceProperty(nodeReference, filter, "is_not", context);
                            }
                            else if (filter.has("less_than"))
                            {
                                replaceProperty(nodeReference, filter, "less_than", context);
                            }
                            else if (filter.has("more_than"))
                            {
                                replaceProperty(nodeReference, filter, "more_than", context);
                            }
                            else if (filter.has("less_equal_than"))
                            {
                                replaceProperty(nodeReference, filter, "less_equal_than", context);
                            }
                            else if (filter.has("more_equal_than"))
                            {
                                replaceProperty(nodeReference, filter, "more_equal_than", context);
                            }
                            else if (filter.has("includes"))
                            {
                                replaceProperty(nodeReference, filter, "includes", context);
                            }
                            else if (filter.has("starts_with"))
                            {
                                replaceProperty(nodeReference, filter, "starts_with", context);
                            }
                            else if (filter.has("ends_with"))
                            {
                                replaceProperty(nodeReference, filter, "ends_with", context);
                            }
                            else if (filter.has("closer_than"))
                            {
                                replaceProperty(nodeReference, filter, "closer_than", context);
                                replaceProperty(nodeReference, filter, "from", context);
                            }

                            // seek another filter

                            if (filter.has("and"))
                            {
                                prepareFilter(nodeReference, filter.getJSONObject("and"), context);
                            }
                            else if (filter.has("or"))
                            {
                                prepareFilter(nodeReference, filter.getJSONObject("or"), context);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            PropertyManager.get(filter.getString("what"), context, listener, "what");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the node's key list from the current data, keeping only the items that pass the
     * filter, then continues to refreshOrder. Array items are scanned from the end and inserted at
     * the front, so the keys come out ascending. An element that is not an object throws and ends
     * the scan, keeping only the higher indices already collected; refreshOrder runs even after
     * such a failure.
     */
    private void filterReady(NodeReference nodeReference, JSONObject filter, Context context)
    {
        ArrayList<Object> keys = nodeReference.keys;

        // keys may be integer (if node is array) or string (if node is collection)

        try
        {
            keys.clear();
            Object root = get(nodeReference.id.split("\\."));
            if(root instanceof JSONObject)
            {
                JSONObject object = (JSONObject) root;
                Iterator<String> it = object.keys();
                while(it.hasNext())
                {
                    String key = it.next();
                    JSONObject obj = object.getJSONObject(key);
                    if(filter != null && checkCondition(obj, filter))
                        keys.add(key);
                }
            }
            else if(root instanceof JSONArray)
            {
                JSONArray array = (JSONArray) root;
                int n = array.length();
                for(int i = n - 1; i >= 0; i--)
                {
                    JSONObject obj = array.getJSONObject(i);
                    if(checkCondition(obj, filter))
                        keys.add(0, i);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        refreshOrder(nodeReference, context);
    }


    /**
     * Lists every key of the node when there is no filter: all property names for an object node,
     * or indices from 0 upward for an array node until the first element that is not an object.
     * Example: [{..}, {..}, 5, {..}] gives [0, 1].
     */
    @Override
    protected void resetKeys(NodeReference nodeReference)
    {
        ArrayList<Object> keys = nodeReference.keys;
        keys.clear();
        Object root = get(nodeReference.id.split("\\."));
        if (root instanceof JSONObject)
        {
            JSONObject object = (JSONObject) root;
            Iterator<String> it = object.keys();
            while (it.hasNext())
            {
                String key = it.next();
                keys.add(key);
            }
        }
        else if (root instanceof JSONArray)
        {
            JSONArray array = (JSONArray) root;
            int nKeys = array.length();
            for (int i = 0; i < nKeys; ++i)
            {
                try
                {
                    array.getJSONObject(i); // stop at the first element that is not an object
                    keys.add(i);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
    /**
     * Entry to the refresh pipeline for a loaded document. Without a filter, keys are reset
     * synchronously and ordering follows. With one, the operand count is reset and the filter's
     * values are resolved before filterReady rebuilds the keys. The filter must be a JSONObject or
     * null, or the cast throws.
     */
    public void refreshFilter(NodeReference nodeReference, Context context)
    {
        JSONObject filter = (JSONObject) nodeReference.filter;

        if(filter == null)
        {
            resetKeys(nodeReference);
            refreshOrder(nodeReference, context);
        }
        else
        {
            nConditions = countConditions(filter);
            prepareFilter(nodeReference, filter, context);
        }
    }

    /**
     * Sorts the node's keys by the order object once JsonValueReplacer has resolved its values,
     * then hands on to limit. "random" shuffles, "desc" and "asc" run a selection sort on field,
     * and any other or missing type, which optString returns as "", leaves the filtered order.
     */
    public void refreshOrder(final NodeReference nodeReference, final Context context)
    {
        JSONObject order = (JSONObject) nodeReference.order;

        if(order == null)
        {
            limit(nodeReference, context);
            return;
        }

        new JsonValueReplacer(order, context, new JsonValueReplacer.JsonReplacerListener()
        {
            @Override
            public void onReady()
            {

                ArrayList<Object> keys = nodeReference.keys;

                String type = order.optString("type");
                if (type == null)
                    return;

                if(type.equals("random"))
                {
                    // randomize

                    int n = keys.size();
                    Random rnd = new Random();

                    // randomize keys order

                    for (int i = n - 1; i >= 0; --i)
                    {
                        int k = rnd.nextInt(n);
                        if (k == i)
                            continue;
                        Object a = keys.get(k);
                        keys.set(k, keys.get(i));
                        keys.set(i, a);
                    }
                }
                else if(type.equals("desc"))
                {
                    // descending order: order object has a field ...

                    try
                    {
                        // Descending selection sort: for each position i, the key with the largest
                        // field value among i..n-1 is moved to i by a remove and an insert, which
                        // shifts the keys in between rather than swapping. Strings compare
                        // ignoring case and numbers by double value; a comparison that throws,
                        // such as a string against a number, skips that candidate. A missing field
                        // throws from get, which aborts the sort at the catch below and leaves the
                        // keys partly sorted.
                        String field = order.getString("field");
                        int n = keys.size();
                        Object root = get(nodeReference.id.split("\\."));
                        if(root instanceof JSONObject)
                        {
                            // collection

                            for (int i = 0; i < n - 1; ++i) // considering n-1 the possible index, since upon selection sort the last element is already ordered
                            {
                                int index = i;
                                Object el = ((JSONObject) root).get((String) keys.get(i));
                                Object v1 = ((JSONObject) el).get(field);
                                for (int j = i + 1; j < n; ++j)
                                {
                                    Object el1 = ((JSONObject) root).get((String) keys.get(j));
                                    Object v2 = ((JSONObject) el1).get(field);
                                    try
                                    {
                                        if (v1 instanceof String)
                                        {
                                            if (((String) v1).compareToIgnoreCase((String) v2) >= 0)
                                                continue;
                                            // v1 tracks the best value so far; re-reading it from
                                            // the candidate gives the same value as v2.
                                            v1 = ((JSONObject) el1).get(field);
                                        } else if (v1 instanceof Number)
                                        {
                                            if (!(((Number) v1).doubleValue() < ((Number) v2).doubleValue()))
                                                continue;
                                            v1 = ((JSONObject) el1).get(field);
                                        } else
                                            continue;

                                        index = j;
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }

                                if (index != i)
                                {
                                    // switch

                                    Object a = keys.get(index);
                                    keys.remove(index);
                                    keys.add(i, a);
                                }
                            }
                        }
                        else if(root instanceof JSONArray)
                        {
                            for (int i = 0; i < n - 1; ++i) // considering n-1 the possible index, since upon selection sort the last element is already ordered
                            {
                                int index = i;
                                Object el = ((JSONArray) root).get((Integer) keys.get(i));
                                Object v1 = ((JSONObject) el).get(field);
                                for (int j = i + 1; j < n; ++j)
                                {
                                    Object el1 = ((JSONArray) root).get((Integer) keys.get(j));
                                    Object v2 = ((JSONObject) el1).get(field);
                                    try
                                    {
                                        if (v1 instanceof String)
                                        {
                                            if (((String) v1).compareToIgnoreCase((String) v2) >= 0)
                                                continue;
                                        } else if (v1 instanceof Number)
                                        {
                                            if (!(((Number) v1).doubleValue() < ((Number) v2).doubleValue()))
                                                continue;
                                        } else
                                            continue;

                                        index = j;
                                        v1 = v2;
                                    } catch (Exception e)
                                    {
                                    }
                                }

                                if (index != i)
                                {
                                    // switch

                                    Object a = keys.get(index);
                                    keys.remove(index);
                                    keys.add(i, a);
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(type.equals("asc"))
                {
                    try
                    {
                        // The same selection sort, moving the smallest value forward. Example: for
                        // values 5, 2, 9 at i = 0, 2 becomes the best and its key moves to the
                        // front, giving 2, 5, 9; i = 1 then finds nothing smaller.
                        String field = order.getString("field");
                        int n = keys.size();
                        Object root = get(nodeReference.id.split("\\."));
                        if(root instanceof JSONObject)
                        {
                            // collection

                            for (int i = 0; i < n - 1; ++i) // considering n-1 the possible index, since upon selection sort the last element is already ordered
                            {
                                int index = i;
                                Object el = ((JSONObject) root).get((String) keys.get(i));
                                Object v1 = ((JSONObject) el).get(field);
                                for (int j = i + 1; j < n; ++j)
                                {
                                    Object el1 = ((JSONObject) root).get((String) keys.get(j));
                                    Object v2 = ((JSONObject) el1).get(field);
                                    try
                                    {
                                        if (v1 instanceof String)
                                        {
                                            if (((String) v1).compareToIgnoreCase((String) v2) <= 0)
                                                continue;
                                        } else if (v1 instanceof Number)
                                        {
                                            if (!(((Number) v1).doubleValue() > ((Number) v2).doubleValue()))
                                                continue;
                                        } else
                                            continue;
                                        index = j;
                                        v1 = v2;
                                    } catch (Exception e)
                                    {
                                    }
                                }

                                if (index != i)
                                {
                                    // switch

                                    Object a = keys.get(index);
                                    keys.remove(index);
                                    keys.add(i, a);
                                }
                            }
                        }
                        else if(root instanceof JSONArray)
                        {
                            for (int i = 0; i < n - 1; ++i) // considering n-1 the possible index, since upon selection sort the last element is already ordered
                            {
                                int index = i;
                                Object el = ((JSONArray) root).get((Integer) keys.get(i));
                                Object v1 = ((JSONObject) el).get(field);
                                for (int j = i + 1; j < n; ++j)
                                {
                                    Object el1 = ((JSONArray) root).get((Integer) keys.get(j));
                                    Object v2 = ((JSONObject) el1).get(field);
                                    try
                                    {
                                        if (v1 instanceof String)
                                        {
                                            if (((String) v1).compareToIgnoreCase((String) v2) <= 0)
                                                continue;
                                        } else if (v1 instanceof Number)
                                        {
                                            if (!(((Number) v1).doubleValue() > ((Number) v2).doubleValue()))
                                                continue;
                                        } else
                                            continue;

                                        index = j;
                                        v1 = v2;
                                    } catch (Exception e)
                                    {
                                    }
                                }

                                if (index != i)
                                {
                                    // switch

                                    Object a = keys.get(index);
                                    keys.remove(index);
                                    keys.add(i, a);
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Reached after any sort outcome, including an empty type or a failed sort, so the
                // open event still advances.
                limit(nodeReference, context);
            }
        }).replaceValues();
    }
    /**
     * Writes the whole document, not just the changed node, to localPath/data: under the source
     * path, or for http sources under the md5 of the URL, which is the name loadFromCachedFile
     * reads. data must be loaded, because a null data throws here.
     */
    @Override
    public void save()
    {
        String filename = source;
        if(filename.startsWith("http"))
            filename = Util.md5(filename);

        Util.saveToDisk(CustomApplication.instance.localPath + "/data/" + filename, data.toString());
    }

    /**
     * Parses json and puts the result at id. It returns false when the text is not valid JSON or
     * the path cannot be walked, and set then falls back to a plain write. Two segments replace
     * the whole document. Longer paths walk existing nodes only and put at the last segment; a
     * missing object key throws and returns false, whereas get would create it. Array steps map
     * the index through the keys of the NodeReference for the path walked so far, when one exists.
     * Key lists are not rebuilt.
     */
    private boolean replaceNode(String id, String json, PropertyManager.ListenerRegistration listeners)
    {
        // replace table node with a new object from a JSON
        // id = "data_source.table.[properties]*"

        String[] path = id.split("\\.");
        Object obj = null;
        try
        {
            obj = new JSONObject(json);
        }
        catch (Exception e)
        {
            try
            {
                obj = new JSONArray(json);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }
        if(obj == null)
            return false;

        int n = path.length;

        // Example: id "src.users" replaces data itself, whatever its earlier type.
        if(n == 2)
        {
            // from "data_source.table" syntax
            data = obj;
        }
        else
        {
            Object root = data;
            boolean replaced = false;

            try
            {
                // start with "data.table"
                String id1 = path[0] + "." + path[1];

                for(int i = 2; i < n; ++i)
                {
                    String property = path[i];
                    if (root instanceof JSONObject)
                    {
                        if(i == n - 1)
                        {
                            ((JSONObject) root).put(property, obj);
                            replaced = true;
                            break;
                        }

                        root = ((JSONObject)root).get(property);
                    }
                    else if(root instanceof JSONArray)
                    {
                        try
                        {
                            DataBase.NodeReference nodeReference = nodeReferences.get(id1);
                            ArrayList<Object> keys = null;
                            if(nodeReference != null)
                                keys = nodeReference.keys;

                            int index = Integer.parseInt(property);
                            if(keys != null)
                                index = (Integer) keys.get(index); // the index is a place in the node's keys, as get() reads it
                            if(i == n - 1)
                            {
                                ((JSONArray) root).put(index, obj);
                                replaced = true;
                                break;
                            }

                            root = ((JSONArray)root).get(index);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            return false;
                        }
                    }

                    id1 += "." + path[i]; // updating path
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }

            // A primitive reached before the last segment leaves replaced false, because neither
            // branch matches it.
            if(!replaced)
                return false;
        }

        if(listeners != null)
            listeners.notify(obj);

        save();

        return true;
    }
}
