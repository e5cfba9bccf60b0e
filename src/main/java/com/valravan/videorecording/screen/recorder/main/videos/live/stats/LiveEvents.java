/*
 * Sends analytics events for the live feed, the live video page, comments, subscriptions and
 * donations. Most methods go through trackWatch or trackWatchEvent, which report an action and a
 * value under the "live_watch" category with a flag. trackWatch passes false, while load results,
 * subscribe results and several failures pass true. Durations, load timings, card counts and
 * banner events use ReportUtils duration or bundle reports instead. Some actions also notify
 * EventReporter or AsyncReporter.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.stats;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.report.AsyncReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

public class LiveEvents {

    /**
     * Feed页面的展示
     */
    public static void trackFeedShow() {
        // The feed show also goes to EventReporter, so it is counted by two reporters.
        trackWatch("live_feed_show", null);
        EventReporter.showLiveFeedPage();
    }

    /**
     * 直播的展示
     */
    public static void trackGameShow(String gameName) {
        trackWatch("live_game_show", gameName);
    }

    /**
     * 直播card点击
     */
    public static void trackVideoClick(String videoId) {
        trackWatch("live_video_click", videoId);
    }

    /**
     * 上拉加载
     */
    public static void trackFeedLoadMore() {
        trackWatch("live_feed_load_more", null);
    }

    /**
     * 点击刷新按钮
     */
    public static void trackFeedRefresh() {
        trackWatch("live_feed_refresh", null);
    }

    /**
     * 错误图点击重试
     */
    public static void trackFeedRetry() {
        trackWatch("live_feed_retry", null);
    }

    public static void trackVideoLoadFail(String message) {
        // The failure message is sent both as the flagged value and to EventReporter.
        trackWatchEvent("live_video_load_fail", message, true);
        EventReporter.reportLiveDetailVideoLoadFail(message);
    }

    public static void trackFeedLoadFail(String message) {
        trackWatchEvent("live_feed_load_fail", message, true);
    }

    public static void trackVideoLoadSuccess() {
        trackWatchEvent("live_video_load_suc", null, true);
        EventReporter.reportLiveDetailVideoLoadSuccess();
    }

    public static void trackFeedLoadSuccess() {
        trackWatchEvent("live_feed_load_suc", null, true);
    }

    public static void trackPageLoadFail(String message) {
        trackWatchEvent("live_page_load_fail", message, true);
    }

    public static void trackVideoRetry(String videoId) {
        trackWatch("live_video_retry", videoId);
    }

    public static void trackPageLoadSuccess() {
        trackWatchEvent("live_page_load_suc", null, true);
    }

    public static void trackPageRetry() {
        trackWatch("live_page_retry", null);
    }

    public static void trackVideoShareClick() {
        trackWatch("live_video_share_click", null);
        EventReporter.clickLiveDetailShare();
    }

    public static void trackVideoShare(String channel) {
        trackWatch("live_video_share", channel);
    }

    public static void trackSubscribe(String channel) {
        trackWatch("live_subscribe", channel);
    }

    public static void trackSubscribeSuccess() {
        trackWatchEvent("live_subscribe_suc", null, true);
    }

    public static void trackSubscribeSuccessNew(String videoId, String youtuber, String source, boolean isfirstClick) {
        // The value joins four parts with underscores, for example "abc_chan_detail_0". A null
        // videoId becomes a fixed placeholder of zeros, and the last part is 0 for a first click
        // and 1 otherwise. A null youtuber or source appears as the text "null".
        String eventValue = (null == videoId ? "00000000000" : videoId)
                + "_" + youtuber + "_" + source
                + "_" + (isfirstClick ? "0" : "1");
        trackWatchEvent("live_subscribe_suc_new", eventValue, true);
    }

    public static void trackSubscribeFail() {
        trackWatchEvent("live_subscribe_fail", null, true);
    }

    public static void trackUnsubscribe(String channel) {
        trackWatch("live_unsubscribe", channel);
    }

    public static void trackUnsubscribeSuccess() {
        trackWatchEvent("live_unsubscribe_suc", null, true);
    }

    public static void trackUnsubscribeFail() {
        trackWatchEvent("live_unsubscribe_fail", null, true);
    }

    public static void trackCommentEnter(String videoId) {
        trackWatch("live_comment_enter", videoId);
    }

    // 发布
    public static void trackCommentSend(String videoId) {
        trackWatch("live_comment_send", videoId);
    }

    // 发布成功
    public static void trackCommentSendSuccess(String videoId) {
        trackWatch("live_comment_send_suc", videoId);
    }

    // 发布失败
    public static void trackCommentSendFail(String reason) {
        // Uses the same action as trackCommentSendFailReason, but the value is the reason followed
        // by "_send fail", with no video id.
        trackWatchEvent("live_comment_send_fail", reason + "_send fail", true);
    }

    public static void trackCommentSendFailReason(String videoId, String reason) {
        // The value is videoId and reason joined by an underscore; a null part appears as "null".
        trackWatchEvent("live_comment_send_fail", videoId + "_" + reason, true);
    }

    // 点击回复
    public static void trackCommentReply() {
        trackWatch("live_comment_reply", null);
    }

    // 点击删除
    public static void trackCommentDelete() {
        trackWatch("live_comment_delete", null);
    }

    // 点击更多
    public static void trackCommentMore() {
        trackWatch("live_comment_more", null);
    }

    /**
     * 观看时长
     */
    public static void trackWatchDuration(String videoId, long duration) {
        // Reported under "live_watch" with the videoId as the value next to the duration.
        ReportUtils.reportDuration("live_watch", "live_play_duration", videoId, duration);
    }

    /**
     * 点击全屏按钮进入全屏
     */
    public static void trackFullscreen() {
        trackWatch("live_fullscreen", null);
    }

    // ======= 和捐赠相关的打点 =======
    public static void trackDonateWatchClick(String videoId) {
        trackWatch("donate_watch_click", videoId);
    }

    public static void trackDonatePageLoadSuccess() {
        trackWatchEvent("donate_page_load_suc", null, true);
    }

    public static void trackDonatePageLoadFail(String message) {
        trackWatchEvent("donate_page_load_fail", message, true);
    }

    public static void trackDonationPaySuccess() {
        // The value is the fixed literal "recorder", not a caller value.
        trackWatchEvent("donation_pay_suc", "recorder", true);
    }

    public static void trackWatch(String action, String value) {
        // Unflagged form, used by most click and show actions.
        trackWatchEvent(action, value, false);
    }

    public static void trackWatchEvent(String action, String value, boolean success) {
        // Every key-value event in this class reaches ReportUtils here, except
        // trackFeedWindowClick and trackCommentShow.
        ReportUtils.reportKeyValueFlagged("live_watch", action, value, success);
    }

    public static void trackFeedWindowClick() {
        // Uses the "live_details" category and an unflagged call, unlike the events routed through
        // trackWatchEvent.
        ReportUtils.reportKeyValue("live_details", "live_window_click", "feed");
        EventReporter.clickLive("live_feed_page");
    }

    public static void trackCommentShow(String videoId) {
        // Goes straight to reportKeyValue rather than trackWatch, so no flag is sent.
        ReportUtils.reportKeyValue("live_watch", "live_comment_show", videoId);
    }

    /**
     * 直播Feed页面时长
     */
    public static void trackFeedDuration(long duration, String paging) {
        // The paging argument is reported as the value next to the duration.
        ReportUtils.reportDuration("live_watch", "live_feed_duration", paging, duration);
    }

    /**
     * 单独提取图文直播精选的停留时间
     * @param duration 图文直播精选时长
     */
    public static void trackFeedPicDuration(long duration) {
        // Reported with a null value, so only the duration identifies it.
        ReportUtils.reportDuration("live_watch", "live_feed_pic_duration", null, duration);
    }

    /**
     * 用于埋点反馈直播首页加载时长，event名称：live_feed_load_duration
     *
     * @param timing 首页首次/重新加载时的时长
     */
    public static void trackFeedLoadDuration(long timing) {
        // The bundle holds only the timing under the key "timing".
        Bundle bundle = new Bundle();
        bundle.putLong("timing", timing);
        ReportUtils.reportEventWithBundle("live_feed_load_duration", bundle);
    }

    /**
     * 用于埋点反馈直播页视频加载时长，event名称：live_video_load_duration
     * @param timing 直播视频页加载时长
     */
    public static void trackVideoLoadDuration(long timing) {
        Bundle bundle = new Bundle();
        bundle.putLong("timing", timing);
        ReportUtils.reportEventWithBundle("live_video_load_duration", bundle);
    }

    /**
     * 用于埋点直播卡片页面详情，event名称：live_feed_load_card
     *
     * @param game   游戏种类，字段：gameName
     * @param gameId 游戏id，字段：gameId
     * @param vCnt   卡片数量，字段：broadcasterCount
     */
    public static void trackFeedLoadCard(String game, int gameId, int vCnt) {
        // Each argument goes into the bundle under its own key, so the event carries three fields.
        Bundle bundle = new Bundle();
        bundle.putString("gameName", game);
        bundle.putInt("gameId", gameId);
        bundle.putInt("broadcasterCount", vCnt);
        ReportUtils.reportEventWithBundle("live_feed_load_card", bundle);
    }

    /**
     * banner展示打点
     */
    public static void trackBannerShow(String msg) {
        // "show" is a shared event name; the page and item fields mark it as a feed banner.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_feed_page");
        bundle.putString("item", "banner");
        bundle.putString("message", msg);
        ReportUtils.reportEventWithBundle("show", bundle);
        // The same bundle is passed to both reporters, so both receive the same fields.
        AsyncReporter.getInstance().report("show",bundle);
    }

    /**
     * banner点击打点
     */
    public static void trackBannerClick(String msg) {
        // Built like trackBannerShow, but under the shared "click" event name.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_feed_page");
        bundle.putString("item", "banner");
        bundle.putString("message", msg);
        ReportUtils.reportEventWithBundle("click", bundle);
        // As with the show event, both reporters get the same bundle.
        AsyncReporter.getInstance().report("click",bundle);
    }
}
