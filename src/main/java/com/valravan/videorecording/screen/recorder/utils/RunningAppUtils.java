/*
 * Walks the running process list once and returns the first package of the first foreground
 * process.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Finds the app in front without usage access: from the running processes, which the system
 * lists only in part (often just this app's own).
 */
public class RunningAppUtils {

    /** The package of the foreground process, or null when none is listed. */
    public static String getForegroundPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // A foreground process with an empty package list is skipped; when one process
                // holds several packages, only the first listed is returned.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.pkgList != null && info.pkgList.length > 0) {
                    return info.pkgList[0];
                }
            }
        }
        // Also null when the activity manager is unavailable.
        return null;
    }
}
