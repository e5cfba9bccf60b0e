/*
 * Prompts for notification access at most once until reset runs: checkAndPrompt returns false
 * without checking when already prompted, and otherwise marks prompted and returns true only when
 * notifications were disabled and a prompt screen was started.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;

public class NotificationPermissionGate{
    private static boolean prompted;

    public static void reset() {
        prompted = false;
    }

    public static boolean isPrompted() {
        return prompted;
    }

    public static boolean checkAndPrompt(Context context) {
        boolean launched = false;
        if (prompted) {
            return false;
        }
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (enabled) {
            prompted = true;
        } else {
            // The setting-guide preference picks the screen: the failure screen with argument 1,
            // or the dedicated notification request screen.
            if (!AppPrefs.isAddSettingNotifyPageGuide()) {
                RequestPermissionFailureActivity.start(context, 1);
            } else {
                RequestNotificationPermissionActivity.start(context);
            }
            prompted = true;
        }
        if (!enabled) {
            launched = true;
        }
        return launched;
    }
}
