/*
 * Turns live-streaming screen, login, connection and payment events into analytics calls. The
 * class has no fields and every method is static, so calls can be made in any order and from any
 * caller without setup. Most methods pass an action name and a value under the category
 * "live_details" to ReportUtils, through reportKeyValue, its flagged variant, reportCounter or
 * reportDuration. Others build a fresh Bundle and send it with reportEventWithBundle, and some of
 * those then forward the same Bundle to the AsyncReporter singleton. Multi-part values are joined
 * with "_", and a few events are also forwarded to EventReporter.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.report.AsyncReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

/**
 * Helper class for report live events.
 */

public final class LiveEventReporter {

    // Counter Event
    public static void reportRecordWindowClick() {
        // The same tap is recorded twice: once as a live_details key-value with the value
        // "window", then through EventReporter.clickLive with "record_window". Both calls always
        // run, in that order.
        ReportUtils.reportKeyValue("live_details", "live_window_click", "window");
        EventReporter.clickLive("record_window");
    }

    // Counter Event
    public static void reportNotificationClick() {
        // Mirrors reportRecordWindowClick for the notification entry. The two sinks use different
        // strings for the same source: "noti" here and "notification" for EventReporter.
        ReportUtils.reportKeyValue("live_details", "live_window_click", "noti");
        EventReporter.clickLive("notification");
    }


    // Counter Event
    public static void reportLogin(String source) {
        // The source is passed through unchanged as the value, so a null source reaches
        // reportKeyValue as null.
        ReportUtils.reportKeyValue("live_details", "live_login", source);
    }

    // Flag Event, report platform.
    public static void reportLoginSuccess(String platform) {
        // Uses the flagged variant with true as its last argument and the platform as the value.
        // The same platform string then goes to EventReporter, so one login success lands in both
        // sinks.
        ReportUtils.reportKeyValueFlagged("live_details", "live_login_suc", platform, true);

        EventReporter.reportAccountLoginSuccess(platform);
    }

    // Flag Event, report platform and reason.
    public static void reportLoginFailure(String platform, String reason) {
        // Platform and reason are joined with an underscore, so ("twitch", "timeout") gives
        // "twitch_timeout". Java string concatenation turns a null reason into "twitch_null"
        // instead of throwing. EventReporter afterwards receives the two values unjoined.
        ReportUtils.reportKeyValueFlagged("live_details", "live_login_fail",
                platform + "_" + reason, true);

        EventReporter.reportAccountLoginFail(platform, reason);
    }

    public static void reportYoutubeRp() {
        // This event carries no value, so null is passed, as in the other methods that report a
        // bare action.
        ReportUtils.reportKeyValue("live_details", "ytb_rp", null);
    }

    public static void reportYoutubeRpFail() {
        ReportUtils.reportKeyValue("live_details", "ytb_rp_fail", null);
    }

    public static void reportYoutubeRpSuccess() {
        ReportUtils.reportKeyValue("live_details", "ytb_rp_suc", null);
    }

    // Counter Event
    public static void reportNoVerification() {
        // The no-verification prompt and its confirmation use separate action names, so each can
        // be counted on its own.
        ReportUtils.reportKeyValue("live_details", "live_no_veri", null);
    }

    // Counter Event
    public static void reportNoVerificationConfirm() {
        ReportUtils.reportKeyValue("live_details", "no_veri_confirm", null);
    }

    // Flag Event, success
    public static void reportVerificationSuccess() {
        // A general verification success is kept apart from the Facebook and Twitch verification
        // events below, which have their own action names.
        ReportUtils.reportKeyValueFlagged("live_details", "live_veri_suc", null, true);
    }

    public static void reportFacebookVerificationSuccess() {
        ReportUtils.reportKeyValueFlagged("live_details", "facebook_veri_suc", null, true);
    }

    public static void reportFacebookVerificationFailure() {
        ReportUtils.reportKeyValueFlagged("live_details", "facebook_veri_fail", null, true);
    }

    // Counter Event
    public static void reportLiveSettings(String entryType) {
        // The entry type is sent as the value, so the same action can be split by where settings
        // were opened.
        ReportUtils.reportKeyValue("live_details", "live_settings", entryType);
    }

