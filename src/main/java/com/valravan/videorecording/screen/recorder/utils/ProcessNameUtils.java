/*
 * Looks up this process by its pid among the running processes the activity manager lists. It
 * falls back to the package name, which is also the default name of an app's main process.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Tells which of the app's processes the code runs in.
 */
public class ProcessNameUtils {

    /** The name of this process; the package name when the system does not list it. */
    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid && info.processName != null) {
                    // A matching entry with no name is skipped and the search goes on.
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
