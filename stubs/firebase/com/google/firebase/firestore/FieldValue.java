/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), a database server that can't be had
 * here: a small working replacement that keeps the documents of this run in memory.
 */
package com.google.firebase.firestore;

public class FieldValue {
    static final FieldValue DELETE = new FieldValue();

    public static FieldValue delete() {
        return DELETE;
    }
}