    // Counter Event, report event(close、cancel)
    public static void reportTitleClose(String entryType, boolean hasChanged) {
        // hasChanged picks the suffix: true gives "cancel" and false gives "close". For example,
        // ("settings", true) becomes "settings_cancel" and ("settings", false) becomes
        // "settings_close".
        ReportUtils.reportKeyValue("live_details", "live_title_close",
            entryType +"_" + (hasChanged ? "cancel" : "close"));
    }

    // Counter Event, report title length.
    public static void reportTitleEdit(String length) {
        // The length arrives already as a String, so whatever text the caller formats is sent
        // unchanged.
        ReportUtils.reportKeyValue("live_details", "live_title", length);
    }

    // Counter Event, report description length.
    public static void reportDescriptionEdit(String length) {
        // Same shape as reportTitleEdit. Only the action name differs.
        ReportUtils.reportKeyValue("live_details", "live_description", length);
    }

    // Counter Event, report entry type
    public static void reportStartClick(String entryType) {
        // The value is only the entry type. The platform-specific start outcome is reported
        // separately by reportStartSuccess and reportStartResult.
        ReportUtils.reportKeyValue("live_details", "live_start_click", entryType);
    }

    // Flag Event
    public static void reportYoutubeConnectSuccess() {
        // Success and failure for a YouTube connection share the flagged call. Success passes null
        // as the value, while failure passes the error text.
        ReportUtils.reportKeyValueFlagged("live_details", "connect_youtube_suc",null, true);
    }

    // flag Event, report error codes
    public static void reportYoutubeConnectFailure(String error) {
        // The error string is sent as is, with no platform prefix, because the platform is already
        // part of the action name.
        ReportUtils.reportKeyValueFlagged("live_details", "connect_youtube_fail",
                error, true);
    }

    // Flag Event
    public static void reportFacebookConnectSuccess() {
        ReportUtils.reportKeyValueFlagged("live_details", "connect_facebook_suc",null, true);
    }

    // Flag Event, report error codes.
    public static void reportFacebookConnectFailure(String error) {
        // Same pattern as the YouTube failure: the action name carries the platform and the value
        // carries only the error.
        ReportUtils.reportKeyValueFlagged("live_details", "connect_facebook_fail",
                error, true);
    }

    // Flag Event, report platform name and resolutions.
    public static void reportResolution(String platform, int inWidth, int inHeight,
                                        int outWidth, int outHeight) {
        // Builds one value from five parts, the platform, then the input size, then the output
        // size. For example, ("youtube", 1920, 1080, 1280, 720) gives
        // "youtube_1920x1080_1280x720", with each int appended in decimal.
        ReportUtils.reportKeyValueFlagged("live_details", "live_resolution",
                platform + "_" + inWidth + "x" + inHeight + "_" + outWidth
                        + "x" + outHeight, true);
    }

    // Flag Event, report platform name and privacy.
    public static void reportPrivacy(String platform, String privacy) {
        // The platform and privacy are joined, so ("youtube", "public") yields "youtube_public".
        ReportUtils.reportKeyValueFlagged("live_details", "live_privacy",
                platform + "_" + privacy,true);
    }

    // Counter Event, report platform name and way of share.
    public static void reportShareLive(String platform, String way) {
        // The share way is appended after the platform with an underscore, so the value always
        // starts with the platform text.
        ReportUtils.reportKeyValue("live_details", "share_live",
                platform + "_" + way);
    }

    // Counter Event, report entry type
    public static void reportLogout(String entryType) {
        // Logout and its confirmation use separate action names with the same entry-type value, so
        // the two can be compared per entry.
        ReportUtils.reportKeyValue("live_details", "live_logout", entryType);
    }

    // Counter Event, report entry type
    public static void reportLogoutConfirm(String entryType) {
        ReportUtils.reportKeyValue("live_details", "live_logout_confirm", entryType);
    }

    // Counter Event.
    public static void reportYoutubeLogout() {
        // The YouTube-specific logout pair sends no value, unlike the generic pair above, which
        // carries the entry type.
        ReportUtils.reportKeyValue("live_details", "logout_youtube", null);
    }

    // Counter Event
    public static void reportYoutubeLogoutConfirm() {
        ReportUtils.reportKeyValue("live_details", "logout_youtube_confirm", null);
    }

    // Counter Event
    public static void reportRetry(String source) {
        // The retry source is sent unchanged as the value.
        ReportUtils.reportKeyValue("live_details", "live_retry", source);
    }

