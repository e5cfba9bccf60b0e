/*
 * Sends multicast-live analytics events through ReportUtils.reportEventWithBundle, one static
 * method per event, and keeps no state. Click events fill "page" and "btn" plus optional details
 * and use the type "click". Most other events fill an "event" key and use "other", "fail" or
 * "success". Booleans are sent as int 1 or 0. reportSettings is the one method that goes through
 * LiveEventReporter instead of building a Bundle.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

public class MulticastEventReporter {

    /**
     * Records which platforms were enabled when multicast was picked. Choosing YouTube and Twitch
     * only gives youtube=1, facebook=0, twitch=1.
     */
    public static void reportLiveSelectDialog(boolean youtubeEnabled, boolean fbEnabled, boolean twitchEnabled) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_select_dialog");
        bundle.putString("btn", "multicast");
        bundle.putInt("youtube", youtubeEnabled ? 1 : 0);
        bundle.putInt("facebook", fbEnabled ? 1 : 0);
        bundle.putInt("twitch", twitchEnabled ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Reports the settings button on the main page. reportSettings is a different event, sent
     * through LiveEventReporter.
     */
    public static void reportSettingsClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_main");
        bundle.putString("btn", "setting");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * platform is passed unchanged, and state becomes 1 for true and 0 for false.
     */
    public static void reportSelectPlatform(String platform, boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_main");
        bundle.putString("btn", "select_platform");
        bundle.putString("platform", platform);
        bundle.putInt("state", state ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Uses the same page as the other main-page clicks and tells them apart only by "btn".
     */
    public static void reportLinkChannel(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_main");
        bundle.putString("btn", "link_channel");
        bundle.putString("platform", platform);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Carries the same three platform ints as reportLiveSelectDialog, but under the main page with
     * btn "start".
     */
    public static void reportStartClick(boolean youtubeEnabled, boolean fbEnabled, boolean twitchEnabled) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_main");
        bundle.putString("btn", "start");
        bundle.putInt("youtube", youtubeEnabled ? 1 : 0);
        bundle.putInt("facebook", fbEnabled ? 1 : 0);
        bundle.putInt("twitch", twitchEnabled ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The platform string tells which platform's info was edited.
     */
    public static void reportInfoEdit(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_main");
        bundle.putString("btn", "info_edit");
        bundle.putString("platform", platform);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * time is stored as given under "duration", so its unit is whatever the caller measures.
     */
    public static void reportCheckingTime(int time) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_checking_time");
        bundle.putInt("duration", time);
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    /**
     * res goes under "cause" unchanged, and the event type is "fail".
     */
    public static void reportFetchPlatformInfoFail(String platform, String res) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_fetch_platform_info_fail");
        bundle.putString("platform", platform);
        bundle.putString("cause", res);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    /**
     * Has the same keys as reportLiveFailByRtmp; only the event name tells recorder failures
     * apart.
     */
    public static void reportLiveFailByRecorder(String res) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_fail_by_recorder");
        bundle.putString("cause", res);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    /**
     * Uses the same "cause" key as the other failure reports.
     */
    public static void reportLiveFailByRtmp(String res) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_fail_by_rtmp");
        bundle.putString("cause", res);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    /**
     * Builds no Bundle and delegates entirely to LiveEventReporter.reportShareLive with
     * "multicast" and "settings".
     */
    public static void reportSettings() {
        LiveEventReporter.reportShareLive("multicast", "settings");
    }

    /**
     * resolution is passed through as a string under "value".
     */
    public static void reportLiveResolution(String resolution) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_resolution");
        bundle.putString("value", resolution);
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    /**
     * Logout is reported with the type "success", not "click".
     */
    public static void reportLogoutAccount(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_logout_account");
        bundle.putString("platform", platform);
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    /**
     * The YouTube, Facebook and Twitch detail pages each report under their own page name and
     * reuse btn names such as "title" and "publicness".
     */
    public static void reportYoutubeTitleClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_youtube");
        bundle.putString("btn", "title");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportYoutubeDescClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_youtube");
        bundle.putString("btn", "desc");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Uses the same btn name as reportFacebookPublicnessClick, with only the page telling them
     * apart.
     */
    public static void reportYoutubePublicnessClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_youtube");
        bundle.putString("btn", "publicness");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportFacebookTitleClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_facebook");
        bundle.putString("btn", "title");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportFacebookPublicnessClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_facebook");
        bundle.putString("btn", "publicness");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Twitch title click, distinct from the YouTube and Facebook title clicks by page.
     */
    public static void reportTwitchTitleClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_twitch");
        bundle.putString("btn", "title");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Tracks opening the game picker; a completed pick is reported by
     * reportTwitchSelectGameSuccess.
     */
    public static void reportTwitchSelectGameClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_twitch");
        bundle.putString("btn", "select_game");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Sends no platform or value, only the event name.
     */
    public static void reportTwitchSelectGameSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_twitch_select_game_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    /**
     * Sent once the live has started, with one 1 or 0 flag per platform, matching the keys of
     * reportStartClick.
     */
    public static void reportStartLiveSuccess(boolean yt, boolean fb, boolean tw) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_start_live_success");
        bundle.putInt("youtube", yt ? 1 : 0);
        bundle.putInt("facebook", fb ? 1 : 0);
        bundle.putInt("twitch", tw ? 1 : 0);
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    /**
     * Reports the status info button on the live float window, with state sent as 1 or 0.
     */
    public static void reportFloatStatusInfoClick(boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_float_window");
        bundle.putString("btn", "status_info");
        bundle.putInt("state", state ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Type "other" with the platform string, so disconnects can be counted per platform.
     */
    public static void reportPlatformDisconnect(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_platform_disconnect");
        bundle.putString("platform", platform);
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    /**
     * duration is stored as given under "value"; its unit is the caller's.
     */
    public static void reportLiveDuration(int duration) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_duration");
        bundle.putInt("value", duration);
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    /**
     * page comes from the caller, so the same stop button can be attributed to different screens.
     */
    public static void reportStopLiveClick(String page) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("btn", "stop_live");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Logs what went wrong when stopping, under the "cause" key.
     */
    public static void reportStopLiveFail(String res) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_stop_live_sth_fail");
        bundle.putString("cause", res);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    /**
     * Shares its page with reportFloatStatusInfoClick and differs only by btn "comment".
     */
    public static void reportFloatCommentClick(boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_float_window");
        bundle.putString("btn", "comment");
        bundle.putInt("state", state ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Sends the platform and the new filter state for the comment window.
     */
    public static void reportCommentFilterClick(String platform, boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_comment_window");
        bundle.putString("btn", "filter");
        bundle.putString("platform", platform);
        bundle.putInt("state", state ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * expand becomes state 1 for expanded and 0 for collapsed.
     */
    public static void reportCommentExpandClick(boolean expand) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_comment_window");
        bundle.putString("btn", "expand");
        bundle.putInt("state", expand ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The only event sent with type "show". It fills "page" but no "btn".
     */
    public static void reportYoutubeConfusionDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_fix_confusion_time_dialog");
        ReportUtils.reportEventWithBundle("show", bundle);
    }
}
