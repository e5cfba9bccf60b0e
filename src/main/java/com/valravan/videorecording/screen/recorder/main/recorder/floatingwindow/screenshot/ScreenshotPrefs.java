/*
 * Static accessors over one BasePrefs instance, whose getPreferences reaches the file through the
 * application context whenever BasePrefs asks for it, so any caller can use these methods once the
 * application exists. Reads fall back to a default for a key that was never written.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;

/**
 * Screenshot window settings, in their own private preferences file "sp_screenshot" beside the
 * GIF and camera ones.
 */
public class ScreenshotPrefs {
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_screenshot", Context.MODE_PRIVATE);
        }
    };

    /**
     * False until something stores true, so the window starts disabled on a fresh install.
     */
    public static boolean isEnabled() {
        return prefs.getBoolean("enable", false);
    }

    public static void setEnabled(boolean enable) {
        prefs.putBoolean("enable", enable);
    }

    public static void setPositionX(int x) {
        prefs.putInt("position_x", x);
    }

    public static void setPositionY(int y) {
        prefs.putInt("position_y", y);
    }

    /** -1 means no position has been saved yet. */
    public static int getPositionX() {
        return prefs.getInt("position_x", -1);
    }

    public static int getPositionY() {
        return prefs.getInt("position_y", -1);
    }
}