    // Counter Event
    public static void reportNoWifiPrompt(String source) {
        // The three nowifi methods report prompt, ok and cancel as separate actions, each carrying
        // the caller's source string.
        ReportUtils.reportKeyValue("live_details", "live_nowifi",
                source);
    }

    // Counter Event
    public static void reportNoWifiConfirm(String source) {
        ReportUtils.reportKeyValue("live_details", "live_nowifi_ok",
                source);
    }

    // Counter Event
    public static void reportNoWifiCancel(String source) {
        ReportUtils.reportKeyValue("live_details", "live_nowifi_cancel",
                source);
    }

    // Flag Event, report platform name, success
    public static void reportStartSuccess(String platform) {
        // Flagged with the platform as the value. The action name "live_start_true" is also reused
        // as the event value in reportStartResult.
        ReportUtils.reportKeyValueFlagged("live_details", "live_start_true",
                platform, true);
    }

    // Flag Event, report live state and error codes.
    public static void reportLiveState(String state, String error) {
        // State and error are joined, so ("stopped", "-1") becomes "stopped_-1". A null in either
        // part appears as the text "null".
        ReportUtils.reportKeyValueFlagged("live_details", "live_state",
                state + "_" + error, true);
    }

    public static void reportDuration(String source, long milliseconds) {
        // Hands the milliseconds to ReportUtils.reportDuration unchanged. reportLiveDuration, by
        // contrast, converts to minutes itself.
        ReportUtils.reportDuration("live_details", "live_duration", source, milliseconds);
    }

    // Counter Event, report live source and live state.
    public static void reportStop(String source, String state) {
        // The value is source_state, for example ("float", "living") gives "float_living".
        ReportUtils.reportKeyValue("live_details", "live_stop",
                source + "_" + state);
    }

    // Flag Event
    public static void reportFinish(String finishSource) {
        // Flagged, with only the finish source as the value.
        ReportUtils.reportKeyValueFlagged("live_details", "live_finish",
                finishSource, true);
    }

    // Counter Event, report live state and source.
    public static void reportCommentOpen(String source, String state) {
        // Opening and closing the comment view both use the source_state value, so matching open
        // and close records can be lined up by value.
        ReportUtils.reportKeyValue("live_details", "live_comment_open",
                source + "_" + state);
    }

    // report live state and source
    public static void reportCommentClose(String source, String state) {
        ReportUtils.reportKeyValue("live_details", "live_comment_close",
                source + "_" + state);
    }

    // Counter Event
    public static void reportCommentsShow(String source) {
        // Only the source is sent, with no state part.
        ReportUtils.reportKeyValue("live_details", "live_comments_show",
                source);
    }

    // Counter Event
    public static void reportCameraOpen(String source) {
        // The camera open and close pair carries just the source, unlike the comment pair above.
        ReportUtils.reportKeyValue("live_details", "live_camera_open",
                source);
    }

    // Counter Event
    public static void reportCameraClose(String source) {
        ReportUtils.reportKeyValue("live_details", "live_camera_close",
                source);
    }

    // Counter Event
    public static void reportTools(String source, String state) {
        // Joins source and state like reportStop, under the action live_tools.
        ReportUtils.reportKeyValue("live_details", "live_tools",
                source + "_" + state);
    }

    // Counter Event
    public static void reportInfoOpen(String source) {
        // The info open and close pair mirrors the camera pair: same value, different action.
        ReportUtils.reportKeyValue("live_details", "live_info_open",
                source);
    }

    // Counter Event
    public static void reportInfoClose(String source) {
        ReportUtils.reportKeyValue("live_details", "live_info_close",
                source);
    }

    // Counter Event
    public static void reportAudioOpen(String state) {
        // The audio pair sends the state as the value, not a source.
        ReportUtils.reportKeyValue("live_details", "live_audio_open",
                state);
    }

    // Counter Event
    public static void reportAudioClose(String state) {
        ReportUtils.reportKeyValue("live_details", "live_audio_close",
                state);
    }

    // Flag Event
    public static void reportLink(String source, String click) {
        // Flagged events for link, visitors and comments all use source_x values. count is a
        // String, so ("result", "12") gives "result_12" and the caller formats the number.
        ReportUtils.reportKeyValueFlagged("live_details", "live_link",
                source + "_" + click, true);
    }

