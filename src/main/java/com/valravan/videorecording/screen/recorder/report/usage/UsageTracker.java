/*
 * Logs usage events under the tag IPLRPT, but only for a package never updated since install and
 * only within one hour after the stored first start time. Every report method checks these two
 * gates in the same order, then logs only when FeatureFlags.logEnabled is set. Both gate inputs
 * are read once and cached in static fields, so later changes during the same process are not
 * seen.
 */
package com.valravan.videorecording.screen.recorder.report.usage;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;

public class UsageTracker {

    /**
     * Null means the value has not been read yet; after the first read, each field keeps its value
     * for the life of the process.
     */
    private static Boolean sameLaunchDay;
    private static Long installTime;

    private static boolean matchesFirstRun() {
        if (sameLaunchDay == null) {
            Context context = DuRecorderApplication.getAppContext();
            // Equal first-install and last-update times mean the package has not been updated
            // since it was installed.
            sameLaunchDay = PackageUtils.getFirstInstallTime(context) == PackageUtils.getLastUpdateTime(context);
        }
        return sameLaunchDay;
    }

    private static boolean isWithinHour() {
        if (installTime == null) {
            installTime = AppPrefs.getFirstStartTime();
        }
        // One hour is 3,600,000 ms, so a first start at t passes from t to t + 3,599,999; a clock
        // set earlier than t fails the test.
        return System.currentTimeMillis() - installTime >= 0
                && System.currentTimeMillis() - installTime < 3600000;
    }

    /**
     * When both gates pass, logs the current time in milliseconds as the install time.
     */
    public static void reportInstall() {
        if (!matchesFirstRun()) {
            return;
        }
        if (!isWithinHour()) {
            return;
        }
        if (FeatureFlags.logEnabled) {
            Logger.info("IPLRPT", "install_time:" + System.currentTimeMillis());
        }
        String timeText = System.currentTimeMillis() + "";
    }

    public static void reportOpen() {
        if (!matchesFirstRun()) {
            return;
        }
        if (!isWithinHour()) {
            return;
        }
        if (FeatureFlags.logEnabled) {
            Logger.info("IPLRPT", "open_time:" + System.currentTimeMillis());
        }
        String timeText = System.currentTimeMillis() + "";
    }

    /**
     * This method and those after it log a fixed event name instead of a time.
     */
    public static void reportStartRec() {
        if (!matchesFirstRun()) {
            return;
        }
        if (!isWithinHour()) {
            return;
        }
        if (FeatureFlags.logEnabled) {
            Logger.info("IPLRPT", "clk_startRec");
        }
    }

    public static void reportRecStarted() {
        if (!matchesFirstRun()) {
            return;
        }
        if (!isWithinHour()) {
            return;
        }
        if (FeatureFlags.logEnabled) {
            Logger.info("IPLRPT", "rec_started");
        }
    }

    public static void reportStopRec() {
        if (!matchesFirstRun()) {
            return;
        }
        if (!isWithinHour()) {
            return;
        }
        if (FeatureFlags.logEnabled) {
            Logger.info("IPLRPT", "clk_stopRec");
        }
    }

    public static void reportViewVideo() {
        if (!matchesFirstRun()) {
            return;
        }
        if (!isWithinHour()) {
            return;
        }
        if (FeatureFlags.logEnabled) {
            Logger.info("IPLRPT", "clk_viewVid");
        }
    }

    public static void reportEnterHome() {
        if (!matchesFirstRun()) {
            return;
        }
        if (!isWithinHour()) {
            return;
        }
        if (FeatureFlags.logEnabled) {
            Logger.info("IPLRPT", "clk_enterHome");
        }
    }

    public static void reportScreenshot() {
        if (!matchesFirstRun()) {
            return;
        }
        if (!isWithinHour()) {
            return;
        }
        if (FeatureFlags.logEnabled) {
            Logger.info("IPLRPT", "clk_screenshot");
        }
    }

    public static void reportToolbox() {
        if (!matchesFirstRun()) {
            return;
        }
        if (!isWithinHour()) {
            return;
        }
        if (FeatureFlags.logEnabled) {
            Logger.info("IPLRPT", "clk_toolbox");
        }
    }
}
