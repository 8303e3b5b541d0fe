/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), a database server that can't be had
 * here: a small working replacement that keeps the documents of this run in memory.
 */
package com.google.firebase.firestore;

import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document() {
        // Hex only, unlike Firestore's alphanumeric IDs.
        return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(db, path + "/" + documentPath);
    }
}