    // Flag Event
    public static void reportVisitors(String source, String count) {
        ReportUtils.reportKeyValueFlagged("live_details", "live_visitors",
                source + "_" + count, true);
    }

    // Flag Event
    public static void reportComments(String source, String count) {
        ReportUtils.reportKeyValueFlagged("live_details", "live_comments",
                source + "_" + count, true);
    }

    public static void reportException(String where, String errorAction, Throwable e) {
        // Exceptions go through logError instead of the key-value path. The tag joins where and
        // errorAction, so ("publisher", "start") gives "publisher_start", and the Throwable is
        // passed along.
        ReportUtils.logError(where + "_" + errorAction, e);
    }

    public static void reportGuideShow() {
        // The guide events run show, next, skip and end, each as its own action.
        ReportUtils.reportKeyValue("live_details", "live_guide_show", null);
    }

    public static void reportGuideNext(String page) {
        // The page comes in already as text and is sent unchanged.
        ReportUtils.reportKeyValue("live_details", "live_guide_next", page);
    }

    public static void reportGuideSkip(int page) {
        // The page number is turned into text with String.valueOf, so 2 becomes "2".
        ReportUtils.reportKeyValue("live_details", "live_guide_skip", String.valueOf(page));
    }

    public static void reportGuideEnd() {
        ReportUtils.reportKeyValue("live_details", "live_guide_end", null);
    }

    public static void reportPrivacyChange() {
        ReportUtils.reportKeyValue("live_details", "live_privacy_change", null);
    }

    public static void reportAddGroup() {
        // The group actions below have no value, except reportGroupResultClick, which carries an
        // entry type.
        ReportUtils.reportKeyValue("live_details", "live_add_group", null);
    }

    public static void reportGroupNameEnter() {
        ReportUtils.reportKeyValue("live_details", "group_name_enter", null);
    }

    public static void reportGroupSearch() {
        ReportUtils.reportKeyValue("live_details", "group_search", null);
    }

    public static void reportGroupResultClick(String entryType) {
        ReportUtils.reportKeyValue("live_details", "group_result_click", entryType);
    }

    public static void reportGroupSearchNoResult() {
        ReportUtils.reportKeyValue("live_details", "group_search_noresult", null);
    }

    public static void reportTwitchConnectSuccess() {
        // Twitch connection events follow the YouTube and Facebook pattern: null on success, the
        // error text on failure.
        ReportUtils.reportKeyValueFlagged("live_details", "connect_twitch_suc",
                null, true);
    }

    public static void reportTwitchConnectFailure(String error) {
        ReportUtils.reportKeyValueFlagged("live_details", "connect_twitch_fail",
                error, true);
    }

    public static void reportTwitchVerificationSuccess() {
        // Twitch verification adds a failure event with an error value, which the general
        // verification success has no counterpart for.
        ReportUtils.reportKeyValueFlagged("live_details", "twitch_veri_suc", null, true);
    }

    public static void reportTwitchVerificationFailure(String error) {
        ReportUtils.reportKeyValueFlagged("live_details", "twitch_veri_fail", error, true);
    }

    public static void reportTwitchApiError(String error) {
        // API errors are flagged with the raw error text as the value.
        ReportUtils.reportKeyValueFlagged("live_details", "twitch_api_error", error, true);
    }

    public static void reportLiveInterrupt(String type) {
        // The interrupt type passes through as the value and can be matched against the reconnect
        // events below.
        ReportUtils.reportKeyValue("live_details", "live_interrupt", type);
    }

    public static void reportReconnectStart(String type) {
        // Reconnect start and success are separate actions carrying the same type value.
        ReportUtils.reportKeyValue("live_details", "live_recon_start", type);
    }

    public static void reportReconnectSuccess(String type) {
        ReportUtils.reportKeyValue("live_details", "live_recon_suc", type);
    }

    public static void reportReconnectSuccessDuration(String type, long milliseconds) {
        // Shares the action name "live_recon_suc" with reportReconnectSuccess but goes through
        // reportDuration with the elapsed milliseconds. The two are told apart only by which
        // ReportUtils method is used.
        ReportUtils.reportDuration("live_details", "live_recon_suc", type, milliseconds);
    }

