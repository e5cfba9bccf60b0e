/*
 * Turns UI actions and operation outcomes into analytics reports. Every method builds a new
 * Bundle, fills in fixed keys and hands it, with a category name, to the shared AsyncReporter
 * instance. Most button actions carry "page" and "btn" keys, outcome reports carry an "event" key,
 * and every failure report adds a "cause" string. The categories used are click, show, success,
 * fail and other. Boolean flags are written as numbers, 1 for true and 0 for false. No state is
 * kept between calls, so the methods can be called in any order.
 */
package com.valravan.videorecording.screen.recorder.main.stats;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.report.AsyncReporter;

public class EventReporter {
    
    /**
     * 打开小窗
     */
    public static void clickOpenRecordWindow() {
        // The page value is fixed to record_window here, unlike the position-based methods below
        // where the caller names the page.
        Bundle bundle = new Bundle();
        bundle.putString("page", "record_window");
        bundle.putString("btn", "open");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 移动小窗
     */
    public static void clickMoveRecordWindow() {
        // Shares its page with clickOpenRecordWindow; only the btn value tells the two apart.
        Bundle bundle = new Bundle();
        bundle.putString("page", "record_window");
        bundle.putString("btn", "move");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 录制开始
     */
    public static void clickRecordStart(String position) {
        // The caller's position becomes the page value, so the same button is told apart by where
        // it was pressed. For example, position "home" gives page=home and btn=record_start.
        Bundle bundle = new Bundle();
        bundle.putString("page", position);
        bundle.putString("btn", "record_start");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 录制停止
     */
    public static void clickRecordStop(String position) {
        // Pairs with clickRecordStart: the same page scheme, with btn record_stop.
        Bundle bundle = new Bundle();
        bundle.putString("page", position);
        bundle.putString("btn", "record_stop");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 录制开始成功
     */
    public static void recordStartSuccess() {
        // Outcome reports use the event key instead of page/btn and are filed under success. A
        // start click and its successful start therefore arrive as two separate reports.
        Bundle bundle = new Bundle();
        bundle.putString("event", "record_start");
        AsyncReporter.getInstance().report("success", bundle);
    }
    
    /**
     * 录制停止成功
     */
    public static void recordStopSuccess() {
        // Same shape as recordStartSuccess, with event record_stop; no page is attached.
        Bundle bundle = new Bundle();
        bundle.putString("event", "record_stop");
        AsyncReporter.getInstance().report("success", bundle);
    }
    
    /**
     * 播放视频
     */
    public static void clickVideoPlay(String position) {
        // Position-based like clickRecordStart. A null position is stored as a null page value,
        // since Bundle.putString accepts null.
        Bundle bundle = new Bundle();
        bundle.putString("page", position);
        bundle.putString("btn", "video_play");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 进入主页
     */
    public static void clickEnterHome(String position) {
        Bundle bundle = new Bundle();
        bundle.putString("page", position);
        bundle.putString("btn", "enter_home");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 视频编辑
     */
    public static void clickVideoEdit(String position) {
        // Same page/btn pattern, with btn video_edit and the caller's position as the page.
        Bundle bundle = new Bundle();
        bundle.putString("page", position);
        bundle.putString("btn", "video_edit");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 进入工具入口
     */
    public static void clickRecordTools(String position) {
        Bundle bundle = new Bundle();
        bundle.putString("page", position);
        bundle.putString("btn", "record_tools");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 视频编辑结果页保存
     */
    public static void clickVideoSave() {
        // The page is fixed to video_edit_result, so this reports only saves made from that result
        // screen.
        Bundle bundle = new Bundle();
        bundle.putString("page", "video_edit_result");
        bundle.putString("btn", "video_save");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 视频分享
     */
    public static void clickVideoShare(String position) {
        Bundle bundle = new Bundle();
        bundle.putString("page", position);
        bundle.putString("btn", "video_share");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 截图
     */
    public static void clickScreenshot(String position) {
        Bundle bundle = new Bundle();
        bundle.putString("page", position);
        bundle.putString("btn", "screenshot");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * 首页的图片横幅展示
     */
    public static void showHomeBanner() {
        // The banner's show and click reports carry identical page and btn values; only the
        // category, show or click, separates impressions from taps.
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_page_local_video");
        bundle.putString("btn", "image_banner");
        AsyncReporter.getInstance().report("show", bundle);
    }
    
    /**
     * 首页点击图片横幅
     */
    public static void clickHomeBanner() {
        // Same payload as showHomeBanner, filed under click.
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_page_local_video");
        bundle.putString("btn", "image_banner");
        AsyncReporter.getInstance().report("click", bundle);
    }
    
    /**
     * live按钮
     */
    public static void clickLive(String position) {
        Bundle bundle = new Bundle();
        bundle.putString("page", position);
        bundle.putString("btn", "live");
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * Live直播平台选择对话框的按钮
     */
    public static void clickLiveSelectButton(String btn) {
        // Here the page is fixed and the caller supplies the btn value, the reverse of the
        // position-based methods.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_select_dialog");
        bundle.putString("btn", btn);
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * Uses the event key like the outcome reports but files it under click, with the platform name
     * added.
     */
    public static void reportAccountLogin(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "account_login");
        bundle.putString("platform", platform);
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * Success counterpart of reportAccountLogin for the same platform value.
     */
    public static void reportAccountLoginSuccess(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "account_login_success");
        bundle.putString("platform", platform);
        AsyncReporter.getInstance().report("success", bundle);
    }

    /**
     * The failure report carries both the platform and the caller's cause text; either may be
     * null.
     */
    public static void reportAccountLoginFail(String platform, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "account_login_fail");
        bundle.putString("platform", platform);
        bundle.putString("cause", cause);
        AsyncReporter.getInstance().report("fail", bundle);
    }

    /**
     * 点击开启直播按钮
     */
    public static void clickStartLive(String platform) {
        // The platform string is stored under the page key, so page holds a platform name here
        // rather than a screen.
        Bundle bundle = new Bundle();
        bundle.putString("page", platform);
        bundle.putString("btn", "start_live");
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * 成功事件上报
     */
    public static void reportSuccessEvent(String event) {
        // Generic outcome report: the caller supplies the event name and nothing else is attached.
        Bundle bundle = new Bundle();
        bundle.putString("event", event);
        AsyncReporter.getInstance().report("success", bundle);
    }

    /**
     * 失败事件上报
     */
    public static void reportFailEvent(String event, String cause) {
        // Generic failure counterpart; it pairs the caller's event name with its cause.
        Bundle bundle = new Bundle();
        bundle.putString("event", event);
        bundle.putString("cause", cause);
        AsyncReporter.getInstance().report("fail", bundle);
    }
    //---------------------------------分割线多平台直播事件上报----------------------------------

    /**
     * 点击多平台开启对话框中的Multi-cast按钮
     */
    public static void clickMulticast(boolean youtube, boolean facebook, boolean twitch) {
        // Each platform flag becomes an int. For example, choosing youtube and twitch with
        // facebook off gives youtube=1, facebook=0, twitch=1.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_select_dialog");
        bundle.putString("btn", "multicast");
        bundle.putInt("youtube", youtube ? 1 : 0);
        bundle.putInt("facebook", facebook ? 1 : 0);
        bundle.putInt("twitch", twitch ? 1 : 0);
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * 连接渠道按钮
     */
    public static void clickLinkChannel(String platform) {
        // Adds a platform key alongside page and btn, so one button name covers channel linking
        // for every platform.
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_main");
        bundle.putString("btn", "link_channel");
        bundle.putString("platform", platform);
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * 点击多平台直播页面的start按钮
     */
    public static void clickMulticastStart(boolean youtube, boolean facebook, boolean twitch) {
        // Same flag encoding as clickMulticast, but on page multicast_main with btn start.
        Bundle bundle = new Bundle();
        bundle.putString("page", "multicast_main");
        bundle.putString("btn", "start");
        bundle.putInt("youtube", youtube ? 1 : 0);
        bundle.putInt("facebook", facebook ? 1 : 0);
        bundle.putInt("twitch", twitch ? 1 : 0);
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * 多平台直播开启成功
     */
    public static void reportMulticastStartLiveSuccess(boolean youtube,
                                                       boolean facebook,
                                                       boolean twitch) {
        // Outcome form of the multicast flags: the event key plus the three 1/0 values, filed
        // under success.
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_start_live_success");
        bundle.putInt("youtube", youtube ? 1 : 0);
        bundle.putInt("facebook", facebook ? 1 : 0);
        bundle.putInt("twitch", twitch ? 1 : 0);
        AsyncReporter.getInstance().report("success", bundle);
    }

    /**
     * 多平台直播失败
     */
    public static void reportMulticastLiveFail(String server, String cause) {
        // Reports the server string and cause for a failed multicast stream.
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_fail");
        bundle.putString("server", server);
        bundle.putString("cause", cause);
        AsyncReporter.getInstance().report("fail", bundle);
    }

    /**
     * 获取平台信息失败
     */
    public static void reportMulticastFetchPlatformInfoFail(String platform, String cause) {
        // Names the platform whose info could not be fetched, together with the cause.
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_fetch_platform_info_fail");
        bundle.putString("platform", platform);
        bundle.putString("cause", cause);
        AsyncReporter.getInstance().report("fail", bundle);
    }

    /**
     * 多平台开启直播时需监测的时长
     */
    public static void reportMulticastCheckingTime(int duration) {
        // The duration is passed through unchanged as an int and filed under other; its unit is
        // whatever the caller measures in.
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_checking_time");
        bundle.putInt("duration", duration);
        AsyncReporter.getInstance().report("other", bundle);
    }

    /**
     * 多平台开启直播后的直播时长
     */
    public static void reportMulticastLiveDuration(int duration) {
        // Same shape as reportMulticastCheckingTime. It takes an int, while the live detail and
        // live feed duration methods take a long.
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_duration");
        bundle.putInt("duration", duration);
        AsyncReporter.getInstance().report("other", bundle);
    }

    /**
     * 停止直播事件
     */
    public static void clickStopLive() {
        // The page is fixed to live_float_window; no platform or duration is attached.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_float_window");
        bundle.putString("btn", "stop_live");
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * 停止直播发生异常
     */
    public static void reportMulticastStopLiveFail(String cause) {
        // Only the cause is attached; the event name is fixed.
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_stop_live_sth_fail");
        bundle.putString("cause", cause);
        AsyncReporter.getInstance().report("fail", bundle);
    }

    //---------------------------------分割线直播列表页事件上报----------------------------------

    /**
     * 显示直播列表页面
     */
    public static void showLiveFeedPage() {
        // A page-only show report with no btn key.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_feed_page");
        AsyncReporter.getInstance().report("show", bundle);
    }

    /**
     * 直播列表页面游戏Tab
     */
    public static void clickLiveFeedGameTab(String language, long gameId) {
        // The language string is stored as given, and gameId is stored with putLong under the key
        // gameid.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_feed_page");
        bundle.putString("btn", "gameTab");
        bundle.putString("language", language);
        bundle.putLong("gameid", gameId);
        AsyncReporter.getInstance().report("show", bundle);
    }

    /**
     * 显示直播列表页面中的直播item
     */
    public static void showLiveFeedItem(String videoId, String language, long gameId,
                                        boolean isLiving, String channelName) {
        // Item impressions carry item=liveitem plus the video, language, game and channel details;
        // isLiving becomes 1 or 0.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_feed_page");
        bundle.putString("item", "liveitem");
        bundle.putString("videoid", videoId);
        bundle.putString("language", language);
        bundle.putLong("gameid", gameId);
        bundle.putInt("isliving", isLiving ? 1 : 0);
        bundle.putString("channelname", channelName);
        AsyncReporter.getInstance().report("show", bundle);
    }

    /**
     * 点击直播列表页面中的直播item
     */
    public static void clickLiveFeedItem(String videoId, String language, long gameId,
                                         boolean isLiving, String channelName) {
        // Same payload as showLiveFeedItem; only the click category differs, so impressions and
        // taps for one item share the same videoid.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_feed_page");
        bundle.putString("item", "liveitem");
        bundle.putString("videoid", videoId);
        bundle.putString("language", language);
        bundle.putLong("gameid", gameId);
        bundle.putInt("isliving", isLiving ? 1 : 0);
        bundle.putString("channelname", channelName);
        AsyncReporter.getInstance().report("click", bundle);
    }

    //---------------------------------分割线直播详情页事件上报----------------------------------

    /**
     * 点击直播详情页面的share按钮
     */
    public static void clickLiveDetailShare() {
        // A fixed share button on page live_detail.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_detail");
        bundle.putString("btn", "share");
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * 直播详情页视频加载成功
     */
    public static void reportLiveDetailVideoLoadSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_detail_video_load_success");
        AsyncReporter.getInstance().report("success", bundle);
    }

    /**
     * 直播详情页视频加载失败
     */
    public static void reportLiveDetailVideoLoadFail(String cause) {
        // The failure carries the caller's cause text alongside the fixed event name.
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_detail_video_load_fail");
        bundle.putString("cause", cause);
        AsyncReporter.getInstance().report("fail", bundle);
    }

    /**
     * 点击直播详情页面公用的button
     */
    public static void clickLiveDetailButton(String btn, boolean isLiving) {
        // Shared by several live detail buttons: the caller names the btn, and the living flag is
        // added as 1 or 0.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_detail");
        bundle.putString("btn", btn);
        bundle.putInt("isliving", isLiving ? 1 : 0);
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * 发布评论成功
     */
    public static void reportLiveDetailPublishCommentSuccess(String btn, boolean isLiving) {
        // An outcome report that still carries a btn key, taken from the caller, next to the event
        // name.
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_detail_publish_comment_success");
        bundle.putString("btn", btn);
        bundle.putInt("isliving", isLiving ? 1 : 0);
        AsyncReporter.getInstance().report("success", bundle);
    }

    /**
     * 点击直播详情页面的状态按钮
     *
     * @param state true/false
     */
    public static void clickLiveDetailState(String btn, boolean state) {
        // The state flag becomes state=1 for true and state=0 for false.
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_detail");
        bundle.putString("btn", btn);
        bundle.putInt("state", state ? 1 : 0);
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * Carries only page and state; no btn key is set for this click.
     */
    public static void clickStreamerVideoListState(boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "streamer_video_list");
        bundle.putInt("state", state ? 1 : 0);
        AsyncReporter.getInstance().report("click", bundle);
    }

    /**
     * 直播详情页订阅或者取消订阅成功
     *
     * @param state         true/false
     */
    public static void reportLiveDetailSubscribeSuccess(String btn, String videoId, String channelId,
                                                        boolean isBroadcaster, boolean state) {
        // Subscribe and unsubscribe share one event name, and state tells them apart as 1 or 0.
        // isBroadcaster is encoded the same way.
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_detail_subscribe_success");
        bundle.putString("btn", btn);
        bundle.putString("videoid", videoId);
        bundle.putString("channelid", channelId);
        bundle.putInt("isBroadcaster", isBroadcaster ? 1 : 0);
        bundle.putInt("state", state ? 1 : 0);
        AsyncReporter.getInstance().report("success", bundle);
    }

    /**
     * Same fields as reportLiveDetailSubscribeSuccess without btn, under its own event name.
     */
    public static void reportStreamerVideoListSubscribeSuccess(String videoId, String channelId,
                                                        boolean isBroadcaster, boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "streamer_video_list_subscribe_success");
        bundle.putString("videoid", videoId);
        bundle.putString("channelid", channelId);
        bundle.putInt("isBroadcaster", isBroadcaster ? 1 : 0);
        bundle.putInt("state", state ? 1 : 0);
        AsyncReporter.getInstance().report("success", bundle);
    }

    /**
     * 直播详情页播放时长
     */
    public static void reportLiveDetailVideoPlayDuration(String videoId, boolean isLiving,
                                                         String channelName, long duration) {
        // Here isliving is written with putLong as 1L or 0L, while the other live reports use the
        // int form. Duration is a long passed through unchanged.
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_detail_video_play_duration");
        bundle.putString("videoid", videoId);
        bundle.putLong("isliving", isLiving ? 1L : 0L);
        bundle.putString("channelname", channelName);
        bundle.putLong("duration", duration);
        AsyncReporter.getInstance().report("other", bundle);
    }

    /**
     * live直播首页时长
     */
    public static void reportLiveFeedDuration(long duration) {
        // A single long duration under event live_feed_duration, filed under other.
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_feed_duration");
        bundle.putLong("duration", duration);
        AsyncReporter.getInstance().report("other", bundle);
    }

}
