/*
 * Keeps the brush size, color, an enabled flag and an X/Y position in the private preferences file
 * "sp_brush", through an anonymous BasePrefs. Size and color are cached in static fields after
 * their first read, and each setter updates both the cache and the stored value. The enabled flag
 * and the position are read from preferences on every call.
 */
package com.valravan.videorecording.screen.recorder.main.brush;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;

public class BrushSettings {
    /**
     * A value of -1 means the cache is not loaded yet, so getColor reads it from preferences on
     * its next call.
     */
    public static int color = -1;
    private static int size = -1;
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_brush",
                    Context.MODE_PRIVATE);
        }
    };

    public static int getSize() {
        if (size == -1) {
            // The default is 12 dp in device pixels, for example 24 px at density 2.0.
            int defValue = ColorfulSeekBar.dpToPx(12);
            // Once loaded, later calls return the cached field without touching preferences until
            // setSize replaces it.
            size = prefs.getInt("size", defValue);
        }
        return size;
    }

    public static void setSize(int size) {
        BrushSettings.size = size;
        prefs.putInt("size", size);
    }

    public static int getColor() {
        if (color == -1) {
            color = prefs.getInt("color", 0xFFFF7E14);
        }
        return color;
    }

    public static void setColor(int color) {
        BrushSettings.color = color;
        prefs.putInt("color", color);
    }

    public static boolean isEnabled() {
        return prefs.getBoolean("enable", false);
    }

    public static void setEnabled(boolean enabled) {
        prefs.putBoolean("enable", enabled);
    }

    /**
     * The caller supplies the fallback, which is returned until setPositionX has stored a value.
     */
    public static int getPositionX(int def) {
        return prefs.getInt("positionX", def);
    }

    public static void setPositionX(int x) {
        prefs.putInt("positionX", x);
    }

    public static int getPositionY(int def) {
        return prefs.getInt("positionY", def);
    }

    public static void setPositionY(int y) {
        prefs.putInt("positionY", y);
    }
}
