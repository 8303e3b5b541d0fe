/*
 * Receives the event object attached to a pressed dialog button.
 */
package com.ralrorio.baseproject.gui.dialogs;

public interface DialogListener {
    void onEvent(Object event);
}
