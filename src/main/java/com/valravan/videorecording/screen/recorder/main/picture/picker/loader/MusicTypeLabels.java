/*
 * Maps music style codes 0 to 9 to string resource ids, with 0 as the all-music label, building
 * the map lazily on first lookup.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.HashMap;
import java.util.Map;

public class MusicTypeLabels {

    /**
     * Public and mutable; reading it directly before getLabels has run gives null.
     */
    public static Map<Integer, Integer> labels;

    private static void initLabels() {
        labels = new HashMap<>();
        labels.put(0, R.string.durec_all_music);
        labels.put(1, R.string.durec_music_type_sad);
        labels.put(2, R.string.durec_music_type_happy);
        labels.put(3, R.string.durec_music_type_romantic);
        labels.put(4, R.string.durec_music_type_dark);
        labels.put(5, R.string.durec_music_type_calm);
        labels.put(6, R.string.durec_music_type_pop);
        labels.put(7, R.string.durec_music_type_rock);
        labels.put(8, R.string.durec_music_type_jazz);
        labels.put(9, R.string.durec_music_type_electronic);
    }

    public static Map<Integer, Integer> getLabels() {
        if (labels == null) {
            initLabels();
        }
        return labels;
    }

    public static int getLabelResId(int style) {
        // Only keys 0 to 9 exist; any other style gets null from the map, and unboxing it to int
        // throws NullPointerException.
        return getLabels().get(style);
    }
}
