/*
 * Drives the app from its launch screen into the favourites list and checks its rows in order,
 * then opens the first favourite and checks both the page its web view loads and the text its
 * share button sends. A link inside that page is followed by calling the web view client directly,
 * after which the loaded page and the shared text must both follow the new page. The shared helper
 * clicks share and unwraps the chooser to its inner send intent, taking the next started activity
 * each time it runs.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.gui.activities.Sc_actionbar_wrapper_1Activity;
import com.ralrorio.baseproject.gui.activities.Wrapper_shareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    /**
     * Every favourite page URL is this prefix plus the page's file name, so the first row's page
     * is PAGES + "gratitud.html".
     */
    static final String PAGES = "file:///android_asset/cdz/web/Abundancia.zip/";

    @Test
    public void listsOpensFollowsAndSharesAFavourite() {
        App.start();
        Activity favs = App.follow("Favoritos");
        assertEquals(Sc_actionbar_wrapper_1Activity.class, favs.getClass());
        RecyclerView list = favs.findViewById(R.id.favList);
        String[] titles = {"Diario de gratitud", "Meditación de la abundancia", "Visualización creativa"};
        // The row count must equal the expected titles, so a favourite added to the data also
        // needs its title added here in the same position.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.favItemTitle)).getText().toString());
        }

        Activity fav = App.click(list.getChildAt(0));
        assertEquals(Wrapper_shareActivity.class, fav.getClass());
        WebView web = fav.findViewById(R.id.webFavs);
        assertEquals(PAGES + "gratitud.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("gratitud.html", shared(fav));
        // Hands this web view to WebTabsTest's link-event check, so the favourites page is held to
        // the same rules as the web tabs.
        WebTabsTest.runsTheEventsOfItsLinks(web);

        // Calls the client as a tapped link would, then App.show() runs before the URL is read
        // back.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGES + "meditacion.html");
        App.show();
        assertEquals(PAGES + "meditacion.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("meditacion.html", shared(fav));

        // Back must return the very same list activity instance, not a new one.
        assertEquals(favs, App.back());
    }

    private static String shared(Activity fav) {
        App.click(fav.findViewById(R.id.shareButton));
        // getNextStartedActivity removes the intent it returns, so each call of shared reads only
        // the intent that its own click started.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
