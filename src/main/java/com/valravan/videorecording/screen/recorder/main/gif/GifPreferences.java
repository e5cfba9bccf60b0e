/*
 * Stores GIF capture settings in a private SharedPreferences file named "sp_gif" through a static
 * BasePrefs whose getPreferences opens that file from the application context. Each getter
 * supplies its own default when its key is absent.
 */
package com.valravan.videorecording.screen.recorder.main.gif;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;

public class GifPreferences {

    private static BasePrefs preferences = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext()
                    .getSharedPreferences("sp_gif", Context.MODE_PRIVATE);
        }
    };

    public static boolean isEnabled() {
        // Off until setEnabled(true) has been stored.
        return preferences.getBoolean("enable", false);
    }

    public static void setEnabled(boolean enable) {
        preferences.putBoolean("enable", enable);
    }

    public static void setDelay(int delay) {
        preferences.putInt("gif_delay", delay);
    }

    public static int getDelay() {
        // Falls back to 160 when no delay was saved.
        return preferences.getInt("gif_delay", 160);
    }

    public static void setQuality(int quality) {
        preferences.putInt("gif_quality", quality);
    }

    public static int getQuality() {
        // Falls back to 20 when no quality was saved.
        return preferences.getInt("gif_quality", 20);
    }

    public static void setPositionX(int position) {
        preferences.putInt("position_x", position);
    }

    public static void setPositionY(int position) {
        preferences.putInt("position_y", position);
    }

    public static int getPositionX() {
        // Returns -1 when no X position was saved; getPositionY below does the same for Y.
        return preferences.getInt("position_x", -1);
    }

    public static int getPositionY() {
        return preferences.getInt("position_y", -1);
    }
}
