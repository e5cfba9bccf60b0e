/*
 * Stores the extra-info settings and per-entry counters in one private SharedPreferences file,
 * opened through an anonymous BasePrefs via the application context. Show counts are stored under
 * the entry name itself. Clicked flags are stored under a fixed prefix plus the name.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;

public class ExtraInfoPrefs {

    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences(
                    "sp_record_result_extra_info",
                    Context.MODE_PRIVATE
            );
        }
    };

	public static void putInt(String key, int value) {
        prefs.putInt(key, value);
    }

    public static int getInt(String key) {
        // Unknown names read as 0, so a new entry starts with no recorded shows.
        return prefs.getInt(key, 0);
    }

	public static void setRecomRecedEnabled(boolean flag) {
        prefs.putBoolean("k_rar", flag);
    }

    public static void setRecomYoutubeEndEnabled(boolean flag) {
        prefs.putBoolean("k_raye", flag);
    }

    public static boolean isRecomYoutubeEndEnabled() {
        // Defaults to true, so recommendations stay on until they are explicitly turned off.
        return prefs.getBoolean("k_raye", true);
    }

	public static void setIconClicked(String name, boolean clicked) {
        prefs.putBoolean("k_icbu" + name, clicked);
    }

    public static boolean isIconClicked(String name) {
        // Defaults to false; once stored as true, the loader skips that entry for good.
        return prefs.getBoolean("k_icbu" + name, false);
    }
}
