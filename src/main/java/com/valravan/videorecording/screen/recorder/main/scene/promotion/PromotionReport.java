/*
 * Sends promotion analytics events through ReportUtils.reportKeyValue. All of them use the
 * category key "video_details", each has its own action name, and each value joins fields with
 * underscores. Most values begin with promotionName_language; for example, name "summer" and
 * language "en" give "summer_en", and reportShare with target "com.example" gives
 * "summer_en_com.example". The app show and click events send only the video name.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;

public class PromotionReport {
    /**
     * All events share this category key, so events are told apart only by their action names.
     */
    private static final String KEY = "video_details";

    public static void reportActivityPageShow(String promotionName, String language) {
        String value = promotionName + "_" + language;
        ReportUtils.reportKeyValue(KEY, "activitypage_show", value);
    }

    public static void reportSubmitButtonClick(String promotionName, String language) {
        String value = promotionName + "_" + language;
        ReportUtils.reportKeyValue(KEY, "submit_button_click", value);
    }

    public static void reportSubmitVideo(String promotionName, String language) {
        String value = promotionName + "_" + language;
        ReportUtils.reportKeyValue(KEY, "submit_video", value);
    }

    public static void reportSubmitVideoSuccess(String promotionName, String language) {
        String value = promotionName + "_" + language;
        ReportUtils.reportKeyValue(KEY, "submit_video_suc", value);
    }

    public static void reportSubmitVideoFail(String promotionName, String language) {
        String value = promotionName + "_" + language;
        ReportUtils.reportKeyValue(KEY, "submit_video_fail", value);
    }

    /**
     * The video count is added as a third field, for example "summer_en_5".
     */
    public static void reportActivityVideoShow(String promotionName, String language, String vidCount) {
        String value = promotionName + "_" + language + "_" + vidCount;
        ReportUtils.reportKeyValue(KEY, "activity_video_show", value);
    }

    public static void reportActivityVideoClick(String promotionName, String language, String vidNane) {
        String value = promotionName + "_" + language + "_" + vidNane;
        ReportUtils.reportKeyValue(KEY, "activity_video_click", value);
    }

    /**
     * Sends the raw video name as the value, with no promotion or language prefix.
     */
    public static void reportActivityAppShow(String vidName) {
        ReportUtils.reportKeyValue(KEY, "activity_app_show", vidName);
    }

    public static void reportActivityAppClick(String vidName) {
        ReportUtils.reportKeyValue(KEY, "activity_app_click", vidName);
    }

    public static void reportActivityRule(String promotionName, String language) {
        String value = promotionName + "_" + language;
        ReportUtils.reportKeyValue(KEY, "activity_rule", value);
    }

    public static void reportBannerShareClick(String promotionName, String language) {
        // The literal "activitypage" is the third field, for example "summer_en_activitypage".
        String value = promotionName + "_" + language + "_" + "activitypage";
        ReportUtils.reportKeyValue(KEY, "vid_banner_shareclick", value);
    }

    public static void reportBannerShare(String promotionName, String language, String sharePkgName, String sharePosition) {
        // Joins five fields in this order: name, language, "activitypage", package, position.
        String value = promotionName + "_" + language + "_" + "activitypage" + "_" + sharePkgName + "_" + sharePosition;
        ReportUtils.reportKeyValue(KEY, "vid_banner_share", value);
    }

    public static void reportShareClick(String promotionName, String language) {
        String value = promotionName + "_" + language;
        ReportUtils.reportKeyValue(KEY, "activity_share_click", value);
    }

    public static void reportShare(String promotionName, String language, String shareTarget) {
        String value = promotionName + "_" + language + "_" + shareTarget;
        ReportUtils.reportKeyValue(KEY, "activity_share", value);
    }
}
