/*
 * Reports floating-window display and permission events to analytics, each tagged with whether
 * overlay drawing and toast windows are currently allowed. Each public log method fires at most
 * once while the class is loaded, guarded by a static flag that starts true and is cleared on
 * first use. logClick and logMove share one flag, so only the first of the two reports, and it
 * also stops the app-ops watch. logEvent passes the permission state to logPermissionInfo, which
 * sends a detailed device report only while a permission request is recorded in preferences.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import android.app.AppOpsManager;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public class FloatingWindowPermissionLogger {
    private static boolean loggedAttach  = true;
    private static boolean loggedAddFailed = true;
    private static boolean loggedOnDraw = true;
    private static boolean loggedTouch = true;
    private static boolean loggedNoAlertPerm = true;

    static void log(String msg) {
        logEvent(msg);
    }

    /**
     * Reports the current overlay permission whenever a watched app op changes; any exception is
     * reported instead of thrown.
     */
    private static AppOpsManager.OnOpChangedListener opChangedListener = new AppOpsManager.OnOpChangedListener() {
        @Override
        public void onOpChanged(String op, String packageName) {
            try { // 捕获任何可能发生的异常
                if (SystemUtils.canDrawOverlays(DuRecorderApplication.getAppContext())) {
                    log("granted perm");
                } else {
                    log("no granted perm");
                }
            } catch (Exception e) {
                log("op changed exception");
            }
        }
    };

    public static void logNoAlertPerm() {
        if (loggedNoAlertPerm) {
            loggedNoAlertPerm = false;
            logEvent("NoAlertPerm");
        }
    }

    public static void logOnDraw() {
        if (loggedOnDraw) {
            loggedOnDraw = false;
            logEvent("onDraw");
        }
    }

    public static void logAttach() {
        if (loggedAttach) {
            loggedAttach = false;
            logEvent("attach");
        }
    }

    public static void logAddFailed() {
        if (loggedAddFailed) {
            loggedAddFailed = false;
            logEvent("addfailed");
        }
    }

    public static void logClick() {
        if (loggedTouch) {
            loggedTouch = false;
            logEvent("click");
            stopWatchingAppOps();
        }
    }

    public static void logMove() {
        if (loggedTouch) {
            loggedTouch = false;
            logEvent("move");
            stopWatchingAppOps();
        }
    }

    private static void logEvent(String event) {
        boolean canDrawOverlays = false, canToastWindow = false;
        // Starts as an error marker and becomes null only if the overlay check succeeds; a failed
        // toast check appends a second marker.
        String statsKey = "_drawoverlay error";
        try {
            canDrawOverlays = SystemUtils.canDrawOverlays(DuRecorderApplication.getAppContext());
            statsKey = null;
        } catch (Exception e) {
            canDrawOverlays = false;
        }

        try {
            canToastWindow = SystemUtils.isToastWindowAllowed(DuRecorderApplication.getAppContext());
        } catch (Exception e) {
            statsKey += "_toast error";
        }

        // Produces, for example, "attach:canDrawOverlays:true_canToastWindow:false_", with the
        // MIUI version name appended on MIUI.
        String report = event + ":" + new StringBuilder().append("canDrawOverlays:").append(canDrawOverlays)
                .append("_canToastWindow:").append(canToastWindow)
                .append("_")
                .append(SystemUtils.isMiui() ? "miui_version:" + SystemUtils.getMiuiVersionName() : "")
                .toString();
        ReportUtils.reportKeyValue("record_details",
                "float_window_display_track", report);
        logPermissionInfo(canDrawOverlays, canToastWindow, statsKey);
    }

    private static void logPermissionInfo(boolean canDrawOverlays, boolean canToastWindow, String statsKey) {
        // Runs only while a permission request is recorded; clearing it afterwards limits the
        // detailed report to one per request.
        if (AppPrefs.isRequestFloatWindowPermission()) {
            // Joins both permission results, the device model, manufacturer and Android release,
            // the MIUI version when present, and the error marker.
            String state = "" + canDrawOverlays + "_" + canToastWindow + "_" +
                    com.daldato.DXStatService.a.DeviceInfo.getModel(DuRecorderApplication.getAppContext()) + "_"
                    + com.daldato.DXStatService.a.DeviceInfo.getManufacturer(DuRecorderApplication.getAppContext())
                    + "_" + com.daldato.DXStatService.a.DeviceInfo.getAndroidRelease(DuRecorderApplication.getAppContext()) + "_"
                    + (SystemUtils.isMiui() ? "miui_version=" + SystemUtils.getMiuiVersionName() + "_" : "") + statsKey;
            ReportUtils.reportKeyValueFlagged("record_details",
                    "float_window_permission_info",
                    state, true);
            AppPrefs.clearRequestFloatWindowPermission();
        }
    }
    private static void stopWatchingAppOps() {
        try { // 捕获任何可能发生的异常
            // A failure goes through log, which reports it like an ordinary event.
            AppOpsManager appOpsManager = (AppOpsManager) DuRecorderApplication.getAppContext().getSystemService("appops");
            appOpsManager.stopWatchingMode(opChangedListener);
        } catch (Exception e) {
            log("unRegisterAppOpsWatchingMode exception");
        }

    }
}
