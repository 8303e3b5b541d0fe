package com.ralrorio.baseproject.app.data;

import com.ralrorio.baseproject.app.Event;

/**
 * Runs the onchanged event of a listen function each time the watched property changes.
 */
class ReferenceListenerFunction implements PropertyManager.PropertyListener {
    Event event;

    ReferenceListenerFunction(Event event) {
        this.event = event;
    }

    @Override
    public void onPropertyReady(String key, Object value) {
        // The key and value are ignored; the event runs with no argument.
        event.execute(null);
    }
}