    public static void reportYoutubeStartFailed(String error) {
        // Goes to two sinks: a key-value under youtube_start_failed and a fail event through
        // EventReporter under youtube_live_start_fail, both carrying the same error text.
        ReportUtils.reportKeyValue("live_details", "youtube_start_failed", error);
        EventReporter.reportFailEvent("youtube_live_start_fail", error);
    }

    public static void reportYoutubeStartException(int code, String message, String extra) {
        // A fresh Bundle is built per call. The message parameter is stored under "reason" and
        // extra under "message", so keep this key mapping when adding fields.
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("reason", message);
        bundle.putString("message", extra);
        ReportUtils.reportEventWithBundle("live_youtube_start_exception", bundle);
    }

    // Counter Event
    public static void reportDroppedFrames(String count) {
        // The dropped-frame count arrives as a String and is sent unchanged.
        ReportUtils.reportKeyValue("live_details", "drop_frames", count);
    }

    // Counter Event
    public static void reportCategory(String page) {
        ReportUtils.reportKeyValue("live_details", "live_category", page);
    }

    public static void reportCategorySearch(String search) {
        // The search text itself is the value, so any string the user typed is passed through.
        ReportUtils.reportKeyValue("live_details", "live_category_search", search);
    }

    public static void reportCategoryAdd(String category) {
        ReportUtils.reportKeyValue("live_details", "live_category_add", category);
    }

    public static void reportEmbedOn() {
        // The embed setting is reported as two value-less actions instead of one action with a
        // boolean.
        ReportUtils.reportKeyValue("live_details", "live_embed_on", null);
    }

    public static void reportEmbedOff() {
        ReportUtils.reportKeyValue("live_details", "live_embed_off", null);
    }

    public static void reportPaypalChangeClick() {
        ReportUtils.reportKeyValue("live_details", "paypal_change_click", null);
    }

    public static void reportPaypalChange() {
        ReportUtils.reportKeyValue("live_details", "paypal_change", null);
    }

    public static void reportEvent(String event, String editSource) {
        // Here the caller chooses the action name. editSource is the value, and the category is
        // always live_details.
        ReportUtils.reportKeyValue("live_details", event, editSource);
    }

    public static void reportMinimumAmount(String amount) {
        ReportUtils.reportKeyValue("live_details", "minimum_amuont", amount);
    }

    public static void reportPaypalInputClick() {
        ReportUtils.reportKeyValue("live_details", "paypal_input_click", null);
    }

    public static void reportPaypalSubmitSuccess() {
        // Reads the channel id and the default record value from the LiveSettings singleton at
        // call time and sends them joined as defaultRecordValue_channelId.
        String channelId = LiveSettings.getInstance().getChannelId();
        ReportUtils.reportKeyValue("live_details", "paypal_submit_suc",
                LiveSettings.getInstance().getDefaultRecordValue() + "_" + channelId);
    }

    public static void reportBroadcasterRecSuccess(String platform) {
        ReportUtils.reportKeyValue("live_details", "broadcaster_rec_suc", platform);
    }

    public static void reportViewerShowDonation(String platform) {
        ReportUtils.reportKeyValue("live_details", "viewer_show_donation", platform);
    }

    public static void reportBroadcasterShowDonation(String platform) {
        ReportUtils.reportKeyValue("live_details", "broadcaster_show_donation", platform);
    }

    public static void reportBroadcasterShowSubscription(String platform) {
        ReportUtils.reportKeyValue("live_details", "broadcaster_show_subscription", platform);
    }

    public static void reportPaypalUnbind() {
        // The PayPal unbind and toggle methods below use reportCounter instead of reportKeyValue.
        ReportUtils.reportCounter("live_details", "paypal_unbind", null);
    }

    public static void reportPaypalUnbindConfirm() {
        ReportUtils.reportCounter("live_details", "paypal_unbind_confirm", null);
    }

    public static void reportDonateLinkToggle(boolean open) {
        // open picks the action: true gives "donate_link_enable" and false gives
        // "donate_link_disable". The value is null.
        ReportUtils.reportCounter("live_details", open ? "donate_link_enable" : "donate_link_disable", null);
    }

    public static void reportYoutubeCreateNull(String value) {
        // Value-based like the other key-value events. The caller decides what text describes the
        // null result.
        ReportUtils.reportKeyValue("live_details", "youtube_create_null", value);
    }

