/*
 * Stores the home-page dialog's state in the private "sp_activity" preferences through a BasePrefs
 * built on the application context: one day stamp shared by all entries, and a show counter per
 * user id, kept under a fixed key prefix with the id appended. Both read as 0 when never written.
 */
package com.valravan.videorecording.screen.recorder.main.home;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;

public class HomePageRecord {

    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext()
                    .getSharedPreferences("sp_activity", Context.MODE_PRIVATE);
        }
    };

    public static long getLastShowTime() {
        return prefs.getLong("k_hpaLst", 0L);
    }

    public static void setLastShowTime(long time) {
        prefs.putLong("k_hpaLst", time);
    }

    public static int getShowTimes(String userId) {
        return prefs.getInt("k_hapstbu" + userId, 0);
    }

    public static void setShowTimes(String userId, int pageCounter) {
        prefs.putInt("k_hapstbu" + userId, pageCounter);
    }
}
