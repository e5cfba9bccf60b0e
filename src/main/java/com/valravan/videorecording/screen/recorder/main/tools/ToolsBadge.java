/*
 * Decides whether the tools entry shows a new badge. It combines a one-time flag kept in its own
 * private SharedPreferences file with EditTipStore's pending-tip state.
 */
package com.valravan.videorecording.screen.recorder.main.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.main.videos.edit.EditTipStore;

public class ToolsBadge {
    private static final String PREF_TOOLS = "sp_tools_new";

    private static final String KEY_STITCH_ENABLED_ROUND = "k_stnrd_v170";

    /**
     * The preferences file is opened from the application context, not from an Activity.
     */
    private static BasePrefs toolsPrefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences(PREF_TOOLS, Context.MODE_PRIVATE);
        }
    };

    public static boolean shouldShowNewBadge() {
        // The flag falls back to true, so the badge shows until markNewBadgeRead stores false, and
        // then only while EditTipStore reports a pending tip.
        return toolsPrefs.getBoolean(KEY_STITCH_ENABLED_ROUND, true) && isNewBadgeAllowed();
    }

    public static void markNewBadgeRead() {
        toolsPrefs.putBoolean(KEY_STITCH_ENABLED_ROUND, false);
    }

    private static boolean isNewBadgeAllowed() {

        return isVideoEditEnabled();
    }

    public static boolean isVideoEditEnabled() {
        return EditTipStore.hasPendingTip();
    }

    public static void resetVideoEditFlag() {
        EditTipStore.clearPendingFlag();
    }

}
