/*
 * A lazily created singleton maps database keys to DataBase instances, and its static methods
 * route dotted node ids to them. open builds the key from the first two segments and picks a
 * JSON-backed source by the second segment. getDatabase walks a full id back one segment at a time
 * to the longest cached key, and opens the node when it is not yet ready. The set, add, delete,
 * calculate and collection calls then hand their work to the database found; when none is found
 * they skip it or fall back to a default.
 */
package com.ralrorio.baseproject.app.data;

import android.content.Context;

import com.ralrorio.baseproject.app.Event;

import java.util.HashMap;

import org.json.JSONObject;

public class DatabaseManager {
    private static DatabaseManager instance;

    HashMap<String, DataBase> databases;


    private DatabaseManager() {
        databases = new HashMap<>();
    }

    /**
     * The node must contain at least one dot. For example, "app.sc_notes.items" gives the key
     * "app.sc_notes" and a JsonDataBase over "sc_notes.json" whose id is the full node. An
     * unrecognised second segment returns null and caches nothing.
     */
    public static DataBase open(String node, Object filter, JSONObject order, Object limit, JSONObject options, Context context, Event openEvent) {
        if (instance == null) {
            instance = new DatabaseManager();
        }

        // split takes a regular expression, so the dot must be escaped to split on literal dots.
        String[] nodes = node.split("\\.");
        DataBase db = instance.databases.get(nodes[0] + "." + nodes[1]);
        if (db == null) {
            if (nodes[1].equals("sc_favs")) {
                db = new JsonDataBase(node, "sc_favs.json");
            } else if (nodes[1].equals("sc_gallery")) {
                db = new JsonDataBase(node, "sc_gallery.json");
            } else if (nodes[1].equals("sc_notes")) {
                db = new JsonDataBase(node, "sc_notes.json");
            } else if (nodes[1].equals("sc_checklist")) {
                db = new JsonDataBase(node, "sc_checklist.json");
            } else {
                return null;
            }

            instance.databases.put(nodes[0] + "." + nodes[1], db);
        }

        // open runs on cached databases as well, so every call passes its filter, order and limit
        // on to the existing instance.
        db.open(node, filter, order, limit, options, context, openEvent);
        return db;
    }

    private static DataBase getDatabase(String fullId, Context context) {
        return getDatabase(fullId, context, null);
    }

    /**
     * For "app.sc_notes.items.3" the lookup tries the full id, then "app.sc_notes.items", then
     * "app.sc_notes". It stops when no dot remains or the only dot is at position 0. A match whose
     * node is not ready is opened with the full id; no match falls back to open, which keys by the
     * first two segments.
     */
    private static DataBase getDatabase(String fullId, Context context, Event openEvent) {
        if (instance == null) {
            instance = new DatabaseManager();
        }

        String node = fullId;
        DataBase db = instance.databases.get(node);
        while (db == null) {
            int index = node.lastIndexOf(".");
            if (index <= 0) {
                break;
            }
            node = node.substring(0, index);
            db = instance.databases.get(node);
        }

        if (db == null) {
            db = open(fullId, null, null, -1, null, context, openEvent);
        } else if (!db.isReferenceReady(fullId)) {
            db.open(fullId, null, null, -1, null, context, openEvent);
        }

        return db;
    }

    public static void set(String fullId, Object value, Context context, PropertyManager.ListenerRegistration listeners) {
        DataBase db = getDatabase(fullId, context);
        if (db != null) {
            db.set(fullId, value, context, listeners);
        }
    }

    /**
     * The database is resolved from filterId, not from keyId.
     */
    public static void add(Object value, String keyId, String filterId, Context context, PropertyManager.ListenerRegistration listeners) {
        DataBase db = getDatabase(filterId, context);
        if (db != null) {
            db.add(value, keyId, filterId, context, listeners);
        }
    }

    public static void delete(String node, Context context) {
        DataBase db = getDatabase(node, context);
        if (db != null) {
            db.delete(node);
        }
    }


    /**
     * Unlike getDatabase, the readiness check and open here use the matched prefix rather than the
     * full source, and with no match only the first two segments are opened. db.get then receives
     * every segment, and the listener must be non-null because exactly one of its methods is
     * called.
     */
    public static void getText(String source, Context context, DatabaseListener listener) {
        if (instance == null) {
            instance = new DatabaseManager();
        }

        String[] nodes = source.split("\\.");
        DataBase db = instance.databases.get(source);
        String node = source;
        while (db == null) {
            int index = node.lastIndexOf(".");
            if (index <= 0) {
                break;
            }
            node = node.substring(0, index);
            db = instance.databases.get(node);
        }

        if (db == null) {
            db = open(nodes[0] + "." + nodes[1], null, null, -1, null, context, null);
        } else if (!db.isReferenceReady(node)) {
            db.open(node, null, null, -1, null, context, null);
        }

        Object data = db == null ? null : db.get(nodes);

        if (data == null) {
            listener.onDataFailed();
        } else {
            listener.onDataRead(data);
        }
    }


    public interface DatabaseListener {
        void onDataRead(Object data);
        void onDataFailed();
    }

    /**
     * The collection is first resolved to a key through PropertyManager, and the database lookup
     * and read run only once that key is reported. The field and operator arguments are not passed
     * on.
     */
    public static void readDocument(String collection, String field, String operator, Class objectClass, DataObjectReceiver receiver, String receiverId, Context context) {
        PropertyManager.getKey(collection, context, new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String source, Object key) {
                DataBase db = getDatabase(key.toString(), context);
                if (db != null)
                    db.readDocument(key.toString(), objectClass, receiver, receiverId);
            }
        }, "readdocument");
    }

    public static void calculate(String operation, Object parameter, String table, String property, String destination, Context context) {
        DataBase db = getDatabase(table, context);
        if (db != null) {
            db.calculate(operation, parameter, table, property, destination);
        } else {
            // With no database, the destination is still set, to null, so code waiting on that
            // property gets a value.
            PropertyManager.set(destination, null);
        }
    }

    public static void collection(String key, String mode, String destination, String property, Object value, Event endEvent, Context context) {
        DataBase db = getDatabase(key, context);
        if (db != null) {
            db.collection(key, mode, destination, property, value, endEvent, context);
        } else if (endEvent != null) {
            // With no database, the event chain is still advanced here; otherwise endEvent is
            // handed to the database's collection call.
            endEvent.prepareNextFunction();
        }
    }
}
