/*
 * Stores left and right watermark settings in a private SharedPreferences file "sp_water_mark".
 * Each side has an enabled flag and its item list saved as a JSON string through
 * WatermarkItemJson. The list getters read items only while that side is enabled.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.watermark;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;

import java.util.ArrayList;
import java.util.List;

public class WatermarkPrefs {
    private static BasePrefs preferences = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext()
                .getSharedPreferences("sp_water_mark", Context.MODE_PRIVATE);
        }
    };

    public static void setRightWatermarkEnabled(boolean rightWatermarkEnabled) {
        preferences.putBoolean("k_rwme", rightWatermarkEnabled);
    }

    public static boolean isRightWatermarkEnabled() {
        // Both sides default to disabled when nothing has been stored.
        return preferences.getBoolean("k_rwme", false);
    }

    public static void setLeftWatermarkEnabled(boolean leftWatermarkEnabled) {
        preferences.putBoolean("k_lwme", leftWatermarkEnabled);
    }

    public static boolean isLeftWatermarkEnabled() {
        return preferences.getBoolean("k_lwme", false);
    }

    public static List<WatermarkItem> getRightWatermarkItems() {
        // A disabled side reads as empty even if items are stored; the saved JSON is kept and
        // returns once the flag is set again.
        if (!isRightWatermarkEnabled()) {
            return new ArrayList<WatermarkItem>();
        }
        // The "[]" default makes a side with no saved items parse to an empty list.
        String json = preferences.getString("k_rwd", "[]");
        return WatermarkItemJson.parseItems(json);
    }

    public static void setRightWatermarkItems(List<WatermarkItem> items) {
        // Saving items does not touch the enabled flag, so a caller must also set the flag for
        // getRightWatermarkItems to return them.
        String json = WatermarkItemJson.encodeItems(items);
        preferences.putString("k_rwd", json);
    }

    public static List<WatermarkItem> getLeftWatermarkItems() {
        if (!isLeftWatermarkEnabled()) {
            return new ArrayList<WatermarkItem>();
        }
        String json = preferences.getString("k_lwd", "[]");
        return WatermarkItemJson.parseItems(json);
    }

    public static void setLeftWatermarkItems(List<WatermarkItem> items) {
        // The left side uses its own key, so the two lists are stored and read independently.
        String json = WatermarkItemJson.encodeItems(items);
        preferences.putString("k_lwd", json);
    }
}
