/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), a database server that can't be had
 * here: a small working replacement that keeps the documents of this run in memory.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    private DocumentSnapshot snapshot() {
        Map<String, Object> data = db.documents.get(path);
        return new DocumentSnapshot(this, data == null ? null : new HashMap<>(data));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    /** Merges the fields into the document, which is made when it is missing. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Map<String, Object> document = db.documents.get(path);
        if (document == null) {
            document = new LinkedHashMap<>();
            db.documents.put(path, document);
        }
        return write(document, data);
    }

    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> document = db.documents.get(path);
        if (document == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        }
        return write(document, data);
    }

    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    public Task<Void> delete() {
        db.documents.remove(path);
        db.changed();
        return Tasks.forResult(null);
    }

    /** The listener hears the document now and then each time it changes. */
    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        // The listener runs synchronously, here and inside every later write, unlike Firestore,
        // which delivers events asynchronously.
        return db.listen(new Runnable() {
            Object last = this; // nothing heard yet

            @Override
            public void run() {
                DocumentSnapshot snapshot = snapshot();
                if (!Objects.equals(last, snapshot.getData())) {
                    last = snapshot.getData();
                    listener.onEvent(snapshot, null);
                }
            }
        });
    }

    /**
     * Keys are stored as given, so a dotted key such as "a.b" becomes one top-level field, whereas
     * Firestore's update reads it as a path into nested maps.
     */
    private Task<Void> write(Map<String, Object> document, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() == FieldValue.DELETE) {
                document.remove(entry.getKey());
            } else {
                document.put(entry.getKey(), entry.getValue());
            }
        }
        db.changed();
        return Tasks.forResult(null);
    }
}
