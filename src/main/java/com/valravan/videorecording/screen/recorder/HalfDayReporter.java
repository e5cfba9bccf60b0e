/*
 * Gathers app, permission, live and settings state and sends it to the reporting services on a
 * background thread, throttled by a timestamp kept in AppPrefs. reportAsync queues reportTask on a
 * single-thread executor. The task stops early when there is no app context or when the previous
 * run was too recent; otherwise it saves the new time and calls each report helper in turn. Most
 * helpers go through reportEvent to ReportUtils.reportKeyValue, while the signature and installer
 * go straight to ReportManager. Usage access, notification access and install age also keep their
 * own day markers on top of the half-day gate.
 */
package com.valravan.videorecording.screen.recorder;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.report.pasta.ReportManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SignatureUtils;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.valravan.videorecording.screen.recorder.utils.UsageAccessUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports app and settings state, at most once per half day.
 */

public class HalfDayReporter {

    /**
     * With a single worker, queued runs execute one after another in submission order, so two runs
     * never interleave their check and update of the last-report time.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private static Runnable reportTask = () -> {
        Context context;
        // Without a context it returns before touching the timestamp, so a later call can still
        // run the full report.
        if ((context = DuRecorderApplication.getAppContext()) == null) return;
        long lastReport = AppPrefs.getLastHalfDayReportTime();
        // 42480000 ms is 11.8 hours. With the last run at t, a call at t+40000000 is skipped and
        // one at t+42480000 goes ahead. A stored 0 always passes.
        if (System.currentTimeMillis() - lastReport < 42480000L) {
            Logger.info("HalfDayReport", "Had reported with half a day.");
            return;
        }
        // The time is saved before any report is sent, so a helper that throws further down still
        // counts as a completed run.
        AppPrefs.setLastHalfDayReportTime(System.currentTimeMillis());
        ReportManager reportManager = ReportManager.getInstance(context);
        reportManager.reportAlive();
        reportSignature(context);

        reportUsageAccess(context);
        reportNotiAccess(context);
        reportWatermark(context);
        reportExitWin(context);
        reportInstallAge(context);
        reportColorInvert(context);
        reportNotiScreenshot(context);
        reportLiveInfo(context);
        reportLiveAudio(context);
        reportRecordCount(context);
        reportInstaller(context);
        reportRecordMode(context);
    };

    public static void reportAsync() {
        try {
            // Any exception from handing the task to the executor, such as a rejection, is
            // dropped, so callers never see a failure.
            executor.execute(reportTask);
        } catch (Exception e) {
        }
    }

    private static void reportUsageAccess(Context context) {
        // The last-update-alert time serves as this report's day marker. The marker is written
        // before the event is sent, and a call on the same day per TimeUtils.isSameDay sends
        // nothing.
        long lastReport = AppPrefs.getLastUpdateAlertTime();
        long currentTime = System.currentTimeMillis();
        if (TimeUtils.isSameDay(lastReport, currentTime)) {
            return;
        }
        AppPrefs.setLastUpdateAlertTime(currentTime);

        String eventId = "usage_access_state";
        String eventLabel;
        // The label has three values: "no component" when the usage-access settings are
        // unavailable, otherwise "enabled" or "disabled".
        if (!UsageAccessUtils.isUsageAccessSettingsAvailable(context)) {
            eventLabel = "no component";
        } else {
            eventLabel = UsageAccessUtils.hasUsageAccess(context) ? "enabled" : "disabled";
        }
        reportEvent(context, "settings_details", eventId, eventLabel);
    }

    private static void reportNotiAccess(Context context) {
        // The last-notify-prompt time serves as this report's day marker, with the same same-day
        // skip as reportUsageAccess.
        long lastReport = AppPrefs.getLastNotifyPromptTime();
        long currentTime = System.currentTimeMillis();
        if (TimeUtils.isSameDay(lastReport, currentTime)) {
            return;
        }
        AppPrefs.setLastNotifyPromptTime(currentTime);
        // Here the state is carried by the event id itself, and the label is left empty.
        String eventId = DuNotificationListenerService.NotificationAccess.isListenerEnabled(context) ?
                "noti_access_true" : "noti_access_false";
        reportEvent(context, "settings_details", eventId, "");
    }

    private static void reportWatermark(Context context) {
        String eventId = "watermark_state";
        boolean watermarkState = AppPrefs.isWatermarkEnabled();
        reportEvent(context, "settings_details", eventId, String.valueOf(watermarkState));
    }

    private static void reportExitWin(Context context) {
        String eventId = "exit_win";
        boolean displayExitWin = AppPrefs.isOnlyCloseFloatWindow();
        reportEvent(context, "settings_details", eventId, String.valueOf(displayExitWin));
    }

    private static void reportSignature(Context context) {
        String signature = SignatureUtils.getSignature(context);
        // A null signature sends nothing.
        if (signature != null) {
            ReportManager reportManager = ReportManager.getInstance(context);
            reportManager.reportSign(signature);
        }
    }

    private static void reportInstallAge(Context context) {

        long lastReportTime = AppPrefs.getLastAliveDaysReportTime();
        long currentTime = System.currentTimeMillis();

        long firstInstallTime = PackageUtils.getFirstInstallTime(context);
        // Before the first report the marker is 0, so the comparison uses the install time
        // instead. As a result nothing is sent on the install day itself.
        if (TimeUtils.isSameDay(currentTime, lastReportTime == 0 ? firstInstallTime : lastReportTime)) {
            return;
        }

        Calendar installDate = Calendar.getInstance();
        installDate.setTimeInMillis(firstInstallTime);
        int month = installDate.get(Calendar.MONTH);
        int year = installDate.get(Calendar.YEAR);
        int day = installDate.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so an install in January logs as month 0.
        Logger.info("HalfDayReport", "install day:" + year + "-" + month + "-" + day);
        // Moves the install time back to 00:00:00 of its day in the default time zone, so days are
        // counted from the start of that day.
        installDate.set(year, month, day, 0, 0, 0);
        long oldMillis = installDate.getTimeInMillis();
        Date now = new Date();
        installDate.setTime(now);
        long nowMillis = installDate.getTimeInMillis();
        // Integer division by 86400000 rounds down, so an install at midnight with "now" 2.5 days
        // later gives 2.
        int days = (int) ((nowMillis - oldMillis) / (1000 * 60 * 60 * 24));
        Logger.info("HalfDayReport", "apk alive days :" + days);
        // The current instant, not a midnight, is stored as the next day marker.
        AppPrefs.setLastAliveDaysReportTime(nowMillis);

        reportEvent(context, "category_base", "alive_days", String.valueOf(days));
    }

    private static void reportColorInvert(Context context) {
        reportEvent(context, "settings_details", "color_invert", String.valueOf(MediaRecordParams.isRecordBackgroundEnabled()));
    }

    private static void reportNotiScreenshot(Context context) {
        boolean notificationEnabled = AppPrefs.isScreenshotNotificationEnabled();
        // The label is the negation, so enabled screenshot notifications report "false".
        reportEvent(context, "settings_details", "noti_screenshot", String.valueOf(!notificationEnabled));
    }

    private static void reportLiveInfo(Context context) {
        // Both platforms share one event id, and the label is prefixed with the platform, as in
        // "YouTube_true".
        reportEvent(context, "live_details", "live_info_state", "YouTube_" + LiveSettings.getInstance().isLiveActive());
        reportEvent(context, "live_details", "live_info_state", "Facebook_" + FacebookPrefs.getInstance().isLiveActive());
    }

    private static void reportLiveAudio(Context context) {
        reportEvent(context, "live_details", "live_audio_state", "YouTube_" + LiveSettings.getInstance().isLiveNotifyAllowed());
        reportEvent(context, "live_details", "live_audio_state", "Facebook_" + FacebookPrefs.getInstance().isLiveNotifyAllowed());
    }

    private static void reportRecordCount(Context context) {
        // Counts the recording temp files; a count of zero sends nothing.
        int recordCount = FileManager.listRecordingTempFiles().size();
        if (recordCount > 0) {
            reportEvent(context, "record_details", "rec_number", String.valueOf(recordCount));
        }
    }

    private static void reportEvent(Context context, String categoryId, String actionId, String label) {
        // All key/value events funnel through here to ReportUtils.reportKeyValue as category,
        // action and label.
        ReportUtils.reportKeyValue(categoryId, actionId, label);
    }

    private static void reportRecordMode(Context context) {
        String mode = "";
        int level = MediaRecordParams.getEncoderLevel();
        // Level 0 maps to "stardard" and level 2 to "basic"; any other level sends an empty label.
        if (level == 0) {
            mode = "stardard";
        } else if (2 == level) {
            mode = "basic";
        }
        reportEvent(context, "settings_details", "record_mode", mode);
    }

    private static void reportInstaller(Context context) {
        String installer = com.daldato.library.notify.utils.ApkParser.getInstaller(context, context.getPackageName());
        ReportManager reportManager = ReportManager.getInstance(context);
        // A null installer is sent as an empty string.
        reportManager.reportTextEvent("installer", installer == null ? "" : installer);
    }
}
