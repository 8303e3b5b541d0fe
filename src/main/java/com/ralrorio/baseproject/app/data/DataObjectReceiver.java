/*
 * Receives objects that a data source delivers or deletes, keyed by id.
 */
package com.ralrorio.baseproject.app.data;

public interface DataObjectReceiver {
    void onDataObjectReceived(String id, Object object);

    void onDataObjectDeleted(String id);
}
