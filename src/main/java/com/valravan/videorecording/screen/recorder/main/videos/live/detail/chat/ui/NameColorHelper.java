/*
 * Gives each name a random but stable color: the first request picks one and caches it under the
 * name, and later requests return the cached value until the 2000-entry LRU cache evicts it.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.ui;

import android.graphics.Color;
import android.util.LruCache;

class NameColorHelper {
    private static LruCache<String, Integer> colorCache = new LruCache<String, Integer>(2000);

    public static int colorFor(String name) {
        if (colorCache.get(name) != null) {
            return colorCache.get(name);
        }
        Integer color = randomColor();
        colorCache.put(name, color);
        return color;
    }

    private static int randomColor() {
        float hue = (float) (Math.random() * 360); // [0,360)
        float saturation = 0.90F; // [0,1]
        float value = 0.75F; // [0,1]

        return Color.HSVToColor(new float[]{hue, saturation, value});
    }
}
