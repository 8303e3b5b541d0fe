/*
 * Checks what a withdrawn permission does. A config fetched from a mock server with state.enabled
 * false must make the freebies banner visible. The next link followed must then open
 * CodoozerRedLight with its message and destroy the tab activity.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RunPermissionTest {

    @Test
    public void aWithdrawnPermissionShowsTheRedLightAndTheBanner() throws Exception {
        Activity tabs = App.start();
        View banner = tabs.findViewById(R.id.cdz_freebies_banner);
        assertEquals(View.GONE, banner.getVisibility());

        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"config\":{\"state\":{\"enabled\":false},\"ads\":{\"enabled\":true}}}"));
            server.start();
            // takeRequest waits for the fetch. The loop then polls the banner for up to 100 × 50
            // ms = 5 s, calling App.idle each time.
            CustomApplication.instance.checkCodoozerPermission(server.url("/config?package_name=" + tabs.getPackageName()).toString());
            server.takeRequest();
            for (int i = 0; i < 100 && banner.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(50);
                App.idle();
            }
        }
        assertEquals(View.VISIBLE, banner.getVisibility());

        Activity next = App.follow("Mis notas");
        assertEquals(CodoozerRedLight.class, next.getClass());
        assertTrue(tabs.isDestroyed());
        // The message is the first child of the content view.
        TextView message = (TextView) ((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(next.getString(R.string.codoozer_red_light), message.getText().toString());
    }
}
