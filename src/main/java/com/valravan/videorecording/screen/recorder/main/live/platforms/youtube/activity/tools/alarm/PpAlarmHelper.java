/*
 * Keeps an alarm state as an int in LiveToolsPrefs, where 1 is FIRE, 2 is DISMISS and 0 is reset.
 * Passing false to setAlarmEnabled moves the state to 1, dismissAlarm turns 1 into 2, and passing
 * true puts 1 or 2 back to 0; isPrimaryAlarm reports whether the state is 1.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.alarm;

import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;

public class PpAlarmHelper {

    public static void setAlarmEnabled(boolean status) {
        int ppAlarmStatus = LiveToolsPrefs.getPpAlarms();
        final int FIRE = 1;
        final int DISMISS = 2;

        if (status) {
            if (ppAlarmStatus == FIRE || ppAlarmStatus == DISMISS) {
                LiveToolsPrefs.setPpAlarms(0);
            }
        } else {
            // A dismissed state survives disabling, so only re-enabling clears it.
            if (DISMISS != ppAlarmStatus) {
                LiveToolsPrefs.setPpAlarms(FIRE);
            }
        }

    }

    public static boolean isPrimaryAlarm() {
        final int FIRE = 1;
        return LiveToolsPrefs.getPpAlarms() == FIRE;
    }

    public static void dismissAlarm() {
        final int FIRE = 1;
        final int DISMISS = 2;

        if (LiveToolsPrefs.getPpAlarms() == FIRE) {
            LiveToolsPrefs.setPpAlarms(DISMISS);
        }
    }
}
