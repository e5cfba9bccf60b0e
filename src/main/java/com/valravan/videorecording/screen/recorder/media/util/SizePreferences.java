/*
 * Persists a landscape and a portrait width-height pair in the private sp_media_sdk preferences,
 * each stored as one "WxH" string and parsed back into a two-element array.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.MediaInitializer;

public class SizePreferences {

    /**
     * Opened once at class load from the context MediaInitializer returns, so that context is
     * needed before first use.
     */
    private static SharedPreferences preferences = MediaInitializer.getAppContext().getSharedPreferences("sp_media_sdk", Context.MODE_PRIVATE);

    public static int[] getLandscapeSize() {
        String landscape = preferences.getString("k_v_mrl_821", null);
        return parseSize(landscape);
    }

    public static void setLandscapeSize(int w, int h) {
        // apply() writes asynchronously; 1280 and 720 are stored as "1280x720".
        preferences.edit().putString("k_v_mrl_821", w + "x" + h).apply();
    }

    public static int[] getPortraitSize() {
        String portrait = preferences.getString("k_v_mrp_821", null);
        return parseSize(portrait);
    }

    public static void setPortraitSize(int width, int height) {
        preferences.edit().putString("k_v_mrp_821", width + "x" + height).apply();
    }

    /**
     * Returns {width, height}, or null when the value is missing, has other than two parts, or
     * holds a non-number; "1280x" gives null because split drops the trailing empty part.
     */
    private static int[] parseSize(String size) {
        if (!TextUtils.isEmpty(size)) {
            String[] sizes = size.split("x");
            if (sizes != null && sizes.length == 2) {
                try {
                    int width = Integer.parseInt(sizes[0]);
                    int height = Integer.parseInt(sizes[1]);
                    return new int[]{width, height};
                } catch (NumberFormatException e) {
                    // malformed value: fall through and return null
                }
            }
        }
        return null;
    }
}
