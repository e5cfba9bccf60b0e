/*
 * Turns taps, screen views and outcomes in the live-streaming tool screens into analytics events.
 * Each static method builds a new Bundle and hands it once to ReportUtils.reportEventWithBundle
 * under one of five event names: "click", "show", "success", "fail" or "other". Click and show
 * events carry a "page" key and usually a "btn" key. Success, fail and other events carry an
 * "event" key and, for failures, a "cause". The class keeps no state of its own, so the methods
 * can be called in any order. The only outside state it reads is LiveManager's platform selection,
 * which several methods turn into a "platform" parameter at the moment of the call.
 */
package com.valravan.videorecording.screen.recorder.main.live.tools.analytics;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

/**
 * Analytics events for the live tools of YouTube and multicast live streaming.
 */
public class LiveToolsEvents {
    /**
     * Reports a tap on the live tools entry of the live creation page; it takes no arguments, so
     * every call yields the same two-key click event.
     */
    public static void reportCreateLiveToolsClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create");
        bundle.putString("btn", "livetools");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Fixed-button click on the live settings page, with the button name baked in;
     * reportSettingClick below sends to the same page but takes the button name from the caller.
     */
    public static void reportDelayClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("btn", "delay");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Generic settings-page click whose "btn" value comes from the caller; a null argument is
     * stored as a null string under that key rather than leaving the key out.
     */
    public static void reportSettingClick(String btn) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("btn", btn);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Booleans become 1 or 0 ints in "broadcast" and "state"; for example, ifGuide true and
     * selected false gives broadcast=1, state=0. The page name is shared with
     * reportLiveToolsPosClick, so the two events differ only in "btn".
     */
    public static void reportOrientationClick(boolean ifGuide, boolean selected) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_pos_adjust");
        bundle.putString("btn", "orientation");
        bundle.putInt("broadcast", ifGuide ? 1 : 0);
        // The platform is read from LiveManager when the event fires, not passed in. YouTube is
        // tested first, so if both platforms report selected the event says "youtube". If neither
        // is selected, no "platform" key is written at all.
        if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
            bundle.putString("platform", "youtube");
        } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
            bundle.putString("platform", "multicast");
        }

        bundle.putInt("state", selected ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Same parameter layout as reportOrientationClick, including the platform lookup order; only
     * the button name differs.
     */
    public static void reportLiveToolsPosClick(boolean ifGuide, boolean selected) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_pos_adjust");
        bundle.putString("btn", "livetools");
        bundle.putInt("broadcast", ifGuide ? 1 : 0);
        if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
            bundle.putString("platform", "youtube");
        } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
            bundle.putString("platform", "multicast");
        }
        bundle.putInt("state", selected ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * One of seven methods on the livetool page that send a bare page-and-button click: donation,
     * new message, reward list, live goal, message robot, broadcaster location and viewers
     * location.
     */
    public static void reportDonationClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "donation");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportNewMessageClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "new_message");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportRewardListClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "reward_list");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportLiveGoalClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "live_goal");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The caller's toggle string is written as the "page" value, so the same button can be
     * attributed to whichever screen hosts the switch. "enable" holds the selected flag and
     * "broadcast" the caller's broadcast flag, both as 1 or 0.
     */
    public static void reportNewMessageSettingClick(String toggle, boolean selected, boolean broadcast) {
        Bundle bundle = new Bundle();
        bundle.putString("page", toggle);
        bundle.putString("btn", "new_message");
        bundle.putInt("enable", selected ? 1 : 0);
        bundle.putInt("broadcast", broadcast ? 1 : 0);
        // Same YouTube-before-multicast precedence as the position-adjust events, and no key when
        // neither platform is selected.
        if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
            bundle.putString("platform", "youtube");
        } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
            bundle.putString("platform", "multicast");
        }
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The chosen time goes through unchanged as an int "value". No range check is made here, so
     * zero or negative numbers are reported as given.
     */
    public static void reportSetTimeClick(int set) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_new_msg");
        bundle.putString("btn", "set_time");
        bundle.putInt("value", set);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Mirrors reportNewMessageSettingClick key for key and differs only in the "btn" value, so the
     * two toggles can be compared on identical keys.
     */
    public static void reportRewardListSettingClick(String toggle, boolean selected, boolean broadcast) {
        Bundle bundle = new Bundle();
        bundle.putString("page", toggle);
        bundle.putString("btn", "reward_list");
        bundle.putInt("enable", selected ? 1 : 0);
        bundle.putInt("broadcast", broadcast ? 1 : 0);
        if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
            bundle.putString("platform", "youtube");
        } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
            bundle.putString("platform", "multicast");
        }
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Only the enable flag is sent as 1 or 0; unlike the toggle reports around it, there is no
     * broadcast or platform key.
     */
    public static void reportTopRewardClick(boolean selected) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_reward_list");
        bundle.putString("btn", "top_reward");
        bundle.putInt("enable", selected ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The subscriber goal toggle shares one layout with the other toggle reports: the caller's
     * page, a fixed button, 1/0 enable and broadcast, then the platform from LiveManager.
     */
    public static void reportGoalSubscribeClick(String toggle, boolean selected, boolean broadcast) {
        Bundle bundle = new Bundle();
        bundle.putString("page", toggle);
        bundle.putString("btn", "live_goal_subscribe");
        bundle.putInt("enable", selected ? 1 : 0);
        bundle.putInt("broadcast", broadcast ? 1 : 0);
        if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
            bundle.putString("platform", "youtube");
        } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
            bundle.putString("platform", "multicast");
        }
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Donation-goal counterpart of reportGoalSubscribeClick, with the same keys and the same
     * platform precedence.
     */
    public static void reportGoalDonationClick(String toggle, boolean selected, boolean broadcast) {
        Bundle bundle = new Bundle();
        bundle.putString("page", toggle);
        bundle.putString("btn", "live_goal_donation");
        bundle.putInt("enable", selected ? 1 : 0);
        bundle.putInt("broadcast", broadcast ? 1 : 0);
        if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
            bundle.putString("platform", "youtube");
        } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
            bundle.putString("platform", "multicast");
        }
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The subscriber target is stored as a long here and the donation target below as a float. The
     * "value" key therefore has a different Bundle type per button, so readers must check "btn"
     * before reading it.
     */
    public static void reportSubscribeValue(long value) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_goals");
        bundle.putString("btn", "subscribe_value");
        bundle.putLong("value", value);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * A float such as 12.5 is passed on as is; no rounding is applied here.
     */
    public static void reportDonationValue(float value) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_goals");
        bundle.putString("btn", "donation_value");
        bundle.putFloat("value", value);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Maps the flag to a button name instead of 1 or 0: true reports "vertical" and false reports
     * "horizontal". The page comes from the caller.
     */
    public static void reportOrientationChoice(String page, boolean choseOrientation) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("btn", choseOrientation ? "vertical" : "horizontal");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Donation page click for the enable-now button; nothing beyond page and button is sent.
     */
    public static void reportDonationEnableClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "enable_now");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Records only the submit tap; a failed submission is reported separately through
     * reportPaypalSubmitFail as an event-style bundle.
     */
    public static void reportPaypalSubmitClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "submit_paypal");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Failure events use "event" instead of "page" and go under the "fail" name. The two caller
     * strings land in "message" and "cause" unchanged, so null arguments are stored as nulls.
     */
    public static void reportPaypalSubmitFail(String matchPaypal, String failType) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "paypal_submit_fail");
        bundle.putString("message", matchPaypal);
        bundle.putString("cause", failType);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    /**
     * Success events carry only their "event" key, with no page or button.
     */
    public static void reportPaypalUnbindSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "paypal_unbind_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    /**
     * An outcome rather than a click, so it goes under "success" with only the event name.
     */
    public static void reportDonationMinSet() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "donation_min_set");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    /**
     * Click on the copy control for the donation link; nothing about the copied text is included.
     */
    public static void reportCopyDonationUrlClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "copy_donation_url");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The description switch reports its new state as a 1/0 "enable", like the other donation
     * toggles.
     */
    public static void reportDonationDescClick(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "donation_desc");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportDonationUrlToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "enable_donation_url");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The caller names the page, so this one button can be counted from any screen that opens the
     * donation settings.
     */
    public static void reportOpenDonationSettingClick(String page) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("btn", "open_donation_setting");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Unlike the other toggles, this stores "state" with putBoolean, so the value is a Bundle
     * boolean rather than a 1 or 0 int.
     */
    public static void reportCoverToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("btn", "cover");
        bundle.putBoolean("state", enable);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * A show event for the cover picker page, with no button key because nothing was tapped.
     */
    public static void reportCoverPickShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpick");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    public static void reportCoverImageClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpick");
        bundle.putString("btn", "image");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The two show variants of the cover preview page are split by a string "state" of "ok" or
     * "change". The matching click methods below use the same words as "btn".
     */
    public static void reportCoverPreviewOkShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpreview");
        bundle.putString("state", "ok");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    public static void reportCoverPreviewChangeShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpreview");
        bundle.putString("state", "change");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    public static void reportCoverPreviewOkClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpreview");
        bundle.putString("btn", "ok");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportCoverPreviewChangeClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpreview");
        bundle.putString("btn", "change");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Outcome of setting the cover; the failure variant after it adds the caller's cause string
     * under "cause".
     */
    public static void reportSetCoverSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_set_cover_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    public static void reportSetCoverFail(String failType) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_set_cover_fail");
        bundle.putString("cause", failType);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    /**
     * Show event for the create-fail dialog page. reportRepairClick records the repair button on
     * that same page, and the two repair outcome methods follow it.
     */
    public static void reportCreateFailDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_fail_dialog");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    public static void reportRepairClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_fail_dialog");
        bundle.putString("btn", "repair");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Repair outcomes carry only their event name. Fail and success differ both in the "event"
     * value and in the event name passed to ReportUtils.
     */
    public static void reportRepairStartLiveFail() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_repair_startlive_fail");
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    public static void reportRepairStartLiveSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_repair_startlive_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    /**
     * The repair switch was turned off because a start failed while it was on.
     */
    public static void reportRepairSwitchOff() {
        // Sent under "success" even though it records the switch going off, so it lands with the
        // outcome events rather than with the failures.
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_repair_switch_off");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    /**
     * The first YouTube live of this install went on air.
     */
    public static void reportFirstLiveSuccess() {
        // Nothing here checks that this is the first live; the caller decides when to send it.
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_first_live_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    /**
     * The stop dialog pages drop the youtube_ prefix used by most other pages in this class.
     */
    public static void reportStopDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_stop_dialog");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    /**
     * The platform string comes from the caller rather than from LiveManager. It is therefore
     * always written, even in a case where the LiveManager checks elsewhere would match neither
     * platform.
     */
    public static void reportStopDialogOkClick(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_stop_dialog");
        bundle.putString("btn", "ok");
        bundle.putString("platform", platform);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportMessageRobotClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "message_robot");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The message robot toggles for enabling the robot and for subscribe, donation and welcome
     * messages all report 1 or 0 under "enable" on the same page. Only the button name tells them
     * apart.
     */
    public static void reportEnableRobotToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_message_robot");
        bundle.putString("btn", "enable_robot");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The permission page's show event and its ok click are separate events, so each is counted on
     * its own.
     */
    public static void reportRobotPermissionShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_robot_manager_permission");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    public static void reportRobotPermissionOkClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_robot_manager_permission");
        bundle.putString("btn", "ok");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The robot enable outcome pair: success sends only the event name, while the failure method
     * below adds the caller's cause string.
     */
    public static void reportEnableRobotSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_enable_message_robot_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    public static void reportEnableRobotFail(String failType) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_enable_message_robot_fail");
        bundle.putString("cause", failType);
        ReportUtils.reportEventWithBundle("fail", bundle);
    }

    public static void reportSubscribeMessageToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_message_robot");
        bundle.putString("btn", "subscribe_message");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportDonationMessageToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_message_robot");
        bundle.putString("btn", "donation_message");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportWelcomeMessageToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_message_robot");
        bundle.putString("btn", "welcome_message");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Success of a custom robot message; no detail about the message itself is sent.
     */
    public static void reportCustomMessageSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_robot_custom_message_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    /**
     * The only method here with four caller values. The page comes from the caller, then three
     * flags become 1/0 ints under "enable", "broadcast" and "newMessageEnable". For example, sound
     * on, not broadcasting and new messages on gives 1, 0, 1.
     */
    public static void reportSoundNotificationClick(String page, boolean enableSound,
                                                    boolean ifGuide, boolean enabledNewMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("btn", "sound_notification");
        bundle.putInt("enable", enableSound ? 1 : 0);
        bundle.putInt("broadcast", ifGuide ? 1 : 0);
        bundle.putInt("newMessageEnable", enabledNewMsg ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Sound picker entries from the new-message page. The chosen sound is reported by the two
     * *Selected methods below, which take the button name from the caller.
     */
    public static void reportSubscribeSoundClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_new_msg");
        bundle.putString("btn", "subscribe_sound");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportDonationSoundClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_new_msg");
        bundle.putString("btn", "donation_sound");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The page name is fixed and the caller's string becomes "btn", so each selectable
     * subscription sound shows up as its own button value.
     */
    public static void reportSubscriptionSoundSelected(String btn) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "subscription_sound_selected");
        bundle.putString("btn", btn);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportDonationSoundSelected(String btn) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "donation_sound_selected");
        bundle.putString("btn", btn);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportCustomReplyAddClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_message_robot");
        bundle.putString("btn", "custom_reply_add");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Reports the reply editor opening, with "value" set to "add" when wantAdd is true and "edit"
     * otherwise.
     */
    public static void reportCustomReplyEditShow(boolean wantAdd) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "custom_reply_edit");
        bundle.putString("value", wantAdd ? "add" : "edit");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    public static void reportDeleteCustomMessageSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "delete_custom_message_success");
        ReportUtils.reportEventWithBundle("success", bundle);
    }

    /**
     * Reports the open-state switch on the reply editor page as a 1/0 "enable".
     */
    public static void reportCustomReplyOpenStateToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "custom_reply_edit");
        bundle.putString("btn", "open_state");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Show and click of the goal style use the same page, button and int "value", so only the
     * event name separates a view from a pick. The int is passed through unchanged.
     */
    public static void reportGoalStyleShow(int choice) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_goals");
        bundle.putString("btn", "goal_style");
        bundle.putInt("value", choice);
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    public static void reportGoalStyleClick(int choice) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_goals");
        bundle.putString("btn", "goal_style");
        bundle.putInt("value", choice);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportBroadcasterLocationClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "broadcaster_location");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportViewersLocationClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "viewers_location");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * The caller's option number goes through unchanged as an int "value"; no range check is made
     * here.
     */
    public static void reportRankTimeClick(int option) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_reward_list");
        bundle.putString("btn", "rank_time");
        bundle.putInt("value", option);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Stores the account switch as a 1/0 int under "state", unlike the boolean stored by
     * reportCoverToggle.
     */
    public static void reportPaypalAccountToggle(boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "paypal_account");
        bundle.putInt("state", state ? 1 : 0);
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Records the check tap; the three methods below report its possible outcomes.
     */
    public static void reportPaypalCheckClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "paypal_check");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**
     * Check results use the "other" event name rather than success or fail. Normal, limited and
     * no-result are each sent as their own event string.
     */
    public static void reportPaypalAccountNormal() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "check_paypal_account_normal");
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    public static void reportPaypalAccountLimited() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "check_paypal_account_limited");
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    public static void reportPaypalAccountNoResult() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "check_paypal_account_no_result");
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    /**
     * Plain page-and-button click on the donation page, with no extra values.
     */
    public static void reportPaypalUrlClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "paypal_url");
        ReportUtils.reportEventWithBundle("click", bundle);
    }
}
