/*
 * Plays notification sounds chosen by index from a fixed list of raw resources, through one lazily
 * built SoundPool shared by all static calls. playByType turns an event type into the index stored
 * in LiveToolsPrefs. play loads each index's resource on first use and caches the pool's sample id
 * for later calls. Index 0 means no sound.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundPlayer {

    public static int TYPE_SUBSCRIBE = 1;
    public static int TYPE_DONATION = 2;
    public static int TYPE_EXTRA_DONATION = 3;
    /**
     * Built on the first play with a non-zero index; null until then.
     */
    private static SoundPool soundPool;
    /**
     * Position in this list is the sound index; slot 0 holds a placeholder 0 so that indices 1 to
     * 8 line up with the resources.
     */
    private static List<Integer> soundIds = new ArrayList<>();
    /**
     * Maps a sound index to the sample id that SoundPool.load returned for it.
     */
    private static Map<Integer, Integer> loadedIds = new HashMap<>();

    private static void initSounds() {
        if (soundPool == null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(1)
                    .build();

            soundIds.add(0);
            soundIds.add(R.raw.bath_duck);
            soundIds.add(R.raw.bingo);
            soundIds.add(R.raw.coins);
            soundIds.add(R.raw.dong_dong_dong);
            soundIds.add(R.raw.doorbell);
            soundIds.add(R.raw.frog);
            soundIds.add(R.raw.hubble_bubble);
            soundIds.add(R.raw.knock_knock);

        }
    }

    /**
     * After the 0 check, any index outside 1 to 8, negative ones included, makes soundIds.get
     * throw IndexOutOfBoundsException.
     */
    public static void play(Context context, int index) {
        if (index == 0){
            return;
        }

        initSounds();
        int soundId = soundIds.get(index);
        Integer loaded = loadedIds.get(index);
        if (loaded != null) {
            soundPool.play(loaded, 1, 1, 0, 0, 1);
            return;
        }
        // Loads each resource once and reuses its sample; the first play starts only from the
        // load-complete callback below.
        final int id = soundPool.load(context, soundId, 2);
        loadedIds.put(index, id);
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) ->
                soundPool.play(id, 1, 1, 0, 0, 1));
    }

    public static void playByType(Context context, int type) {
        int soundId = 0;
        if (type == TYPE_SUBSCRIBE) {
            soundId = LiveToolsPrefs.getNewMsgAudioSubscribe();
        } else if (type == TYPE_DONATION || type == TYPE_EXTRA_DONATION) {
            soundId = LiveToolsPrefs.getNewMsgAudioDonation();
        }
        play(context, soundId);
    }
}
