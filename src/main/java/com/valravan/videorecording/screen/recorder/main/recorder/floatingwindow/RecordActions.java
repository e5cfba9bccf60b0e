/*
 * Thin wrappers that each send one analytics event for the floating recording window. Most send a
 * key under record_details through ReportUtils, with a fixed source string, a package name, a
 * duration or a built summary as the value. Three of them also notify EventReporter, and the three
 * 4 GB and error-save events instead send a Bundle under the other category. The two static
 * methods need no instance; the rest are package-private.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;

public class RecordActions {
    private final Context context;

    public RecordActions(Context context) {
        this.context = context;
    }

    /**
     * Sends the click with a null value, then also calls ReportUtils.reportDau.
     */
    void reportMainClick() {
        ReportUtils.reportKeyValue("record_details", "fw_mainc", null);

        ReportUtils.reportDau();
    }

    void reportOpen() {
        ReportUtils.reportKeyValue("record_details", "open", "");
    }

    public static void reportRecordStart() {
        ReportUtils.reportKeyValue("record_details", "record_start", "window");
    }

    void reportFwPsc() {
        ReportUtils.reportKeyValue("record_details", "fw_psc", null);
    }

    void reportRecordPause() {
        ReportUtils.reportKeyValue("record_details", "record_pause", "window");
    }

    void reportFwRuc() {
        ReportUtils.reportKeyValue("record_details", "fw_ruc", null);
    }

    void reportRecordContinue() {
        ReportUtils.reportKeyValue("record_details", "record_continue", "window");
    }

    void reportRecordStop() {
        ReportUtils.reportKeyValue("record_details", "record_stop", "window");
    }

    /**
     * Static, unlike reportRecordApp, so RecordLauncher can call it from its background lookup
     * without an instance.
     */
    public static void reportRecordAppStart(String pkg) {
        ReportUtils.reportKeyValue("record_details", "record_app_start", pkg);
    }

    void reportRecordApp(String pkg) {
        ReportUtils.reportKeyValue("record_details", "record_app", pkg);
    }

    void reportAppsInRecording(String pkg) {
        ReportUtils.reportKeyValue("record_details",
                "record_apps_in_recording", pkg);
    }

    void reportLocalVideos() {
        ReportUtils.reportKeyValue("record_details", "local_videos", "window");

        EventReporter.clickEnterHome("record_window");
    }

    /**
     * Only exit goes through reportKeyValueFlagged, with true as the extra argument.
     */
    void reportExit() {
        ReportUtils.reportKeyValueFlagged("record_details", "exit", "window", true);
    }

    void reportRecordMove() {
        ReportUtils.reportKeyValue("record_details", "record_move", null);
    }

    void reportHide() {
        ReportUtils.reportKeyValue("record_details", "hide", null);
    }

    /**
     * The duration goes to reportDuration as a number rather than inside a string, with null in
     * the value slot.
     */
    void reportRecordTime(long duration) {
        ReportUtils.reportDuration("record_details",
                "record_time",
                null, duration);
    }

    /**
     * Settings are read from MediaRecordParams at call time, so the report reflects whatever is
     * configured when this runs; EventReporter.recordStartSuccess follows the report.
     */
    void reportRecordQuality() {
        android.support.v4.util.Pair<Integer, Integer> resolutionSetting = MediaRecordParams.getResolutionSetting();
        int frameRate = MediaRecordParams.getFrameRate();
        int bitrate = MediaRecordParams.getBitrate();
        int sampleRate = MediaRecordParams.getAudioSampleRate();
        int autoFrameRate = MediaRecordParams.getAutoFrameRate();
        int autoBitrate = MediaRecordParams.getAutoBitrate();
        // Values are joined in a fixed order, with sample rate last. For example, first=1280, second=720,
        // 30, 4000000, 0, 0, 44100 gives "1280X720_30_4000000_0_0_44100".
        String recordQuality = resolutionSetting.first + "X" + resolutionSetting.second + "_" +
                frameRate + "_" + bitrate + "_" + autoFrameRate + "_" + autoBitrate + "_" + sampleRate;
        ReportUtils.reportKeyValue("record_details", "record_quality",
                recordQuality);

        EventReporter.recordStartSuccess();
    }

    /**
     * The value reads like reason = 3 for state 3.
     */
    void reportRecordFileNull(int state) {
        ReportUtils.reportKeyValue("record_details", "record_file_null",
                "reason = " + state);
    }

    /**
     * Joins reason, duration and the size formatted by FormatUtils.formatMb with underscores and
     * adds MB, so reason 2 and duration 60000 give a value starting 2_60000_ and ending in MB;
     * EventReporter.recordStopSuccess follows.
     */
    void reportRecordFinish(int reason, long duration, long logicSize) {
        ReportUtils.reportKeyValue("record_details", "record_finish",
                new StringBuffer().append(reason).append("_").append(duration)
                        .append("_").append(FormatUtils.formatMb(logicSize)).append("MB").toString());

        EventReporter.recordStopSuccess();
    }

    /**
     * This and the next two events skip key-value reporting and send a Bundle whose event entry
     * names the case.
     */
    void reportSaveVideoExceed4g() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "save_video_success_bt_exceed_4g");
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    void reportStopByExceed4g() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "stop_record_by_exceed_4g");
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    void reportErrorVideoSaved() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "error_video_save_success");
        ReportUtils.reportEventWithBundle("other", bundle);
    }
}
