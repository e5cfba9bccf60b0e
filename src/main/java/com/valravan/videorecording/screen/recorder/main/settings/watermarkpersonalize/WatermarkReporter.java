/*
 * Sends usage events for the watermark settings screen. Each method makes one
 * ReportUtils.reportKeyValue call under the category "settings_details", with its own
 * per_watermark_* event name. The caller's key is passed unchanged as the value. Nothing is stored
 * or checked here.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;

public class WatermarkReporter {

    public static void reportClick(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_click", key);
    }

    /**
     * reportRecordOn and reportRecordOff use separate event names, so on and off counts are kept
     * apart.
     */
    public static void reportRecordOn(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_record_on", key);
    }

    public static void reportRecordOff(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_record_off", key);
    }

    /**
     * Adding text and adding an image are reported under different names.
     */
    public static void reportAddText(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_add_text", key);
    }

    public static void reportAddImage(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_add_image", key);
    }

    public static void reportPreviewSwitch(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_preview_switch", key);// 预览区域切换
    }

    public static void reportFullscreen(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_fullscreen", key);// 预览区域全屏
    }

    /**
     * Reports a move of a watermark in the preview.
     */
    public static void reportMove(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_move", key);
    }

    public static void reportTextEnter(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_text_enter", key);// 输入界面
    }

    /**
     * Reported apart from reportTextEnter, so entering and confirming are counted separately.
     */
    public static void reportTextOk(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_text_ok", key);
    }

    public static void reportTextEdit(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_text_edit", key);// 编辑已创建的文本
    }

    /**
     * The color and size events each carry the caller's key.
     */
    public static void reportTextColor(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_text_color", key);
    }

    public static void reportTextSize(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_text_size", key);
    }

    public static void reportImageChoose(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_image_choose", key);// 添加图片，选择图片
    }

    public static void reportImageEdit(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_image_edit", key);// 编辑图片
    }

    public static void reportImageSize(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_image_size", key);
    }

    /**
     * Deleting is a two-step report: reportDelete for the request and reportDeleteOk for the
     * confirmation.
     */
    public static void reportDelete(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_delete", key);
    }

    public static void reportDeleteOk(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_delete_ok", key);
    }

    /**
     * The key here carries the number of watermarks as a string.
     */
    public static void reportNumberLive(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_number_live", key); // 直播水印个数
    }

    public static void reportNumberRecord(String key) {
        ReportUtils.reportKeyValue("settings_details", "per_watermark_number_record", key); // 录制水印个数
    }
}
