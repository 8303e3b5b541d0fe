/*
 * Checks how the app starts and how its definitions are read. App.start must land on the main
 * wrapper, with four tabs titled from string resources and the first tab's WebView loading its
 * page from the packed web asset. Dotted keys are then resolved in Config and Page, and a
 * definition read from assets is passed through Java serialization.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;
import com.ralrorio.baseproject.app.Config;
import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.util.SerializableJSONObject;
import com.ralrorio.baseproject.util.Util;
import com.ralrorio.baseproject.gui.activities.Main_wrapperActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void startsIntoTheFourTabs() {
        Activity tabs = App.start();

        assertEquals(Main_wrapperActivity.class, tabs.getClass());
        TabLayout tabLayout = tabs.findViewById(R.id.tabs);
        assertEquals(4, tabLayout.getTabCount());
        int[] titles = {R.string.tab1_title, R.string.tab2_title, R.string.sc_gallery_title, R.string.tab4_title};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(tabs.getString(titles[i]), tabLayout.getTabAt(i).getText().toString());
        }
        WebView tab1 = tabs.findViewById(R.id.abundancia1);
        assertEquals("file:///android_asset/cdz/web/Abundancia.zip/tab1.html", shadowOf(tab1).getLastLoadedUrl());
    }

    @Test
    public void readsDottedKeysOfTheDefinitions() throws Exception {
        App.start();
        assertNull(Config.getString("events.onstart.0.function"));

        Page page = new Page(new SerializableJSONObject("{'id':'p','items':[{'title':'uno'},{'title':'dos'}]}"));
        // items.1 picks the second element of the items list.
        assertEquals("dos", ((JSONObject) page.getObject("items.1")).getString("title"));
        // The string form of an item also carries object_key, the dotted path it was read from,
        // which the source item did not have.
        assertEquals("{\"title\":\"uno\",\"object_key\":\"items.0\"}", page.getObjectAsString("items.0"));

        SerializableJSONObject data = Util.openJSON(RuntimeEnvironment.getApplication(), "views/sc_notes.json");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(data);
        // The definition is written to bytes and read back, as a Bundle's serialization would do,
        // and the two are compared by their text.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("a page's definition survives a bundle", data.toString(), copy.toString());
    }
}
