/*
 * Sends analytics events for the local video list and its repair and banner flows, every event
 * filed under the "local_details" key through ReportUtils.reportKeyValue with an action name and
 * an optional value. The cloud card loaders record each card's source with putCardSource while
 * building the list, and logStoredCardSource later reports that source once and forgets it, so
 * those two calls must come in that order for anything to be sent. logRepairFail both reports a
 * key-value event and sends an error report.
 */
package com.valravan.videorecording.screen.recorder.main.videos.adapter;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CardItem;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.RepairException;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

import java.util.HashMap;
import java.util.Map;

public class LocalVideoTracker {
    /**
     * Static and shared by every caller. CardItem has no equals or hashCode of its own, so entries
     * are keyed by the exact card instance, and a different object with the same contents finds
     * nothing.
     */
    private static Map<CardItem, String> sourceMap = new HashMap<>();

    public static void logLocalDetail(String action) {
        ReportUtils.reportKeyValue("local_details", action, null);
    }

    public static void logVideoClick() {
        ReportUtils.reportKeyValue("local_details", "video_click", "local");
    }

    public static void logShareClick() {
        ReportUtils.reportKeyValue("local_details", "share_click", "local");
    }

    public static void logShare(String target) {
        ReportUtils.reportKeyValue("local_details", "share", target);
    }

    public static void logLocalDelete() {
        ReportUtils.reportKeyValue("local_details", "local_delete", "local");
    }

    public static void logLocalDeleteSuccess() {
        ReportUtils.reportKeyValue("local_details", "local_delete_success", "local");
    }

    public static void logLocalDeleteFail() {
        ReportUtils.reportKeyValue("local_details", "local_delete_fail", "local");
    }

    public static void logRename() {
        ReportUtils.reportKeyValue("local_details", "rename", null);
    }

    public static void logRenameConfirm() {
        ReportUtils.reportKeyValue("local_details", "rename_confirm", null);
    }

    public static void logVidBannerClick(String position) {
        ReportUtils.reportKeyValue("local_details", "vid_banner_click", position);
    }

    public static void logVidBannerShareClick() {
        ReportUtils.reportKeyValue("local_details", "vid_banner_shareclick", "homepage");
    }

    public static void logVidBannerShare(String target) {
        ReportUtils.reportKeyValue("local_details", "vid_banner_share", target);
    }

    /**
     * Besides the key-value event, this also counts the click through
     * EventReporter.clickHomeBanner.
     */
    public static void logPicBannerClick(String action) {
        ReportUtils.reportKeyValue("local_details", "pic_banner_click", action);

        EventReporter.clickHomeBanner();
    }

    public static void logVideoPress() {
        ReportUtils.reportKeyValue("local_details", "video_press", null);
    }

    public static void logLocalDeleteMulti() {
        ReportUtils.reportKeyValue("local_details", "local_delete_multi", null);
    }

    public static void logVideoCheckboxNumber(String checked) {
        ReportUtils.reportKeyValue("local_details", "video_checkbox_number", checked);
    }

    /**
     * Called by the cloud card loaders as cards are built; a later put for the same card instance
     * replaces the earlier source.
     */
    public static void putCardSource(CardItem cardItem, String source) {
        sourceMap.put(cardItem, source);
    }

    /**
     * Reports the stored source under the given action name and then removes it, so each stored
     * source is reported at most once. A card with no entry sends nothing, and a card whose stored
     * source is empty, such as an image card with only a send action, sends nothing and keeps its
     * entry.
     */
    public static void logStoredCardSource(CardItem cardItem, String key) {
        String source = sourceMap.get(cardItem);
        if (!TextUtils.isEmpty(source)) {
            ReportUtils.reportKeyValue("local_details", key, source);

            sourceMap.remove(cardItem);
        }
    }

    public static void logRepairClick() {
        ReportUtils.reportKeyValue("local_details", "repair_click", null);
    }

    public static void logRepairHorizontal() {
        ReportUtils.reportKeyValue("local_details", "repair_horizontal", null);
    }

    public static void logRepairVertical() {
        ReportUtils.reportKeyValue("local_details", "repair_vertical", null);
    }

    public static void logRepairDelete() {
        ReportUtils.reportKeyValue("local_details", "repair_delete", null);
    }

    public static void logRepairCancel() {
        ReportUtils.reportKeyValue("local_details", "repair_cancel", null);
    }

    public static void logRepairAgain() {
        ReportUtils.reportKeyValue("local_details", "repair_again", null);
    }

    public static void logRepairFinish() {
        ReportUtils.reportKeyValue("local_details", "repair_finish", null);
    }

    /**
     * The value joins the source, the exception's message (or its class name when the message is
     * null) and, if there is a cause, the cause's message or class name, all with underscores; for
     * example source "list", message "bad header" and no cause give "list_bad header". Other
     * exception types are wrapped in a RepairException, so the error report always carries that
     * type.
     */
    public static void logRepairFail(String source, Exception e) {
        Throwable cause = e.getCause();

        String value = source + "_" + (e.getMessage() == null ? e.getClass().getName() : e.getMessage())
                + (cause == null ? "" : ("_" + (cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage())));
        ReportUtils.reportKeyValue("local_details", "repair_fail", value);

        if (e instanceof RepairException) {
            ReportUtils.reportError(e);
        } else {
            ReportUtils.reportError(new RepairException("Repair error", e));
        }
    }

    public static void logMenuClick() {
        ReportUtils.reportKeyValue("local_details", "menu_click", null);
    }
}
