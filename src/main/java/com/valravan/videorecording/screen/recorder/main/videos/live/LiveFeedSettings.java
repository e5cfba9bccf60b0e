/*
 * Keeps three live-feed settings in a private SharedPreferences file through a static BasePrefs
 * instance. These are the live-feed switch and the notification switch, both true when unset, and
 * a session id that reads as an empty string when unset. Every caller shares the same stored
 * values.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;

public class LiveFeedSettings {

    /**
     * SP_PREF_FILE is a compile-time constant, so it can be used here even though it is declared
     * below. The file is looked up through the application context on every access.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences(SP_PREF_FILE, Context.MODE_PRIVATE);
        }
    };

    private final static String SP_PREF_FILE = "sp_lvfeed";
    /**
     * These strings are the stored keys, so changing them makes previously saved values
     * unreadable.
     */
    private final static String KEY_LIVE_FEED_ENABLE = "k_lvfe1";
    private final static String KEY_LIVE_FEED_NOTIFY_ENABLE = "k_lvfns";
    private final static String KEY_LIVE_FEED_ID = "k_lfsid";

    public static void setLiveEnabled(boolean enable) {
        prefs.putBoolean(KEY_LIVE_FEED_ENABLE, enable);
    }

    public static boolean isLiveEnabled() {
        return prefs.getBoolean(KEY_LIVE_FEED_ENABLE, true);
    }

    public static void setNotifyEnabled(boolean enable) {
        prefs.putBoolean(KEY_LIVE_FEED_NOTIFY_ENABLE, enable);
    }

    public static boolean isNotifyEnabled() {
        return prefs.getBoolean(KEY_LIVE_FEED_NOTIFY_ENABLE, true);
    }

    public static void setLiveSessionId(String sid) {
        prefs.putString(KEY_LIVE_FEED_ID, sid);
    }

    public static String getLiveSessionId() {
        return prefs.getString(KEY_LIVE_FEED_ID, "");
    }
}