    public static void reportGoalBarToggle(boolean open) {
        // The same boolean-to-action pattern: true gives "goal_bar_unfold" and false gives
        // "goal_bar_fold".
        ReportUtils.reportCounter("live_details", open ? "goal_bar_unfold" : "goal_bar_fold", null);
    }

    public static void reportNewsNotiToggle(boolean open) {
        // true gives "news_noti_open" and false gives "news_noti_close".
        ReportUtils.reportCounter("live_details", open ? "news_noti_open" : "news_noti_close", null);
    }

    public static void reportAmountClick(int type, String value) {
        // The action name is built from goalType. Type 1 gives "sub_goal_amount_click", and any
        // other value, including 0 or a negative number, gives "donate_goal_amount_click".
        ReportUtils.reportCounter("live_details", goalType(type) + "_amount_click", value);
    }

    public static void reportChooseChannel() {
        ReportUtils.reportCounter("live_details", "live_choose_channel", null);
    }

    public static void reportLoginWebFailure(String type) {
        // A counter whose value is the failure type.
        ReportUtils.reportCounter("live_details", "live_login_web_fail", type);
    }

    public static void reportPause(String from) {
        // Pause and continue each send a one-key Bundle holding only "from", under their own event
        // names.
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        ReportUtils.reportEventWithBundle("live_pause", bundle);
    }

    public static void reportContinue(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        ReportUtils.reportEventWithBundle("live_continue", bundle);
    }

    // Counter Event
    public static void reportDrawOpen() {
        // The draw open and close counters always send the fixed value "live".
        ReportUtils.reportCounter("live_details", "draw_open", "live");
    }

    // Counter Event
    public static void reportDrawClose() {
        ReportUtils.reportCounter("live_details", "draw_close", "live");
    }

    public static void reportCreateMode(String mode, boolean success, String error) {
        // Sends the mode, a boolean result and the error. Bundle.putString accepts null, so a
        // successful call can pass a null error.
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        bundle.putBoolean("result", success);
        bundle.putString("error", error);
        ReportUtils.reportEventWithBundle("live_create_mode", bundle);
    }

    public static void reportVerificationEnterClick(String status) {
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        // Only the status key is sent. The verification events after this one send an empty
        // Bundle.
        ReportUtils.reportEventWithBundle("veri_enter_click", bundle);
    }

    public static void reportVerificationGuideApply() {
        // Events without parameters still send a new, empty Bundle, never null.
        Bundle bundle = new Bundle();
        ReportUtils.reportEventWithBundle("veri_guide_apply", bundle);
    }

    public static void reportVerificationEditEmail() {
        Bundle bundle = new Bundle();
        ReportUtils.reportEventWithBundle("veri_edit_email", bundle);
    }

    public static void reportVerificationEditGameClick() {
        Bundle bundle = new Bundle();
        ReportUtils.reportEventWithBundle("veri_edit_game_click", bundle);
    }

    public static void reportVerificationGameSearch(String name) {
        // The game name typed into the search is stored under "game".
        Bundle bundle = new Bundle();
        bundle.putString("game", name);
        ReportUtils.reportEventWithBundle("veri_edit_game_search", bundle);
    }

    public static void reportVerificationEditNote() {
        Bundle bundle = new Bundle();
        ReportUtils.reportEventWithBundle("veri_edit_note", bundle);
    }

    public static void reportVerificationApplyClick() {
        Bundle bundle = new Bundle();
        ReportUtils.reportEventWithBundle("veri_apply_click", bundle);
    }

    public static void reportVerificationRejectedReapply() {
        Bundle bundle = new Bundle();
        ReportUtils.reportEventWithBundle("veri_rejected_reapply_click", bundle);
    }

    public static void reportVerificationInReviewReapply() {
        Bundle bundle = new Bundle();
        ReportUtils.reportEventWithBundle("veri_inreview_reapply_click", bundle);
    }

    public static void reportVerificationApplySuccess() {
        Bundle bundle = new Bundle();
        ReportUtils.reportEventWithBundle("veri_apply_suc", bundle);
    }

