/*
 * Checks the intents the runtime starts for the browser, a text share, a binary share and the app
 * settings, a missing content asset, and the playing and stopping of a sound. The @Before launches
 * the app and sets @property.q, which the browser and share events splice into their URLs through
 * the parenthesised reference. Started intents are taken one at a time from Robolectric's queue,
 * so each check reads the intent its own step started. The sound test reads CustomMediaPlayer's
 * private singleton and its players map by reflection.
 */
package com.dradafen.abundancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import com.ralrorio.baseproject.app.content.ShareManager;
import com.ralrorio.baseproject.app.media.CustomMediaPlayer;
import com.ralrorio.baseproject.gui.activities.BaseActivity;
import com.ralrorio.baseproject.util.Permissions;
import com.ralrorio.baseproject.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/** What the runtime hands to Android: the browser, the share sheet and the media player. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

    @Before
    public void start() {
        App.start();
        App.run("[{'function':'set','what':'@property.q','value':'abundancia'}]");
    }

    @Test
    public void browserAndShareOfALink() {
        // The parenthesised (@property.q) is replaced by the property's value, giving a URL that
        // ends in q=abundancia.
        App.run("[{'function':'browser','url':'https://www.example.com/buscar?q=(@property.q)'}]");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/buscar?q=abundancia", view.getDataString());

        App.run("[{'function':'share','what':'https://www.example.com/(@property.q)'}]");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share sheet wraps a plain-text send intent that carries the resolved URL as
        // EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("https://www.example.com/abundancia", send.getStringExtra(Intent.EXTRA_TEXT));

        ShareManager.shareBinary("content://com.dradafen.abundancia/gallery/mar.png");
        Intent binary = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The binary share must carry FLAG_ACTIVITY_NEW_TASK and pass the content URI as
        // EXTRA_STREAM.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, binary.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(Uri.parse("content://com.dradafen.abundancia/gallery/mar.png"), binary.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void appSettingsAnswerTheScreenThatAskedAndMissingAssetsAreNotFound() throws Exception {
        BaseActivity tabs = (BaseActivity) App.show();
        // Whether given the activity or its current fragment, openAppSettings must start the
        // settings screen for a result and without FLAG_ACTIVITY_NEW_TASK.
        Permissions.openAppSettings(tabs, 7);
        Intent settings = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("a result for the activity, not a new task", 0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Permissions.openAppSettings(tabs.currentFragment, 8);
        assertEquals(0, shadowOf(tabs).getNextStartedActivityForResult().intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Opening a content URI for an asset that does not exist must throw
            // FileNotFoundException; reaching the empty catch is the pass.
            tabs.getContentResolver().openAssetFileDescriptor(Uri.parse("content://com.dradafen.abundancia/gallery/nada.png"), "r");
            fail("a missing asset is not found");
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Robolectric's MediaPlayer decodes nothing, so any asset stands for the sound; and it prepares at once,
     * where a device hands the prepared event to the listener that playAudio sets just after prepare().
     */
    @Test
    public void playsAndStopsAnAssetSound() throws Exception {
        ArrayList<DataSource> opened = new ArrayList<>();
        // Records each data source opened and reports a 1000 ms duration, so exactly one entry
        // shows the play event opened a single player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        App.run("[{'function':'set','what':'@property.sound','value':'gallery/mar.png'},{'function':'play','what':'@property.sound','loop':true}]");
        assertEquals(1, opened.size());
        // Players are keyed by the md5 of the asset path the sound property held.
        MediaPlayer player = players().get(Util.md5("gallery/mar.png"));
        shadowOf(player).invokePreparedListener();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // Stop must halt playback, release the player into the END state and remove it from the
        // map.
        App.run("[{'function':'stop','what':'@property.sound'}]");
        assertFalse(player.isPlaying());
        assertEquals("a stopped player is released", ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(players().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, MediaPlayer> players() throws Exception {
        // The players map belongs to the static instance, so the instance is read first and its
        // players field second.
        Field instance = CustomMediaPlayer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field players = CustomMediaPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return (Map<String, MediaPlayer>) players.get(instance.get(null));
    }
}
