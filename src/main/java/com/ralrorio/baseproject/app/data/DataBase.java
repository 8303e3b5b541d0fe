/*
 * Holds the state of one data source: its id, a source name, an open status and a map from node id
 * to NodeReference. DatabaseManager caches instances under the first two dot-separated segments of
 * a node path. Before it reads or writes a node, it checks isReferenceReady and calls open when
 * the node has no entry. Each NodeReference carries one node's query settings, its loaded keys and
 * the receivers registered for its documents.
 */
package com.ralrorio.baseproject.app.data;

import android.content.Context;

import com.ralrorio.baseproject.app.Event;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DataBase {
    /**
     * isReferenceReady reports a node as ready only while this map holds a non-null entry for it,
     * so DatabaseManager keeps calling open for a node id until an entry is put here.
     */
    public HashMap<String, NodeReference> nodeReferences;

    String id;
    String source;

    /**
     * CLOSED is the starting value of both this status and each NodeReference's own status;
     * isClosed compares only against CLOSED, so OPENING and OPENED both count as not closed.
     */
    final static byte CLOSED = 0;
    final static byte OPENING = 1;
    final static byte OPENED = 2;
    byte status = CLOSED;

    public DataBase(String id, String source) {
        this.id = id;
        nodeReferences = new HashMap<>();
        this.source = source;
    }

    public boolean isClosed() {
        return (status == CLOSED);
    }

    /**
     * An id that is mapped to null gives false, the same as an id that is absent.
     */
    public boolean isReferenceReady(String nodeId) {
        return (nodeReferences.get(nodeId) != null);
    }

    public void setData(InputStream content) {
    }

    public Object get(String steps[]) {
        return null;
    }

    public void open(String node, Object filter, JSONObject order, Object limit, JSONObject options, Context context, Event openEvent) {
    }

    public void add(Object value, String keyId, String nodeId, Context context, PropertyManager.ListenerRegistration listeners) {
    }

    public void set(String nodeId, Object value, Context context, PropertyManager.ListenerRegistration listeners) {
    }

    public void delete(String nodeId) {
    }

    public void save() {
    }


    public void refreshFilter(NodeReference nodeReference, String keySource) {
    }

    public void limit(Object key) {
    }

    public void refreshOrder(String nodeId) {
    }

    protected void resetKeys(NodeReference nodeRef) {
    }

    public void collection(String key, String mode, String destination, String property, Object value, Event endEvent, Context context) {
    }

    public void calculate(String operation, Object parameter, String table, String property, String destination) {
    }

    public void readDocument(String nodeId, Class objectClass, DataObjectReceiver receiver, String receiverId) {
    }

    /**
     * Pairs a receiver with the class its documents are to be read into; NodeReference stores
     * these under a receiver id.
     */
    protected class DataObjectReceiverRegistry {
        DataObjectReceiver receiver;
        Class objectClass;

        public DataObjectReceiverRegistry(Class objectClass, DataObjectReceiver receiver) {
            this.objectClass = objectClass;
            this.receiver = receiver;
        }
    }

    /**
     * Inner rather than static, so each NodeReference needs an enclosing DataBase instance and
     * shares its CLOSED constant for the default status.
     */
    public class NodeReference {
        public String id;
        Object order;
        Object filter;
        Object limit;
        public ArrayList<Object> keys;
        public HashMap<String, DataObjectReceiverRegistry> dataReceivers;
        Event openEvent;

        protected byte status = CLOSED;

        public NodeReference(String id) {
            dataReceivers = new HashMap<>();
            this.id = id;
            keys = new ArrayList<>();
        }

        /**
         * Registering a second receiver under the same id replaces the first.
         */
        public void addDataReceiver(String id, DataObjectReceiverRegistry receiver) {
            dataReceivers.put(id, receiver);
        }

        public DataObjectReceiverRegistry getDataReceiver(String id) {
            return dataReceivers.get(id);
        }

        public void removeDataReceiver(String id) {
            if (dataReceivers.containsKey(id)) {
                dataReceivers.remove(id);
            }
        }

        /**
         * Swaps in a new list rather than clearing the old one, so a caller still holding the
         * previous list keeps its contents.
         */
        public void removeKeys() {
            keys = new ArrayList<>();
        }

        public void notifyReceivers(JSONObject data) {
        }
    }
}
