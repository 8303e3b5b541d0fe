/*
 * Pairs a path with an item and resolves "@field.<name>" against it: "@field.title" skips the
 * prefix and its separator and returns the DataObject's "title". A null item or any other
 * expression gives null.
 */
package com.ralrorio.baseproject.app.data;

public class Reference {

    String path;
    Object item;

    public Reference(String path, Object item) {
        this.path = path;
        this.item = item;
    }

    public Object get(String data) {
        if (item == null) {
            return null;
        }
        if (data.startsWith("@field")) {
            return ((DataObject) item).get(data.substring("@field".length() + 1));
        }
        return null;
    }
}
