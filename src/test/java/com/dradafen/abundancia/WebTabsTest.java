/*
 * Checks navigation from the web tabs. A link to another packed page opens it in the back-arrow
 * wrapper, a further link there loads in the same activity, and back returns to the tabs. Links
 * holding event JSON or a functions-host URL are run instead of loaded. Each link in the table
 * opens its page in the expected activity and then returns to the tabs.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.gui.activities.BaseActivity;
import com.ralrorio.baseproject.gui.activities.Main_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_actionbarActivity;
import com.ralrorio.baseproject.gui.activities.Sc_actionbar_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_actionbar_wrapper_1Activity;
import com.ralrorio.baseproject.gui.activities.Sc_add_goal_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Wrapper_atrasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {
    /**
     * Base URL of the pages inside the packed web asset.
     */
    static final String PAGES = "file:///android_asset/cdz/web/Abundancia.zip/";

    @Test
    public void linksOpenThePagesAndBackReturnsToTheTabs() {
        Activity tabs = App.start();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        App.show();
        WebView tab2 = tabs.findViewById(R.id.abundancia2);
        // The link is handed straight to the WebView's client, as a tap on it would be, and
        // App.show then gives the activity in front.
        shadowOf(tab2).getWebViewClient().shouldOverrideUrlLoading(tab2, PAGES + "frase_dia.html");
        Activity linked = App.show();
        assertEquals(Wrapper_atrasActivity.class, linked.getClass());
        assertEquals("flecha_atras", ((BaseActivity) linked).getPage().getName());
        WebView atras = linked.findViewById(R.id.atras1);
        assertEquals(PAGES + "frase_dia.html", shadowOf(atras).getLastLoadedUrl());

        runsTheEventsOfItsLinks(atras);
        // A link followed inside the wrapper stays there: the same activity stays in front, and
        // its WebView loads the new page.
        shadowOf(atras).getWebViewClient().shouldOverrideUrlLoading(atras, PAGES + "frase_gratitud.html");
        assertEquals(linked, App.show());
        assertEquals(PAGES + "frase_gratitud.html", shadowOf(atras).getLastLoadedUrl());
        tabs = App.back();
        assertEquals(Main_wrapperActivity.class, tabs.getClass());
        runsTheEventsOfItsLinks(tabs.findViewById(R.id.abundancia1));
        runsTheEventsOfItsLinks(tabs.findViewById(R.id.abundancia2));
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(3);
        App.show();
        runsTheEventsOfItsLinks(tabs.findViewById(R.id.abundancia4));
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(0);
        App.show();

        // Each row gives the link text, the page name and the activity class expected to show it.
        // Más also loads tab3.html into its own WebView.
        Object[][] links = {
                {"Mis metas", "sc_checklist", Sc_actionbar_wrapperActivity.class},
                {"Nueva meta", "sc_add_goal", Sc_add_goal_wrapperActivity.class},
                {"Mis notas", "sc_notes", Sc_actionbarActivity.class},
                {"Favoritos", "sc_favs", Sc_actionbar_wrapper_1Activity.class},
                {"Más", "tab3", Sc_actionbarActivity.class}};
        for (Object[] link : links) {
            Activity page = App.follow((String) link[0]);
            assertEquals(link[2], page.getClass());
            assertEquals(link[1], ((BaseActivity) page).getPage().getName());
            if (link[1].equals("tab3")) {
                assertEquals(PAGES + "tab3.html", shadowOf((WebView) page.findViewById(R.id.abundancia3)).getLastLoadedUrl());
                runsTheEventsOfItsLinks(page.findViewById(R.id.abundancia3));
            }
            assertEquals(Main_wrapperActivity.class, App.back().getClass());
        }
    }

    /** A link to an event (JSON) runs it, and a link to the functions host runs them, with no page to load. */
    static void runsTheEventsOfItsLinks(WebView web) {
        // The property name includes the WebView's id, so a value left by an earlier call for
        // another WebView cannot satisfy this check.
        String ran = "@property.ran" + web.getId();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "[{'function':'set','what':'" + ran + "','value':'sí'}]"));
        App.show();
        assertEquals("sí", PropertyManager.get(ran));
        // A true result means the WebView does not load the URL itself.
        assertTrue("a function link is no page to load", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://codoozer.functions/" + URLEncoder.encode("[{'function':'noop'}]")));
    }
}
