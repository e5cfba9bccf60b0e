/*
 * Sends events under the record_details key, either tagged with the device or with no value, and
 * passes errors straight to ReportUtils.logError.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.os.Build;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public class DetailReporter{
    private static String deviceInfo;

    /**
     * Built on first use from model, SDK level and ROM version joined by underscores, then reused
     * for the life of the process.
     */
    private static String getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = Build.MODEL + "_" + Build.VERSION.SDK_INT + "_" + SystemUtils.getRomVersion();
        }
        return deviceInfo;
    }

    public static void reportEvent(String eventName) {
        ReportUtils.reportKeyValue("record_details", eventName, getDeviceInfo());
    }

    public static void reportError(String eventName, Throwable throwable) {
        ReportUtils.logError(eventName, throwable);
    }

    public static void reportSimpleEvent(String eventName) {
        ReportUtils.reportKeyValue("record_details", eventName, null);
    }
}
