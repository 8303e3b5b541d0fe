/*
 * Checks the gallery tab and the picture loader behind it. The first test turns the main pager to
 * the gallery page, checks the grid's thumbnails, opens one picture full size and returns to the
 * tabs on the same page. The other two drive ContentLoader and GalleryGridListAdapter against a
 * local MockWebServer: a picture added with web loading off must send no request, and a cell bound
 * first to a web picture and then to an asset must end showing the picture of its last binding,
 * even though the download finishes later.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralrorio.baseproject.app.content.CacheManager;
import com.ralrorio.baseproject.app.content.ContentLoader;
import com.ralrorio.baseproject.app.data.DataObject;
import com.ralrorio.baseproject.gui.adapters.GalleryGridListAdapter;
import com.ralrorio.baseproject.util.Util;
import com.ralrorio.baseproject.gui.activities.Main_wrapperActivity;
import com.ralrorio.baseproject.gui.activities.Sc_actionbar_wrapper_1Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void showsThePicturesAndOpensOne() {
        Activity tabs = App.start();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(2);
        App.show();
        RecyclerView grid = tabs.findViewById(R.id.galleryGrid);
        assertEquals(4, grid.getChildCount());
        assertEquals(60, bitmap(grid.getChildAt(0).findViewById(R.id.galleryItemPic)).getWidth());

        Activity picture = App.click(grid.getChildAt(1));
        assertEquals(Sc_actionbar_wrapper_1Activity.class, picture.getClass());
        Bitmap big = bitmap(picture.findViewById(R.id.galleryPicBig));
        assertEquals(64, big.getWidth());
        assertEquals(48, big.getHeight());

        tabs = App.back();
        assertEquals(Main_wrapperActivity.class, tabs.getClass());
        // Back must bring the tabs back on the same pager page.
        assertEquals(2, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aPictureWithWebLoadingOffIsNotDownloaded() throws Exception {
        Activity tabs = App.start();
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            ContentLoader.add("webPic", server.url("/pic.png").toString(), false, false, new ImageView(tabs));
            // takeRequest waits up to one second and returns null when nothing arrived, which is
            // the passing case.
            assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aRecycledCellShowsItsOwnPicture() throws Exception {
        Activity tabs = App.start();
        try (MockWebServer server = new MockWebServer();
             InputStream bosque = tabs.getAssets().open("gallery/bosque.png")) {
            // Serves the bosque asset's bytes as the web picture, so the download yields a real
            // decodable image.
            server.enqueue(new MockResponse().setBody(new Buffer().write(bosque.readAllBytes())));
            server.start();
            String web = server.url("/bosque.png").toString();
            GalleryGridListAdapter adapter = new GalleryGridListAdapter();
            adapter.onDataObjectReceived("web", picture("web", web));
            adapter.onDataObjectReceived("mar", picture("mar", "gallery/mar.png"));
            GalleryGridListAdapter.CustomViewHolder cell = adapter.onCreateViewHolder(new FrameLayout(tabs), 0);
            // Binding positions 0 then 1 on one holder models a recycled cell: the web load starts
            // first, then the cell is rebound to the local picture.
            adapter.onBindViewHolder(cell, 0);
            adapter.onBindViewHolder(cell, 1);
            // Waits for the request, then polls up to 100 × 50 ms = 5 s for the cached file named
            // md5(url) + ".fil", then 300 ms more, and App.idle runs the main-thread work before
            // the check.
            server.takeRequest();
            for (int i = 0; i < 100 && !CacheManager.fileExists(Util.md5(web) + ".fil"); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            App.idle();
            assertEquals(64, bitmap(cell.itemView.findViewById(R.id.galleryItemPic)).getWidth());
        }
    }

    /**
     * Builds an item whose data holds only the picture field, as a path or a URL.
     */
    private static DataObject picture(String id, String picture) throws Exception {
        DataObject item = new DataObject();
        item.id = id;
        item.data = new JSONObject().put("picture", picture);
        return item;
    }

    /**
     * Casts to BitmapDrawable, so a view showing any other drawable fails with ClassCastException.
     */
    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
