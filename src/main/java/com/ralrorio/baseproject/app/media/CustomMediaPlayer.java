/*
 * Plays and stops audio clips through a lazily created singleton that keeps one MediaPlayer per
 * source, keyed by the Util.md5 digest of the source string. playAudio creates or reuses a player
 * and rewinds it if it is already playing. stopAudio looks up a property, hashes its value to find
 * that player and releases it, or releases every player. Both methods share the player map and the
 * context saved by the latest playAudio call, so stopAudio does nothing until playAudio has run
 * once.
 */
package com.ralrorio.baseproject.app.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.Util;

import java.util.HashMap;

public class CustomMediaPlayer {
    Context context;
    HashMap<String, MediaPlayer> players = new HashMap<>();

    private static CustomMediaPlayer instance;

    public static void stopAudio(String audio){
        if(instance == null)return;
        // A null argument or "all" stops every player; any other value is a property name whose
        // String value should be the source originally passed to playAudio.
        if(audio != null && !audio.equals("all")){
            PropertyManager.get(audio, instance.context, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String key, Object val) {
                    if(val!=null && val instanceof String){
                        // Hashing the looked-up value the same way playAudio hashes its argument
                        // finds the matching player; a missing or non-String value stops nothing.
                        String name = Util.md5((String)val);
                        MediaPlayer player = instance.players.get(name);
                        if(player!=null){
                            player.stop();
                            player.release();
                            // Dropping the released entry makes a later playAudio build a fresh
                            // player instead of reusing a released one.
                            instance.players.remove(name);
                        }
                    }
                }
            }, null);
        }else{
            //stop all
            for(MediaPlayer mp: instance.players.values()){
                // Every player is stopped and released before the map is cleared, so no released
                // player keeps an entry.
                mp.stop();
                mp.release();
            }
            instance.players.clear();
        }
    }

    public static void playAudio(String audio, boolean loop, Context context){
        if(instance == null)instance = new CustomMediaPlayer();

        try {
            // Overwritten on each call, so the context stopAudio uses is always the one from the
            // most recent playAudio.
            instance.context = context;

            // The key is the digest of the whole source string, so two different spellings of the
            // same file get separate players.
            final String name = Util.md5(audio);
            MediaPlayer player = instance.players.get(name);

            if(player == null) {
                player = new MediaPlayer();
                if (audio.startsWith("http")) {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(audio);
                } else if (audio.startsWith("file://")) {
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.parse(audio), "r");
                    player.setDataSource(pfd.getFileDescriptor());
                    pfd.close();
                } else {
                    AssetFileDescriptor afd = context.getAssets().openFd(audio);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }
                // The player is cached only after its data source was set without throwing; a
                // failure above leaves the map unchanged.
                instance.players.put(name, player);
            }

            //if already playing then restart from the beginning
            if (player.isPlaying()) {
                // A repeat call for a source that is still playing rewinds it rather than starting
                // an overlapping copy.
                player.seekTo(0);
            } else {

                player.setLooping(loop);

                final MediaPlayer finalPlayer = player;
                player.prepare();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        finalPlayer.start();
                    }
                });
                // When playback finishes, the player is released and removed, so the next call for
                // that source creates it afresh.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        finalPlayer.stop();
                        finalPlayer.release();
                        instance.players.remove(name);
                    }
                });
            }
        } catch (Exception e) {
            // Failures such as a missing asset or a failed prepare are only printed; the caller
            // gets no signal.
            e.printStackTrace();
        }
    }

}
