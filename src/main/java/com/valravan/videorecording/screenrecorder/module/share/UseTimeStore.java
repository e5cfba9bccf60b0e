/*
 * Persists, per activity and share type, the time an app was last chosen, in a private preference
 * file, so ShareDialogHelper can sort recently used apps first.
 */
package com.valravan.videorecording.screenrecorder.module.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;

public class UseTimeStore {
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_share", Context.MODE_PRIVATE);
        }
    };

    public static void setLastUseTime(String activityName, int shareType, long time) {
        // The key joins the prefix, activity name and type with no separator: activity .Main and
        // type 3 give lastUseTime.Main3.
        prefs.putLong("lastUseTime" + activityName + shareType, time);
    }

    public static long getLastUseTime(String activityName, int shareType) {
        // Never-used targets read 0 and sort after any used target of the same rank.
        return prefs.getLong("lastUseTime" + activityName + shareType, 0L);
    }
}
