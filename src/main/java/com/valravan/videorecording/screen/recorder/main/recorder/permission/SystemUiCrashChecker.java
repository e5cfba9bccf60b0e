/*
 * Detects a recording start that fails soon after it began, which is treated as a system UI crash,
 * reports it, and may send the user to the overlay-permission screen for the system UI package.
 * recordStartTime must run first, on Android M or later, to store the start time and arm the
 * check. reportCrashIfQuick later measures the elapsed time and disarms the check.
 * markCrashResolved sends one report after an automatic redirect. All state is held in static
 * fields shared by these calls.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

/**
 * 检查点击开始录制后 3s 内是否未能录制（SystemUI 崩溃），上报并在需要时引导去权限设置。
 */

public class SystemUiCrashChecker {
    /**
     * Set only after an automatic redirect to settings, so the resolved event is reported at most
     * once per redirect.
     */
    private static boolean sCrashPending;

    public static void reportCrashIfQuick(final Context context) {
        // Acts only when a start was armed and no projection exists yet.
        if (sChecking && !ScreenRecordPermissionManager.hasProjection()) {

            long durationMillis = System.currentTimeMillis() - sStartTimeMillis;
            // Example: 500 ms is reported and, being under 800, also opens settings; 1500 ms is
            // reported only; 3500 ms is ignored.
            if (durationMillis < 3000) {
                ReportUtils.reportDuration("record_details", "system_ui_crash_when_start_recording",
                        com.daldato.DXStatService.a.DeviceInfo.getModel(context) + "_" + com.daldato.DXStatService.a.DeviceInfo.getManufacturer(context) + "_" + durationMillis, durationMillis);
                // 800ms 内即失败时，自动引导去权限设置
                if (durationMillis < 800) {
                    gotoPermissionSettings(context, true, false);
                    sCrashPending = true;
                }
            }
            // Disarmed even when too late, so each armed start is judged once.
            sChecking = false;

        }
    }

    public static void markCrashResolved() {
        if(sCrashPending) {
            sCrashPending = false;
            ReportUtils.reportKeyValue("record_details", "system_ui_crash_resolved", null);
        }
    }


    public static boolean isSystemUiRunning(Context context) {
        return !SystemUtils.isFlyme() && SystemUtils.canOpenOverlayPermission(context, "com.android.systemui");
    }

    public static void gotoPermissionSettings(final Context context, boolean toastTip, boolean fromClick) {
        ReportUtils.reportKeyValue("record_details", "system_ui_crash_goto_perm", fromClick ? "click" : "auto");
        boolean opened = false;
        try {
            // Any exception while opening settings is swallowed and leaves opened false, so no
            // dialog follows.
            opened = SystemUtils.openOverlayPermission(context, "com.android.systemui");
        } catch (Exception exception) {}
        if (opened && toastTip) {
            // The dialog activity starts 400 ms later, only if settings opened and a tip was
            // requested; NEW_TASK is set because the context need not be an activity.
            ThreadUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, SystemUIAlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }, 400);
        }

    }

    private static long sStartTimeMillis;
    private static boolean sChecking;

    public static void recordStartTime() {
        // Below Android M the check is never armed, so reportCrashIfQuick does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.info("SystemUICrashWhenStartRecordingChecker", "save start time");
            sStartTimeMillis = System.currentTimeMillis();
            sChecking = true;
        }
    }



}
