/*
 * Maps dotted path strings onto Cloud Firestore collections, documents and fields, and runs reads,
 * writes, deletes, live listeners and simple aggregates on them. Paths are split on '.', with
 * collection and document ids alternating, and most entry points expect the '@firebase.firestore.'
 * prefix, which getQueryReference strips to key cached QueryReference objects. open builds a query
 * in stages: the limit, each chained filter operand and the order are resolved one after another
 * through PropertyManager callbacks. prepareOrder then marks the reference OPENED, which releases
 * any Handler waiting in readDocument. A single static instance, created by prepare or open, holds
 * the Firestore handle, the query cache and snapshot listener registrations keyed by caller-chosen
 * strings.
 */
package com.ralrorio.baseproject.app.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.content.CacheManager;
import com.ralrorio.baseproject.app.content.Content;
import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.app.data.DataObjectReceiver;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.JsonUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.dradafen.abundancia.CustomApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class FirestoreManager {
    static final String TAG = "FirestoreManager";
    /**
     * Created lazily by prepare(). Only prepare and open create it, while methods such as set,
     * get, delete and read use it directly, so one of those two must run first.
     */
    private static FirestoreManager instance;

    /**
     * Snapshot listener registrations, keyed by Content.key (read), by the path string
     * (addEventListener) or by listKey (readDocument); removeListener detaches and drops one.
     */
    HashMap<String,ListenerRegistration> listeners=new HashMap<>();

    FirebaseFirestore db = FirebaseFirestore.getInstance();

    protected HashMap<String, QueryReference> queryReferences=new HashMap<>();


    private FirestoreManager() {

    }

    /**
     * Creates the singleton on the first call; later calls do nothing.
     */
    public static void prepare() {
        if (instance == null) {
            instance = new FirestoreManager();
        }
    }

    /**
     * Returns the QueryReference for a dotted collection path, building its Query from scratch
     * unless it is already OPENED and no filter, order or limit is given. The root collection is
     * assigned synchronously, but the limit, filters and order are applied through PropertyManager
     * callbacks, so callers should wait for status OPENED, as readDocument does. Returns null for
     * an even crumb count, which is a path that ends on a document.
     */
    public static QueryReference open(final String id, Object filter, JSONObject order, final Object limitObject, final Context context) {
        prepare();
        final QueryReference queryReference = instance.getQueryReference(id);
        // Reuse path: a bare re-open of a built query keeps whatever filter, order and limit it
        // already carries.
        if (queryReference.status == QueryReference.OPENED && filter == null && order == null && limitObject == null) {
            return queryReference;
        }
        // Also cached under the id exactly as passed, so a prefixed id reaches the same object
        // under both forms.
        instance.queryReferences.put(id,queryReference);
        final String[] crumbs = id.split("\\.");
        int crumbSize = crumbs.length;
        // A collection path has an odd number of crumbs: '@firebase.firestore.users' and
        // 'users.u1.posts' both have 3, while 'users.u1' has 2 and is rejected. The two prefix
        // crumbs leave the parity unchanged.
        if (crumbSize % 2 == 0 || crumbSize == 0) {
            return null;
        }
        // paths prefixed with "@firebase.firestore" start at the third crumb
        int rootIndex = crumbs[0].startsWith("@firebase") ? 2 : 0;
        // crumbs[rootIndex] is the top collection, and each following pair is a document id and a
        // subcollection; 'users.u1.posts' yields users/u1/posts.
        CollectionReference rootRef = instance.db.collection(crumbs[rootIndex]);
        int i = rootIndex + 1;
        for (; i < crumbSize - 1; i += 2) {
            rootRef = rootRef.document(crumbs[i]).collection(crumbs[i + 1]);
        }
        // Resets the query to the bare collection, dropping any earlier filter, order or limit
        // before the chain below rebuilds them.
        queryReference.query = rootRef;
        try {
            // PropertyManager resolves the limit operand under the key 'limit' (null when none is
            // given), and the filter stage continues in its callback with the resolved value.
            PropertyManager.get(limitObject != null ? limitObject.toString() : null, context, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String key, Object value) {
                    prepareFilter(queryReference, filter, order, value, context);
                }
            }, "limit");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryReference;
    }

    /**
     * Last build stage: adds orderBy and limit, then sets status OPENED, which also fires a
     * waiting onReadyHandler. The status is set even after a swallowed exception, so the reference
     * opens with whatever part of the query was built.
     */
    private static void prepareOrder(final QueryReference queryReference, JSONObject order, Object limitObject, Context context) {
        try {
            if (order != null && order.has("field")) {
                Query.Direction orderType = null;
                // The direction must be exactly 'asc' or 'desc'. A missing or different type
                // leaves the query unordered even though a field is given.
                if (order.has("type")) {
                    switch (order.optString("type", "no")) {
                        case "asc":
                            orderType = Query.Direction.ASCENDING;
                            break;
                        case "desc":
                            orderType = Query.Direction.DESCENDING;
                            break;
                    }
                }
                if (orderType != null) {
                    queryReference.query = queryReference.query.orderBy(order.getString("field"),orderType);

                }
            }
            // The resolved limit is cast straight to int, so it must be an Integer. Any other type
            // throws ClassCastException, which is caught below and leaves the query without a
            // limit.
            if (limitObject != null) {
                queryReference.query = queryReference.query.limit((int)limitObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        queryReference.setStatus(QueryReference.OPENED);

    }

    /**
     * Applies one filter node and recurses through its 'and' member. A filter is therefore a
     * chain: {'what':'age','more_than':18,'and':{'what':'kind','is':'a'}} adds age > 18, then kind
     * == 'a'. Each node's operand is resolved through PropertyManager before it is added, and the
     * last node hands over to prepareOrder. A null filter goes straight to prepareOrder.
     */
    private static void prepareFilter(final QueryReference queryReference, Object filter, final JSONObject order, final Object limitObject, final Context context) {
        try {
            if (filter == null) {
                prepareOrder(queryReference, order, limitObject, context);
                return;
            }

            // A filter given as a JSON string is parsed here. A parse failure is caught by the
            // outer catch before prepareOrder, so setStatus(OPENED) is not reached.
            final JSONObject filterObject = filter instanceof JSONObject ? (JSONObject) filter : new JSONObject(filter.toString());
            String finalOperator = null;
            Object valueObject = null;

            // Only the first operator found is used, checked in the order is, less_than,
            // more_than, less_equal_than, more_equal_than. A node with none of them still resolves
            // a null operand and adds no condition.
            if (filterObject.has("is")) {
                valueObject = filterObject.get("is");
                finalOperator = "is";
            } else if (filterObject.has("less_than")) {
                valueObject = filterObject.get("less_than");
                finalOperator = "less_than";
            } else if (filterObject.has("more_than")) {
                valueObject = filterObject.get("more_than");
                finalOperator = "more_than";
            } else if (filterObject.has("less_equal_than")) {
                valueObject = filterObject.get("less_equal_than");
                finalOperator = "less_equal_than";
            } else if (filterObject.has("more_equal_than")) {
                valueObject = filterObject.get("more_equal_than");
                finalOperator = "more_equal_than";
            }

            final String finalOperator1 = finalOperator;

            PropertyManager.get(valueObject, context, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String key, Object value) {
                    try {
                        // A condition is added only when the node names its field in 'what'.
                        if (filterObject.has("what") && finalOperator1 != null) {
                            String field = filterObject.getString("what");


                            switch (finalOperator1) {
                                case "is":
                                    queryReference.query = queryReference.query.whereEqualTo(field, value);
                                    break;
                                case "less_than":
                                    queryReference.query = queryReference.query.whereLessThan(field, value);
                                    break;
                                case "more_than":
                                    queryReference.query = queryReference.query.whereGreaterThan(field, value);
                                    break;
                                case "less_equal_than":
                                    queryReference.query = queryReference.query.whereLessThanOrEqualTo(field, value);
                                    break;
                                case "more_equal_than":
                                    queryReference.query = queryReference.query.whereGreaterThanOrEqualTo(field, value);
                                    break;
                            }
                        }
                        // Continues the chain with the nested node or ends it with ordering and
                        // limit; order and limit travel unchanged through every step.
                        if (filterObject.has("and")) {
                            prepareFilter(queryReference, filterObject.get("and"), order, limitObject, context);
                        } else {
                            prepareOrder(queryReference, order, limitObject, context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },"filter");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private QueryReference getQueryReference(String id) {
        if (id.startsWith("@firebase.firestore")) {
            id=id.substring(20);
        }
        QueryReference queryReference=queryReferences.get(id);
        if (queryReference==null) {
            queryReference=new QueryReference(id);
            queryReferences.put(id,queryReference);
        }
        return queryReference;
    }

    /**
     * Resolves a JSON object's values one key at a time. Each value is read as a string and passed
     * to PropertyManager, whose callback (the listener built in add) stores the result and calls
     * back in here for the next key. Once the iterator is exhausted, add(Map, ...) writes the
     * collected map.
     */
    public static void fillMap(final JSONObject jsonObject, final Iterator<String> keys, final PropertyManager.PropertyListener propertyListener, final String key, final Map<String, Object> docData, final String[] crumbs) {
        try {
            if (keys.hasNext()) {

                String k = keys.next();
                PropertyManager.get(jsonObject.getString(k), CustomApplication.instance.getApplicationContext(), propertyListener, k);
            } else {
                add(docData, key, crumbs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a new or keyed document into the collection named by crumbs. A HashMap is written as
     * it is, a JSONObject first has every value resolved through fillMap, and any other type is
     * ignored.
     */
    public static void add(Object object, final String key, final String[] crumbs) {
        if (object instanceof HashMap) {
            add((HashMap) object, key, crumbs);
            return;
        }
        if (!(object instanceof JSONObject)) {
            return;
        }
        final Map<String, Object> docData = new HashMap<>();
        final JSONObject jsonObject = (JSONObject) object;
        final Iterator<String> keys = jsonObject.keys();
        // The same listener is reused for every key, which is why fillMap receives 'this' back;
        // the iterator is state shared across the callbacks.
        final PropertyManager.PropertyListener propertyListener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String propertyKey, Object value) {
                docData.put(propertyKey, value);
                fillMap(jsonObject, keys, this, key, docData, crumbs);
            }
        };
        fillMap(jsonObject, keys, propertyListener, key, docData, crumbs);
    }

    public static CollectionReference getCollection(String[] crumbs) {
        CollectionReference rootRef = instance.db.collection(crumbs[2]);
        int size = crumbs.length;
        int i = 3;
        for (; i < size - 2; i += 2) {
            rootRef = rootRef.document(crumbs[i]).collection(crumbs[i + 1]);
        }
        return rootRef;
    }

    public static void delete(String[] crumbs) {
        delete(instance.db.collection(crumbs[2]), crumbs, 3);
    }
    /**
     * Walks the path crumb by crumb, alternating between collection and document references.
     * Ending on a document deletes it and notifies the receivers of its parent collection's
     * QueryReference. Ending on a collection deletes all of its documents without notification. A
     * '*' in a document slot deletes, or descends into, every document of that collection.
     */
    public static void delete(Object objRef, String[] crumbs, int index) {

        final int size = crumbs.length;

        while (true) {
            if (objRef instanceof CollectionReference) {
                if (index == size) {
                    deleteCollection(((CollectionReference)objRef), null, index + 1);
                    return;
                }
                // Wildcard: '@firebase.firestore.users.*' removes every user and notifies the
                // 'users' receivers with each id. '@firebase.firestore.users.*.posts' descends
                // into each user and empties its posts collection.
                if (crumbs[index].equals("*")) {
                    deleteCollection(((CollectionReference)objRef),crumbs, index + 1);
                    return;
                }
                objRef = ((CollectionReference) objRef).document(crumbs[index]);
            } else if (objRef instanceof DocumentReference) {
                if (index == size) {
                    ((DocumentReference)objRef).delete();
                    // Builds the parent collection key from crumbs[2] up to the document id: for
                    // '@firebase.firestore.users.u1' the key is 'users', and 'u1' is reported as
                    // deleted.
                    String id=TextUtils.join(".", Arrays.copyOfRange(crumbs, 2, size - 1));
                    QueryReference queryReference=instance.getQueryReference(id);
                    if (queryReference!=null) {
                        queryReference.onDataObjectDeleted(crumbs[index-1]);
                    }
                    return;
                }
                objRef = ((DocumentReference) objRef).collection(crumbs[index]);
            }
            index++;
        }
    }

    private static void deleteCollection(final CollectionReference collectionReference,final String[] crumbs,final int index){
        final QueryReference queryReference=crumbs == null ? null : instance.getQueryReference(TextUtils.join(".", Arrays.copyOfRange(crumbs, 0, index - 1)).substring(20));
        collectionReference.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                String key=document.getId();
                                DocumentReference document1=collectionReference.document(key);
                                // index equals crumbs.length when the wildcard was the last crumb,
                                // and then each document is itself the target.
                                if (crumbs != null && index != crumbs.length) {
                                    delete(document1, crumbs, index);
                                } else {
                                    document1.delete();
                                    if (queryReference!=null) {
                                        queryReference.onDataObjectDeleted(key);
                                    }
                                }
                            }
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                });
    }

    public static void set(final String[] crumbs, final Object value, final PropertyManager.ListenerRegistration listener) {
        CollectionReference rootRef = instance.db.collection(crumbs[2]);
        final int size = crumbs.length;
        boolean isFullObject = size % 2 == 0;
        // max stops the pair walk before the document id. For 4 crumbs and for 5 crumbs it is 3,
        // which leaves crumbs[3] as the document and crumbs[4] as the field.
        int max = isFullObject ? size - 1 : size - 2;
        int i = 3;
        for (; i < max; i += 2) {
            rootRef = rootRef.document(crumbs[i]).collection(crumbs[i + 1]);
        }
        if (crumbs[i].equals("*")) {
            // A field after the wildcard updates that field in every document. With no field, the
            // value must be a JSONObject, whose resolved members update every document.
            if (i + 1 < size) {
                set(value, rootRef, crumbs[i + 1], listener);
            } else {
                fillAndSet(value, null, rootRef, null, listener);
            }
        } else {
            if (value == null) {
                // The listener is told at once, without waiting for the delete to finish.
                if (isFullObject) {
                    rootRef.document(crumbs[i]).delete();
                    if (listener != null) {
                        listener.notify(null);
                    }
                } else {
                    // FieldValue.delete() removes just this field. The listener hears null whether
                    // the update succeeds or fails.
                    Map<String, Object> updates = new HashMap<>();
                    updates.put(crumbs[i + 1], FieldValue.delete());


                    rootRef.document(crumbs[i]).update(updates)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    if (listener != null) {
                                        listener.notify(null);
                                    }


                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    if (listener != null) {
                                        listener.notify(null);
                                    }
                                }
                            });
                }
            } else {
                Map<String, Object> data;
                // A whole-object value is turned into a map from its string form, so it must print
                // as a JSON object. The merge keeps fields the value does not mention.
                if (isFullObject) {
                    data = JsonUtil.getAsMap(value.toString());
                } else {
                    data = new HashMap<>();
                    data.put(crumbs[i + 1], value);
                }
                // Success reports the written value and failure reports null.
                rootRef.document(crumbs[i]).set(data, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                if (listener != null) {
                                    listener.notify(value);
                                }


                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                if (listener != null) {
                                    listener.notify(null);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Updates every document currently in colRef: one field when key is non-null, or all entries
     * of a map when key is null. The listener receives null once, after all updates have finished
     * or at once when the read fails, whatever the outcome of each update.
     */
    private static void set(final Object object, final CollectionReference colRef, final String key, final PropertyManager.ListenerRegistration listener) {
        colRef.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        OnCompleteListener onCompleteListener=new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                if (listener != null) {
                                    listener.notify(null);
                                }
                            }
                        };
                        if (task.isSuccessful()) {
                            List<Task<Void>> updates=new ArrayList<>();
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                String id=document.getId();
                                DocumentReference document1=colRef.document(id);
                                if (key != null) {
                                    updates.add(document1.update(key, object));
                                } else {
                                    updates.add(document1.update((Map) object));
                                }
                                Log.d(TAG, document.getId() + " => " + document.getData());
                            }
                            // the listener hears once, when every document is updated
                            Tasks.whenAllComplete(updates).addOnCompleteListener(onCompleteListener);
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                            onCompleteListener.onComplete(task);
                        }
                    }
                });

    }

    /**
     * Resolves each member of a JSONObject through PropertyManager, one key at a time via the
     * second fillMap. The finished map then goes to set(docData, colRef, null, listener), which
     * updates every document. Any other value returns without writing or notifying the listener.
     */
    private static void fillAndSet(Object object, final String key, CollectionReference colRef, final String field, final PropertyManager.ListenerRegistration listener) {
        final Map<String, Object> docData = new HashMap<>();
        if (!(object instanceof JSONObject)) {
            return;
        }
        final JSONObject jsonObject = (JSONObject) object;
        final Iterator<String> keys = jsonObject.keys();
        final boolean hasSeveralValues = object instanceof JSONObject;
        PropertyManager.PropertyListener propertyListener = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String propertyKey, Object value) {
                if (hasSeveralValues) {
                    docData.put(propertyKey, value);
                    fillMap(jsonObject, keys, this, docData, key, colRef, listener);
                } else {
                    set(value, colRef, field, listener);
                }
            }
        };
        if (hasSeveralValues) {
            fillMap(jsonObject, keys, propertyListener, docData, key, colRef, listener);
        } else {
            PropertyManager.get((String) object, CustomApplication.instance.getApplicationContext(), propertyListener, "what");
        }
    }

    /**
     * Same key-by-key resolution as the first fillMap, but at the end it updates every document in
     * colRef with the collected map instead of adding one document.
     */
    public static void fillMap(final JSONObject jsonObject, final Iterator<String> keys, final PropertyManager.PropertyListener propertyListener, final Map<String, Object> docData, final String key, final CollectionReference colRef, final PropertyManager.ListenerRegistration listener) {
        try {
            if (keys.hasNext()) {

                String k = keys.next();
                PropertyManager.get(jsonObject.getString(k), CustomApplication.instance.getApplicationContext(), propertyListener, k);
            } else {
                set(docData, colRef, null, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or merges docData into a document of the collection named by crumbs (prefix included,
     * odd count). The key is resolved through PropertyManager first. A null result creates a
     * document with a generated id; otherwise the resolved value is the document id.
     */
    public static void add(final Map<String, Object> docData, final String key, final String[] crumbs) {
        PropertyManager.get(key, CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String propertyKey, Object value) {
                // Pairs are walked while i < size - 1, so '@firebase.firestore.users.u1.posts'
                // lands on users/u1/posts.
                CollectionReference rootRef = instance.db.collection(crumbs[2]);
                int size = crumbs.length;
                int i = 3;
                for (; i < size - 1; i += 2) {
                    rootRef = rootRef.document(crumbs[i]).collection(crumbs[i + 1]);
                }
                DocumentReference doc;
                if (value == null) {
                    doc = rootRef.document();
                    String docId = doc.getId();

                    try {
                        // The generated id is exposed through FirebaseManager.lastObject in the
                        // form {'id': docId}.
                        FirebaseManager.lastObject=new JSONObject("{'id':'"+docId+"'}");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The generated id is also stored back under key through PropertyManager.set.
                    if (key != null) {
                        PropertyManager.set(key, docId, null, CustomApplication.instance.getApplicationContext());
                    }
                } else {
                    doc = rootRef.document(value.toString());
                }
                // Merge write. The outcome is only logged, and no caller is notified.
                doc.set(docData, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "DocumentSnapshot successfully written!");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.w(TAG, "Error writing document", e);
                            }
                        });

            }
        }, "documentKey");
    }

    public static void getAggregation(String[] crumbs, final String operation, final PropertyManager.PropertyListener listener, final String key) {
        try {
            int lengthToSubtract = operation.equals("length") ? 1 : 2;
            int size = crumbs.length - lengthToSubtract;

            // Meaningful only for sum and average, where the last crumb is the field.
            final String objectField = crumbs[crumbs.length - 1];
            String queryString = crumbs[0];
            for (int i = 1; i < size; i++) {
                queryString += "." + crumbs[i];
            }
            // open assigns the bare collection query before returning, so the read below can run
            // at once. An already OPENED reference comes back with its existing filter and limit,
            // which then shape the aggregate. A null reference (even crumb count) throws inside
            // the try, and the listener is never called.
            FirestoreManager.QueryReference queryReference = open(queryString, null, null, null, CustomApplication.instance.getApplicationContext());
            queryReference.query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        if (operation.equals("length")) {
                            listener.onPropertyReady(key, task.getResult().size());
                        } else {
                            double total = 0;
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                // Missing and non-numeric values are left out of the total.
                                if (document.contains(objectField)) {
                                    Object value = document.get(objectField);
                                    if (value instanceof Number) {
                                        total += ((Number) value).doubleValue();
                                    }
                                }
                            }
                            // The average divides by every document read, including those skipped
                            // above. Prices 10 and 20 plus one document without a price give 30 /
                            // 3 = 10, and an empty result gives 0.
                            if (operation.equals("average")) {
                                int length = task.getResult().size();
                                total = length == 0 ? 0 : total / length;
                            }

                            listener.onPropertyReady(key, total);
                        }

                    } else {
                        // A failed read reports null.
                        listener.onPropertyReady(key, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a value at a prefixed path and delivers it through listener; the return value is
     * always null. Fewer than four crumbs return without calling the listener. An even-count path
     * ending in 'length', or any path whose next-to-last crumb is 'sum' or 'average', goes to
     * getAggregation. Any other path is a document (even count) or a document field (odd count).
     */
    public static Object get(final String[] crumbs, final PropertyManager.PropertyListener listener, final String key) {
        try {
            if (crumbs.length < 4) {
                return null;
            }

            if (crumbs[crumbs.length - 1].equals("length") && crumbs.length % 2 == 0) {
                getAggregation(crumbs, "length", listener, key);
                return null;
            }
            // Checked before the document walk, so any path whose next-to-last crumb is 'sum' or
            // 'average' is treated as an aggregate, even when those are real collection or field
            // names.
            String aggregation = crumbs[crumbs.length - 2];
            if (aggregation.equals("sum") || aggregation.equals("average")) {
                getAggregation(crumbs, aggregation, listener, key);
                return null;
            }

            DocumentReference docRef = instance.db.collection(crumbs[2]).document(crumbs[3]);
            int size = crumbs.length;
            // With an even count, the walk runs to the last crumb, a document. With an odd count
            // it stops two short, so crumbs[i] names the field:
            // '@firebase.firestore.users.u1.name' gives document users/u1 and field name.
            boolean isFullObject = size % 2 == 0;

            int i = 4;
            final int subtract = isFullObject ? 0 : 2;
            for (; i < size - subtract; i += 2) {
                docRef = docRef.collection(crumbs[i]).document(crumbs[i + 1]);
            }
            final String field = isFullObject ? null : crumbs[i];
            docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            if (field != null && document.contains(field)) {
                                listener.onPropertyReady(key, document.get(field));
                            } else if (field == null) {

                                // A whole document is converted to JSON through JsonUtil. A
                                // missing document, a missing field or a failed read yields null.
                                listener.onPropertyReady(key, JsonUtil.getAsJsonObject(document.getData()));
                            } else {
                                listener.onPropertyReady(key, null);
                            }

                        } else {
                            listener.onPropertyReady(key, null);
                        }

                    } else {
                        listener.onPropertyReady(key, null);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while building the reference still answers the listener, with null.
            listener.onPropertyReady(key, null);
        }
        return null;
    }

    /**
     * Binds a Content to one field of a document, given by a path without prefix whose crumb count
     * is odd and at least three, such as 'users.u1.avatar'. Every snapshot re-reads the field.
     * Values starting with 'http' go to CacheManager under the content's file name and, when that
     * returns true, are displayed on the main thread; other values go to content.onValueReady. The
     * registration is stored under content.key.
     */
    public static void read(final Content content, String key) {
        String crumb[] = key.split("\\.");
        int size = crumb.length;
        if (size % 2 == 0 || size < 3) {
            return;
        }
        DocumentReference docRef = instance.db.collection(crumb[0]).document(crumb[1]);
        int i = 2;
        for (; i < size - 2; i += 2) {
            docRef = docRef.collection(crumb[i]).document(crumb[i + 1]);
        }
        final String field = crumb[i];
        final ListenerRegistration listener=docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Firebase event listener failed.", e);
                    return;
                }

                if (snapshot != null && snapshot.exists()) {
                    if (snapshot.contains(field)) {
                        // Values are compared as strings, so a non-string value is delivered
                        // through its toString().
                        String value = snapshot.get(field).toString();
                        if (value.startsWith("http")) {
                            if (CacheManager.add(value, content.getFileName(null))) {
                                // The view update is posted to the main looper.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When the content can no longer be shown, the listener
                                        // detaches itself through removeListener.
                                        if (!content.putContentInView(Content.AS_TEXT)) {
                                            removeListener(content.key);
                                        }
                                    }
                                });
                            }
                        } else {
                            content.onValueReady(value);
                        }
                        Log.d(TAG, "Value: " + snapshot.get(field));
                    }

                } else {
                    Log.d(TAG, "Current data: null");
                }
            }
        });
        instance.listeners.put(content.key, listener);
    }

    /**
     * Watches a document or field given by an unprefixed path and reports later changes to
     * listener under id. An even count targets the whole document, and the listener gets null as a
     * change signal. An odd count treats the last crumb as a field and passes its value. The
     * registration is stored under the path string.
     */
    public static void addEventListener(String key, final PropertyManager.PropertyListener listener, final String id) {
        String crumb[] = key.split("\\.");
        int size = crumb.length;
        boolean isFullObject = size % 2 == 0 || size < 3;
        DocumentReference docRef = instance.db.collection(crumb[0]).document(crumb[1]);
        int i = 2;
        int max = isFullObject ? size - 1 : size - 2;
        for (; i < max; i += 2) {
            docRef = docRef.collection(crumb[i]).document(crumb[i + 1]);
        }
        final String field = isFullObject ? null : crumb[i];
        final boolean ignoreField = isFullObject;
        ListenerRegistration listenerRegistration = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            // Firestore fires a new snapshot listener at once with the current state. This flag
            // swallows that first event, so only later changes are reported.
            boolean firstTime = true;

            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (firstTime) {
                    firstTime = false;
                    return;
                }

                // Deleted documents, failed events and missing fields are not reported.
                if (snapshot != null && snapshot.exists()) {
                    if(ignoreField) {
                        listener.onPropertyReady(id,null);
                    } else if (snapshot.contains(field)) {
                        listener.onPropertyReady(id, snapshot.get(field));
                    }
                }
            }
        });
        instance.listeners.put(key,listenerRegistration);
    }

    /**
     * Detaches and forgets the registration under key. The key must be registered: for a missing
     * key, get returns null and the remove() call throws NullPointerException.
     */
    public static void removeListener(String key) {
        if (instance!=null){
            instance.listeners.get(key).remove();
            instance.listeners.remove(key);
        }
    }

    /**
     * Convenience form with no ordering.
     */
    public static void readDocument(String id, String filter, final String listKey, final Class objectClass, final DataObjectReceiver dataObjectReceiver, final String key) {
        readDocument(id, filter, null, listKey, objectClass, dataObjectReceiver, key);
    }

    /**
     * Streams the documents of a collection path to dataObjectReceiver, optionally filtered and
     * ordered. The query is opened (and rebuilt when a filter or order is given), and the receiver
     * is registered under key. Once the reference is OPENED, a snapshot listener is attached and
     * stored under listKey. Must run on a thread with a Looper, because the Handler is created on
     * the calling thread's looper.
     */
    public static void readDocument(String id, Object filter, Object order, final String listKey, final Class objectClass, final DataObjectReceiver dataObjectReceiver, final String key) {

        // A plain string order is shorthand for ascending on that field: 'name' becomes
        // {'field':'name','type':'asc'}. Any other non-JSONObject order fails the cast below.
        if(order!=null&&order instanceof String){
            try {
                String sortBy=(String) order;
                order=new JSONObject();
                try {
                    ((JSONObject) order).put("field", sortBy);
                    ((JSONObject) order).put("type", "asc");
                } catch (Exception e) {
                }
            }catch (Exception e){

            }

        }
        // open returns null for a path that ends on a document, and then nothing is registered.
        final QueryReference queryReference=open(id,filter,(JSONObject) order,null, CustomApplication.instance.getApplicationContext());
        if (queryReference==null) {
            return;
        }

        if(dataObjectReceiver!=null){
            queryReference.addDataReceiver(key,objectClass,dataObjectReceiver);
        }

        // Runs once the query is fully built. The listener cannot be attached earlier, because
        // filters and order are applied asynchronously.
        Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final EventListener eventListener=new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                        @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e);
                            return;
                        }
                        // Every snapshot delivers every matching document again, not only the
                        // changed ones; removals are not signalled here.
                        for (QueryDocumentSnapshot doc : snapshots) {
                            DataObject dataObject=new DataObject();
                            dataObject.id=doc.getId();
                            dataObject.data= JsonUtil.getAsJsonObject(doc.getData());
                            if (dataObjectReceiver != null) {
                                dataObjectReceiver.onDataObjectReceived(dataObject.id, dataObject);
                            }
                        }

                    }
                };
                ListenerRegistration listenerRegistration=queryReference.query.addSnapshotListener(eventListener);
                ListenerRegistration previous=instance.listeners.put(listKey,listenerRegistration);
                if (previous != null) {
                    previous.remove(); // the query was opened again: only its newest form is listened to
                }
            }
        };
        // When the query is already built, the message is sent at once. Otherwise
        // setStatus(OPENED) in prepareOrder sends it later. A reference keeps only one handler, so
        // a later readDocument on the same pending reference replaces this one.
        if (queryReference.status== QueryReference.OPENED){
            handler.sendEmptyMessage(QueryReference.OPENED);
        } else {
            queryReference.setOnReadyHandler(handler);
        }
    }

    /**
     * Synchronous single-condition variant: the field name and any string operand are resolved
     * with PropertyManager.get(String). Operators are checked in the order is, is_not, less_than,
     * more_than, less_equal_than, more_equal_than. 'is_not' and an unknown operator return the
     * query unchanged.
     */
    private static Query addFilter(JSONObject filters, Query query) {
        try {
            String field = (String) PropertyManager.get(filters.getString("what"));
            Object value;
            if (filters.has("is")) {
                value = filters.get("is");
                return query.whereEqualTo(field, (value instanceof String ? PropertyManager.get(((String) value)) : value));
            } else if (filters.has("is_not")) {
                return query;
            } else if (filters.has("less_than")) {
                value = filters.get("less_than");
                return query.whereLessThan(field, (value instanceof String ? PropertyManager.get(((String) value)) : value));
            } else if (filters.has("more_than")) {
                value = filters.get("more_than");
                return query.whereGreaterThan(field, (value instanceof String ? PropertyManager.get(((String) value)) : value));
            } else if (filters.has("less_equal_than")) {
                value = filters.get("less_equal_than");
                return query.whereLessThanOrEqualTo(field, (value instanceof String ? PropertyManager.get(((String) value)) : value));
            } else if (filters.has("more_equal_than")) {
                value = filters.get("more_equal_than");
                return query.whereGreaterThanOrEqualTo(field, (value instanceof String ? PropertyManager.get(((String) value)) : value));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Runs a bulk operation on every document of a collection path, then advances event. 'sync'
     * copies each document into PropertyManager as JSON with its id under documentKey, 'set_field'
     * merges {fieldName: data} into each document, and any other operation just advances. The
     * event moves on once the read completes, whether or not it succeeded, without waiting for the
     * set_field writes. collection must be a collection path, because open returns null otherwise.
     */
    public static void collection(String collection, String operation, String documentKey, String fieldName, Object data, final Event event,final Context context) {

        QueryReference queryReference=open(collection,null,null,null, CustomApplication.instance.getApplicationContext());
        if (operation.equals("sync")) {
            queryReference.query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            PropertyManager.add(JsonUtil.getAsJsonObject(document.getData()), document.getId(),documentKey);
                        }
                    }
                    if (event != null) {
                        event.prepareNextFunction();

                    }
                }
            });
        } else if (operation.equals("set_field")) {
            final Map<String,Object> map=new HashMap<>();
            map.put(fieldName,data);
            queryReference.query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            document.getReference().set(map,SetOptions.merge());
                        }
                    }
                    if (event != null) {
                        event.prepareNextFunction();

                    }
                }
            });
        } else if (event != null) {
            event.prepareNextFunction();

        }
    }


    /**
     * Pairs a receiver with the class it was registered for.
     */
    protected class DataObjectReceiverRegistry {
        Class objectClass;
        DataObjectReceiver receiver;
        public DataObjectReceiverRegistry(Class objectClass, DataObjectReceiver receiver) {
            this.objectClass=objectClass;
            this.receiver=receiver;
        }

    }

    /**
     * Cached state of one collection query: its Query, how far its build has progressed, an
     * optional Handler to signal when it opens, and the receivers to tell about deletions.
     */
    public class QueryReference {
        /**
         * A new reference starts CLOSED, and prepareOrder moves it to OPENED.
         */
        static final byte CLOSED=0;
        static final byte OPENING=1;
        static final byte OPENED=2;
        public byte status=CLOSED;
        public String id;
        public Query query;
        Handler onReadyHandler;
        public HashMap<String,DataObjectReceiverRegistry> dataReceivers=new HashMap<>();


        public QueryReference(String id) {
            this.id=id;
        }

        public QueryReference(String id, Query query) {
            this.id=id;
            this.query=query;
        }

        public void setOnReadyHandler(Handler onReadyHandler) {
            this.onReadyHandler = onReadyHandler;
        }

        /**
         * Setting OPENED messages the waiting handler. The handler is kept, so each later OPENED
         * sends it again and readDocument attaches a fresh listener, replacing the one under
         * listKey.
         */
        public void setStatus(int status) {
            this.status = (byte) status;
            if(this.status==OPENED && onReadyHandler!=null){
                onReadyHandler.sendEmptyMessage(OPENED);
            }
        }


        /**
         * One receiver per key; registering the same key again replaces the earlier one.
         */
        public void addDataReceiver(String key, Class objectClass, DataObjectReceiver dataObjectReceiver) {
            dataReceivers.put(key,new DataObjectReceiverRegistry(objectClass, dataObjectReceiver));
        }

        public DataObjectReceiverRegistry getDataReceiver(String key) {
            return dataReceivers.get(key);
        }
        public void removeDataReceiver(String key) {
            if (dataReceivers.containsKey(key)) {
                dataReceivers.remove(key);
            }
        }

        /**
         * Passes a deleted document id to every registered receiver.
         */
        public void onDataObjectDeleted(String objectIndex) {
            for (DataObjectReceiverRegistry registry : dataReceivers.values()) {
                registry.receiver.onDataObjectDeleted(objectIndex);
            }
        }
    }

}