    public static void reportStartResult(boolean success, boolean isMulticast) {
        // platform is "multicast" when isMulticast is set and "YouTube" otherwise. state is 0 on
        // success and 1 on failure, the reverse of the 1-for-true encoding in the auth and token
        // methods below. The "event" key is set whatever the outcome.
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_start_true");
        bundle.putString("platform", isMulticast ? "multicast" : "YouTube");
        bundle.putInt("state", success ? 0 : 1);
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    public static void reportCommentInputClick() {
        Bundle bundle = new Bundle();
        // A generic "click" event: page and btn identify the control, here the comment input of
        // the comment window.
        bundle.putString("page", "youtube_live_comment_window");
        bundle.putString("btn", "comment_input");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportSendMessageSuccess() {
        Bundle bundle = new Bundle();
        // Sending a message uses a success event, with the failure counterpart below adding a
        // "cause" key.
        bundle.putString("event", "youtube_live_send_message_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    public static void reportSendMessageFailure(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_live_send_message_fail");
        bundle.putString("cause", reason);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    public static void reportVipConditionFailure(String cause) {
        Bundle bundle = new Bundle();
        // The cause text is stored under "cause", the same key the other fail events use.
        bundle.putString("event", "youtube_request_vip_not_accord_condition_fail");
        bundle.putString("cause", cause);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    public static void reportTwitchVerCodeFailure() {
        Bundle bundle = new Bundle();
        // A fail event with no cause key, only the event name.
        bundle.putString("event", "twitch_load_ver_code_fail");
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    public static void reportTwitchRegisterShow() {
        Bundle bundle = new Bundle();
        // A "show" event for the Twitch register page, identified by the page key instead of an
        // event key.
        bundle.putString("page", "twitch_register");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    public static void reportTwitchRegisterSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "twitch_register_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    public static void reportTwitchLoginOrRegisterSuccess() {
        // A separate success name for the combined login-or-register path, so it can be counted
        // apart from register alone.
        Bundle bundle = new Bundle();
        bundle.putString("event", "twitch_login_or_register_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    public static void reportYoutubeCreateApiSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_create_api_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    public static void reportYoutubeCreateApiFailure(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_create_api_success");
        bundle.putString("platform", reason);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    public static void reportStateBeforePublishing(String platform, String beforePublishing) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_state_before_publishing");
        bundle.putString("platform", beforePublishing);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    public static void reportFloatPause(String platformName, String containerType) {
        Bundle bundle = new Bundle();
        // The float-window click methods build the same four keys, and only btn differs: pause,
        // stop or tools. The event goes first to ReportUtils, then to the AsyncReporter singleton
        // under the same event name.
        bundle.putString("page", "live_float_window");
        bundle.putString("btn", "pause");
        bundle.putString("platform", platformName);
        bundle.putString("source", containerType);
        ReportUtils.reportEventWithBundle("click", bundle);

        // The second sink receives the same Bundle instance. Nothing modifies it between the two
        // calls.
        AsyncReporter.getInstance().report("click", bundle);
    }

    public static void reportFloatStop(String platformName, String containerType) {
        Bundle bundle = new Bundle();
        // Same layout as reportFloatPause with btn set to "stop".
        bundle.putString("page", "live_float_window");
        bundle.putString("btn", "stop");
        bundle.putString("platform", platformName);
        bundle.putString("source", containerType);
        ReportUtils.reportEventWithBundle("click", bundle);

        AsyncReporter.getInstance().report("click", bundle);
    }

    public static void reportFloatTools(String platformName, String containerType) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_float_window");
        // Same layout with btn set to "tools".
        bundle.putString("btn", "tools");
        bundle.putString("platform", platformName);
        bundle.putString("source", containerType);
        ReportUtils.reportEventWithBundle("click", bundle);

        AsyncReporter.getInstance().report("click", bundle);
    }

    public static void reportLiveDuration(String platform, long time) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_duration");
        bundle.putString("platform", platform);
        // Milliseconds become whole minutes by integer division, which truncates. For example,
        // 150000 ms becomes 150 seconds and then 2 minutes, and anything under 60000 ms gives 0.
        // The result is stored as a long.
        bundle.putLong("duration", time / 1000 / 60);
        ReportUtils.reportEventWithBundle("other", bundle);

        AsyncReporter.getInstance().report("other", bundle);
    }

    public static void reportYoutubeAuthDialog(boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_auth_dialog");
        // The boolean is encoded as an int, 1 for true and 0 for false. The token methods below
        // use the same encoding.
        bundle.putInt("state", state ? 1 : 0);
        ReportUtils.reportEventWithBundle("show", bundle);

        AsyncReporter.getInstance().report("show", bundle);
    }

    public static void reportYoutubeAuthSuccess(boolean state) {
        Bundle bundle = new Bundle();
        // Auth success and failure share the state encoding, and failure also carries the cause.
        bundle.putString("event", "youtube_auth_success");
        bundle.putInt("state", state ? 1 : 0);
        ReportUtils.reportEventWithBundle("success", bundle);

        AsyncReporter.getInstance().report("success", bundle);
    }

    public static void reportYoutubeAuthFailure(boolean state, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_auth_fail");
        bundle.putInt("state", state ? 1 : 0);
        bundle.putString("cause", cause);
        ReportUtils.reportEventWithBundle("fail", bundle);

        AsyncReporter.getInstance().report("fail", bundle);
    }

    public static void reportRefreshToken(boolean state) {
        Bundle bundle = new Bundle();
        // The refresh-token attempt is an "other" event, with success and failure following as
        // "success" and "fail" events.
        bundle.putString("event", "refresh_token");
        bundle.putInt("state", state ? 1 : 0);
        ReportUtils.reportEventWithBundle("other", bundle);

        AsyncReporter.getInstance().report("other", bundle);
    }

    public static void reportRefreshTokenSuccess(boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "refresh_token_success");
        bundle.putInt("state", state ? 1 : 0);
        ReportUtils.reportEventWithBundle("success", bundle);

        AsyncReporter.getInstance().report("success", bundle);
    }

    public static void reportRefreshTokenFailure(boolean state, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "refresh_token_fail");
        // The failure adds a "cause" string next to the state, like reportYoutubeAuthFailure.
        bundle.putInt("state", state ? 1 : 0);
        bundle.putString("cause", cause);
        ReportUtils.reportEventWithBundle("fail", bundle);

        AsyncReporter.getInstance().report("fail", bundle);
    }

    public static void reportLoginSuccessPlatform(String platform) {
        Bundle bundle = new Bundle();
        // These Bundle-based login events sit alongside reportLoginSuccess and reportLoginFailure,
        // which use the key-value path.
        bundle.putString("event", "live_login_suc");
        bundle.putString("platform", platform);
        ReportUtils.reportEventWithBundle("success", bundle);

        AsyncReporter.getInstance().report("success", bundle);
    }

    public static void reportLoginFailurePlatform(String platform, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "live_login_fail");
        bundle.putString("platform", platform);
        bundle.putString("cause", cause);
        ReportUtils.reportEventWithBundle("fail", bundle);

        AsyncReporter.getInstance().report("fail", bundle);
    }

    public static void reportLoginPageClick(String platform) {
        Bundle bundle = new Bundle();
        // A login page click is identified by page and platform.
        bundle.putString("page", "live_login");
        bundle.putString("platform", platform);
        ReportUtils.reportEventWithBundle("click", bundle);

        AsyncReporter.getInstance().report("click", bundle);
    }

    public static void reportGiftWindowShow(String platform, float state) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "gift_window");
        // The platform is stored under "message" and the float state under "value", so readers
        // must look there instead of a "platform" key.
        bundle.putString("message", platform);
        bundle.putFloat("value", state);
        ReportUtils.reportEventWithBundle("show", bundle);

        AsyncReporter.getInstance().report("show", bundle);
    }

    public static void reportResultGiftShow(String platform, String state) {
        Bundle bundle = new Bundle();
        // Uses the result dialog page with item "gift". The state text is stored under "value".
        bundle.putString("page", "live_result_dialog");
        bundle.putString("item", "gift");
        bundle.putString("message", platform);
        bundle.putString("value", state);
        ReportUtils.reportEventWithBundle("show", bundle);

        AsyncReporter.getInstance().report("show", bundle);
    }

    public static void reportResultWithdrawClick(String platform, String amount) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_result_dialog");
        // The withdraw click puts the amount, as text, under "value" and the platform under
        // "message".
        bundle.putString("btn", "withdraw");
        bundle.putString("message", platform);
        bundle.putString("value", amount);
        ReportUtils.reportEventWithBundle("click", bundle);

        AsyncReporter.getInstance().report("click", bundle);
    }

    private static String goalType(int type) {
        // Only exactly 1 maps to "sub_goal". Every other int falls through to "donate_goal".
        return type == 1 ? "sub_goal" : "donate_goal";
    }
}
