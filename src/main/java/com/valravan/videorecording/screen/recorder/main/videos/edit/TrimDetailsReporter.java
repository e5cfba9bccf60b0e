/*
 * Reports trim and edit screen actions as key and value pairs under the fixed category
 * "trim_details", with one static method per action. Most methods forward a constant key together
 * with either null or the caller's string. A few use the flagged or duration variants of
 * ReportUtils, and reportSaveVideo also notifies EventReporter. No state is kept, so calls need no
 * order.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit;

import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

public class TrimDetailsReporter {
    public static void reportVolumePreview() {
        ReportUtils.reportKeyValue("trim_details", "volume_preview", null);
    }

    public static void reportVolumeSave() {
        ReportUtils.reportKeyValue("trim_details", "volume_save", null);
    }

    /**
     * Slider moves use the key "slider", taps on it go through reportSliderClick, and the GIF
     * slider has its own pair of keys.
     */
    public static void reportSlider() {
        ReportUtils.reportKeyValue("trim_details", "slider", null);
    }

    public static void reportTrimCancel() {
        ReportUtils.reportKeyValue("trim_details", "trim_cancel", null);
    }

    /**
     * The quality string is forwarded unchanged as the value; every method that takes a string and
     * uses a constant key does the same.
     */
    public static void reportPreviewVideo(String quality) {
        ReportUtils.reportKeyValue("trim_details", "preview_video", quality);
    }

    /**
     * Here the caller's string becomes the key itself, so any name can be sent under
     * "trim_details"; reportTrimEvent works the same way.
     */
    public static void reportTrimAction(String action) {
        ReportUtils.reportKeyValue("trim_details", action, null);
    }

    /**
     * Besides the trim_details entry, this also records a video save click through EventReporter,
     * so one save is counted in both places.
     */
    public static void reportSaveVideo(String quality) {
        ReportUtils.reportKeyValue("trim_details", "save_video", quality);
        EventReporter.clickVideoSave();
    }

    public static void reportSaveVideoCancel() {
        ReportUtils.reportKeyValue("trim_details", "save_video_cancel", null);
    }

    /**
     * Success and failure go through reportKeyValueFlagged with true, whereas the cancel case uses
     * plain reportKeyValue.
     */
    public static void reportSaveVideoSuccess() {
        ReportUtils.reportKeyValueFlagged("trim_details", "save_video_suc", null, true);
    }

    public static void reportSaveVideoFail() {
        ReportUtils.reportKeyValueFlagged("trim_details", "save_video_fail", null, true);
    }

    /**
     * VideoCutHelper passes the milliseconds elapsed since onStart, with "success", "cancel" or
     * "fail" as the result.
     */
    public static void reportTrimSaveTime(long time, String result) {
        ReportUtils.reportDuration("trim_details", "trim_save_time", result, time);
    }

    public static void reportAddMusic() {
        ReportUtils.reportKeyValue("trim_details", "add_music", null);
    }

    public static void reportMusicMove() {
        ReportUtils.reportKeyValue("trim_details", "music_move", null);
    }

    public static void reportVolumeMove(String status) {
        ReportUtils.reportKeyValue("trim_details", "volume_move", status);
    }

    /**
     * Maps the boolean to "on" or "off", so this value is never null.
     */
    public static void reportLoopMusic(boolean loop) {
        ReportUtils.reportKeyValue("trim_details", "loop_music", loop ? "on" : "off");
    }

    public static void reportMusicPreview() {
        ReportUtils.reportKeyValue("trim_details", "music_preview", null);
    }

    public static void reportMusicDelete() {
        ReportUtils.reportKeyValue("trim_details", "music_delete", null);
    }

    public static void reportTrimEvent(String event) {
        ReportUtils.reportKeyValue("trim_details", event, null);
    }

    public static void reportImageRecommendClick(String name) {
        ReportUtils.reportKeyValue("trim_details", "image_recommend_click", name);
    }

    public static void reportImageLocalAdd(String status) {
        ReportUtils.reportKeyValue("trim_details", "image_local_add", status);
    }

    public static void reportImageAdjustOk() {
        ReportUtils.reportKeyValue("trim_details", "image_adjust_ok", null);
    }

    public static void reportBgImageDelete() {
        ReportUtils.reportKeyValue("trim_details", "bg_image_delete", null);
    }

    public static void reportAddSubtitle() {
        ReportUtils.reportKeyValue("trim_details", "add_subtitle", null);
    }

    public static void reportSubtitleOk() {
        ReportUtils.reportKeyValue("trim_details", "subtitle_ok", null);
    }

    public static void reportSubtitleTime() {
        ReportUtils.reportKeyValue("trim_details", "subtitle_time", null);
    }

    /**
     * This and reportSubtitleChange share the key "subtitle_change" and differ only in the value,
     * "edit" or "subtitle".
     */
    public static void reportSubtitleEdit() {
        ReportUtils.reportKeyValue("trim_details", "subtitle_change", "edit");
    }

    public static void reportSubtitleChange() {
        ReportUtils.reportKeyValue("trim_details", "subtitle_change", "subtitle");
    }

    public static void reportSubtitleSlider() {
        ReportUtils.reportKeyValue("trim_details", "subtitle_slider", null);
    }

    public static void reportSubtitleDelete() {
        ReportUtils.reportKeyValue("trim_details", "subtitle_delete", null);
    }

    public static void reportSubtitleAdjust() {
        ReportUtils.reportKeyValue("trim_details", "subtitle_adjust", null);
    }

    public static void reportSubtitleColor() {
        ReportUtils.reportKeyValue("trim_details", "subtitle_color", null);
    }

    public static void reportSubtitleMove() {
        ReportUtils.reportKeyValue("trim_details", "subtitle_move", null);
    }

    /**
     * The count arrives as a string and is sent as the value, not as a number.
     */
    public static void reportSubtitleNumber(String number) {
        ReportUtils.reportKeyValue("trim_details", "subtitle_number", number);
    }

    /**
     * Only the span max minus min is sent as the duration. For example, min 2000 and max 5500
     * report 3500, and if max is below min the result is negative.
     */
    public static void reportSubtitleLength(long min, long max) {
        ReportUtils.reportDuration("trim_details", "subtitle_length", null, max - min);
    }

    public static void reportVideoSlide(String type) {
        ReportUtils.reportKeyValue("trim_details", "video_slide", type);
    }

    public static void reportRotateClick() {
        ReportUtils.reportKeyValue("trim_details", "rotate_click", null);
    }

    public static void reportWatermarkDelete() {
        ReportUtils.reportKeyValue("trim_details", "watermark_delete", null);
    }

    public static void reportMusicVideoSlider() {
        ReportUtils.reportKeyValue("trim_details", "music_video_slider", null);
    }

    public static void reportMusicVideoNumber(String number) {
        ReportUtils.reportKeyValue("trim_details", "music_video_number", number);
    }

    public static void reportCropAdjust() {
        ReportUtils.reportKeyValue("trim_details", "crop_adjust", null);
    }

    public static void reportCropMove() {
        ReportUtils.reportKeyValue("trim_details", "crop_move", null);
    }

    public static void reportSliderClick() {
        ReportUtils.reportKeyValue("trim_details", "slider_click", null);
    }

    public static void reportGifSlider() {
        ReportUtils.reportKeyValue("trim_details", "gif_slider", null);
    }

    public static void reportGifSliderClick() {
        ReportUtils.reportKeyValue("trim_details", "gif_slider_click", null);
    }

    public static void reportSaveGifCancel() {
        ReportUtils.reportKeyValue("trim_details", "save_gif_cancel", null);
    }

    /**
     * GIF success uses plain reportKeyValue, unlike reportSaveVideoSuccess, which uses the flagged
     * call.
     */
    public static void reportSaveGifSuccess() {
        ReportUtils.reportKeyValue("trim_details", "save_gif_suc", null);
    }

    public static void reportFullPlayer() {
        ReportUtils.reportKeyValue("trim_details", "full_player", null);
    }

    /**
     * The video type is the value, so one key serves every type confirmed.
     */
    public static void reportConfirmVideo(String videoType) {
        ReportUtils.reportKeyValue("trim_details", "confirm_video", videoType);
    }

    public static void reportEditPage() {
        ReportUtils.reportKeyValue("trim_details", "edit_page", null);
    }

    /**
     * The intro and outro edit, delete, add and adjust methods send the type as the value under a
     * shared key. Choosing instead uses separate intro and outro keys carrying the chosen name.
     */
    public static void reportIntroOutroEdit(String type) {
        ReportUtils.reportKeyValue("trim_details", "introoutro_edit", type);
    }

    public static void reportIntroOutroDelete(String type) {
        ReportUtils.reportKeyValue("trim_details", "introoutro_delete", type);
    }

    /**
     * Intro and outro tab displays use separate keys and carry no value.
     */
    public static void reportIntroTabShow() {
        ReportUtils.reportKeyValue("trim_details", "intro_tab_show", null);
    }

    public static void reportOutroTabShow() {
        ReportUtils.reportKeyValue("trim_details", "outro_tab_show", null);
    }

    public static void reportIntroOutroLocalAdd(String type) {
        ReportUtils.reportKeyValue("trim_details", "introoutro_local_add", type);
    }

    public static void reportIntroOutroAdjustOk(String type) {
        ReportUtils.reportKeyValue("trim_details", "introoutro_adjust_ok", type);
    }

    public static void reportIntroOutroImageDelete(String type) {
        ReportUtils.reportKeyValue("trim_details", "introoutro_image_delete", type);
    }

    public static void reportIntroChoose(String name) {
        ReportUtils.reportKeyValue("trim_details", "intro_choose", name);
    }

    public static void reportOutroChoose(String name) {
        ReportUtils.reportKeyValue("trim_details", "outro_choose", name);
    }

    public static void reportIntroOutroPreview() {
        ReportUtils.reportKeyValue("trim_details", "introoutro_preview", null);
    }


    public static void reportSpeedVideoSlider() {
        ReportUtils.reportKeyValue("trim_details", "speed_video_slider", null);
    }

    public static void reportSpeedClick() {
        ReportUtils.reportKeyValue("trim_details", "speed_click", null);
    }

    public static void reportSpeedSlide() {
        ReportUtils.reportKeyValue("trim_details", "speed_slide", null);
    }

    public static void reportSpeedTime() {
        ReportUtils.reportKeyValue("trim_details", "speed_time", null);
    }

    public static void reportSpeedOk() {
        ReportUtils.reportKeyValue("trim_details", "speed_ok", null);
    }

    /**
     * The speed number arrives as a string and is forwarded unchanged.
     */
    public static void reportSpeedNumber(String number) {
        ReportUtils.reportKeyValue("trim_details", "speed_number", number);
    }

    public static void reportSpeedDelete() {
        ReportUtils.reportKeyValue("trim_details", "speed_delete", null);
    }

    /**
     * Uses the same calculation as reportSubtitleLength: min 1000 and max 4000 report 3000 under
     * "speed_length".
     */
    public static void reportSpeedLength(long min, long max) {
        ReportUtils.reportDuration("trim_details", "speed_length", null, max - min);
    }
}
