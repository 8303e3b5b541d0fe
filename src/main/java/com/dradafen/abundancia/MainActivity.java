/*
 * Entry activity that runs startup events and then hands over. Events given as a JSON array in the
 * launch intent's 'function' extra run first; once they succeed without vetoing page loading, or
 * fail, the configured 'events.onstart' actions run and this activity finishes.
 */
package com.dradafen.abundancia;

import android.os.Bundle;

import com.ralrorio.baseproject.app.Config;
import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.gui.activities.BaseActivity;
import com.ralrorio.baseproject.util.Util;

import org.json.JSONArray;

public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Run the events passed in the launch intent before the start events
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("function")) {
            JSONArray events = Util.intoJSONArray(b.getString("function"));
            final Event eventStart = new Event(events, null, getApplicationContext());
            eventStart.execute(new Event.EventListener() {
                @Override
                public void onSuccess() {
                    // A veto from the launch events skips fireEvents, so the start events do not
                    // run and this activity is not finished here.
                    if (!eventStart.shouldPreventPageLoading()) {
                        fireEvents();
                    }
                }

                @Override
                public void onFailed() {
                    fireEvents();
                }
            });
        } else {
            fireEvents();
        }
    }

    private void fireEvents() {
        Object events = Config.getObject("events.onstart");
        Event event = new Event(events, null, this);
        event.execute(null);
        // finish follows right after execute is called, since no listener waits for the start
        // events.
        finish();
    }
}
