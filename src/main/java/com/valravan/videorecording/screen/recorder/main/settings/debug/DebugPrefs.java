/*
 * Stores a single debug string under a fixed key in a private preferences file: the setter writes
 * it with apply(), which does not block on the disk write, and the getter returns null until
 * something has been set.
 */
package com.valravan.videorecording.screen.recorder.main.settings.debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

public class DebugPrefs {
    private static SharedPreferences prefs = DuRecorderApplication.getAppContext().
            getSharedPreferences("sp_debug", Context.MODE_PRIVATE);

    public static void setKey(String key) {
        prefs.edit().putString("k_no", key).apply();
    }

    public static String getKey() {
        return prefs.getString("k_no", null);
    }
}
