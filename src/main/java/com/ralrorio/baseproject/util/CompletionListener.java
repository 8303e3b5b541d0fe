/*
 * Callback with a single method that is handed an untyped Object result.
 */
package com.ralrorio.baseproject.util;

public interface CompletionListener {
    public void onCompleted(Object result);
}
