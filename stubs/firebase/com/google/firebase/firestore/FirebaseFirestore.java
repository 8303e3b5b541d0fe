/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), a database server that can't be had
 * here: a small working replacement that keeps the documents of this run in memory.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    /** Each document's data, under its path: collection/document[/collection/document...]. */
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final ArrayList<Runnable> listeners = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Runs the listener now and after each write, until its registration is removed. */
    ListenerRegistration listen(final Runnable listener) {
        listeners.add(listener);
        listener.run();
        return new ListenerRegistration() {
            @Override
            public void remove() {
                listeners.remove(listener);
            }
        };
    }

    void changed() {
        for (Runnable listener : new ArrayList<>(listeners)) {
            // Listeners run inside the writing call, not later as in Firestore.
            listener.run();
        }
    }
}
