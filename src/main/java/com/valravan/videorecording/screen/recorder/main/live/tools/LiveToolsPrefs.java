/*
 * Persists live-streaming tool settings in one private SharedPreferences file through static
 * getters and setters, so every caller shares the same stored state. Durations are clamped on both
 * read and write. Overlay positions are stored as four floats per key prefix. They are read back
 * with defaults computed from the current screen size and dimension resources, layered over older
 * single-point keys. Some setters also push derived booleans into GoalFlag, GoalStateFlag and
 * LiveStateFlag, reading the other stored flag before writing their own. resetLiveSettings drops a
 * fixed set of account and VIP keys while keeping the k_ltg flag.
 */
package com.valravan.videorecording.screen.recorder.main.live.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Range;

import com.androidnetworking.R;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.GoalFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.GoalStateFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.LiveStateFlag;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.online.net.api.request.donate.NameRequest;
import com.valravan.videorecording.screenrecorder.donate.PaypalAccountResponse;
import com.valravan.videorecording.screenrecorder.donate.PaypalPayResponse;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;

import java.util.Arrays;
import java.util.List;

public class LiveToolsPrefs {

    /**
     * Keys removed by resetLiveSettings. Anything not listed here survives a reset, such as
     * key_userId, overlay rectangles, goal amounts and VIP status. Adding a key here makes it
     * revert to its getter default after the next reset.
     */
    private static final List<String> CLEARED_KEYS = Arrays.asList(
            "key_ssudb",
            "k_rdlu",
            "k_min_donation_amount_cent",
            "k_min_donation_amount",
            "k_pea",
            "key_channel_id",
            "key_open_id",
            "key_vip_email",
            "key_vip_often_play_id",
            "key_vip_often_play_name",
            "key_vip_notes",
            "key_vip_fb_account",
            "key_live_embed",
            "k_tgv"
    );

    /**
     * Opened once when the class loads, so the application context must already exist at the first
     * access to any member. apply() updates the in-memory map at once and writes to disk in the
     * background, so a read right after a set sees the new value.
     */
    private static SharedPreferences prefs = DuRecorderApplication.getAppContext()
            .getSharedPreferences("sp_live_tools", Context.MODE_PRIVATE);

    protected LiveToolsPrefs() {
    }

    /**
     * Clamped to 1..10 with a default of 5, so an out-of-range stored value is corrected on read:
     * a stored 0 reads as 1 and a stored 12 as 10.
     */
    public static int getDisplayDuration() {
        int duration = prefs.getInt("k_display_duration", 5);
        if (duration < 1) {
            duration = 1;
        } else if (duration > 10) {
            duration = 10;
        }
        return duration;
    }

    /**
     * Uses the same 1..10 bounds as the getter before storing, e.g. 15 is saved as 10.
     */
    public static void setDisplayDuration(int duration) {
        if (duration < 1) {
            duration = 1;
        } else if (duration > 10) {
            duration = 10;
        }
        prefs.edit().putInt("k_display_duration", duration).apply();
    }

    /**
     * Default 600000, kept within 300000..1800000 on read; a stored 100000 reads as 300000.
     */
    public static long getRobotSendWelcomeDuration() {
        long duration = prefs.getLong("key_robot_send_welcome_duration",
                600000L);
        if (duration < 300000L) {
            duration = 300000L;
        } else if (duration > 1800000L) {
            duration = 1800000L;
        }
        return duration;
    }

    /**
     * Applies the same 300000..1800000 clamp before saving, so the stored value already meets the
     * getter's bounds.
     */
    public static void setRobotSendWelcomeDuration(long duration) {
        if (duration < 300000L) {
            duration = 300000L;
        } else if (duration > 1800000L) {
            duration = 1800000L;
        }
        prefs.edit().putLong("key_robot_send_welcome_duration", duration).apply();
    }

    /**
     * The caller's amount is the fallback when neither key holds a value. Example: a legacy int 5
     * yields 500 and removes the legacy key. Once that key is gone, later calls read
     * k_min_donation_amount_cent instead.
     */
    public static long getMinDonationAmount(long amount) {
        // A legacy whole-unit amount is converted to cents once and its key dropped
        if (prefs.contains("k_min_donation_amount")) {
            long oldAmount = prefs.getInt("k_min_donation_amount", -1);
            prefs.edit().remove("k_min_donation_amount").apply();
            // -1 is the read default, so a legacy key holding -1 still gets removed but leaves the
            // caller's amount unchanged.
            if (oldAmount != -1) {
                amount = oldAmount * 100L;
            }
        } else {
            amount = prefs.getLong("k_min_donation_amount_cent", amount);
        }
        return amount;
    }

    /**
     * Removes the legacy whole-unit key first so that getMinDonationAmount stops taking its legacy
     * branch and reads the cent value written here. The removal and the write are two separate
     * edits.
     */
    private static void setMinDonationAmountCent(long amountCent) {
        if (prefs.contains("k_min_donation_amount")) {
            prefs.edit().remove("k_min_donation_amount").apply();
        }
        prefs.edit().putLong("k_min_donation_amount_cent", amountCent).apply();
    }

    /**
     * No ordering check is made here. Range.create in getMdscRange throws IllegalArgumentException
     * when the lower bound exceeds the upper, so callers must pass minRange <= maxRange.
     */
    public static void setMdscRange(long minRange, long maxRange) {
        prefs.edit().putLong("k_mdsc_l", minRange)
                .putLong("k_mdsc_r", maxRange).apply();
    }

    /**
     * Defaults 10 and 500 apply independently, so storing only one side still yields a range. Both
     * ends are inclusive.
     */
    public static Range<Long> getMdscRange() {
        long l = prefs.getLong("k_mdsc_l", 10);
        long r = prefs.getLong("k_mdsc_r", 500);
        return Range.create(l, r);
    }


    /**
     * GoalFlag becomes !show && isShowRankToUser(), e.g. show=false with the user flag true sets
     * it true. It is computed from the new value for this key and the stored value of the other
     * key, before this key is written.
     */
    protected static void setShowRankToAnchor(boolean show) {
        boolean rankState = !show && isShowRankToUser();
        GoalFlag.getInstance().setState(rankState);
        prefs.edit().putBoolean("key_show_rank_to_anchor", show).apply();
    }

    protected static boolean isShowRankToAnchor() {
        return prefs.getBoolean("key_show_rank_to_anchor", false);
    }

    /**
     * GoalFlag becomes show && !isShowRankToAnchor(), e.g. show=true with anchor false gives true
     * and with anchor true gives false. Both rank setters derive the same expression, so GoalFlag
     * matches both stored keys whichever setter runs last.
     */
    protected static void setShowRankToUser(boolean show) {
        boolean showRankToAnchor = isShowRankToAnchor();
        boolean goalState = !showRankToAnchor && show;
        GoalFlag.getInstance().setState(goalState);
        prefs.edit().putBoolean("key_show_rank_to_user", show).apply();
    }

    protected static boolean isShowRankToUser() {
        return prefs.getBoolean("key_show_rank_to_user", false);
    }

    /**
     * Defaults to true when unset.
     */
    public static boolean isTopMaxDonation() {
        return prefs.getBoolean("k_top_max_donation", true);
    }

    public static void setTopMaxDonation(boolean isTopMaxDonation) {
        prefs.edit().putBoolean("k_top_max_donation", isTopMaxDonation).apply();
    }

    /**
     * Only enableLtg writes this key, and only with true. resetLiveSettings rewrites its current
     * value, so once enabled it stays enabled as far as this class goes.
     */
    public static boolean isLtgEnabled() {
        return prefs.getBoolean("k_ltg", false);
    }

    public static void enableLtg() {
        prefs.edit().putBoolean("k_ltg", true).apply();
    }

    /**
     * Landscape rectangles go under k_rilusl and others under k_rrlbsl; getRankLocationRect reads
     * the same prefixes.
     */
    public static void setRankLocationRect(boolean forLandscape, RectF rectF) {
        if (forLandscape) {
            putRect("k_rilusl", rectF);
        } else {
            putRect("k_rrlbsl", rectF);
        }
    }

    // Older versions stored only the top-left point under "_x"/"_y" keys
    @Deprecated
    private static PointF getPoint(String keyPrefix, float defaultX, float defaultY) {
        // Each coordinate falls back on its own, so an entry with only _x keeps the default y.
        return new PointF(prefs.getFloat(keyPrefix + "_x", defaultX),
                prefs.getFloat(keyPrefix + "_y", defaultY));
    }

    /**
     * Each side falls back to its own default, so a partly stored rectangle mixes stored and
     * default sides.
     */
    private static RectF getRect(String keyPrefix, float defaultLeft, float defaultTop, float defaultRight, float defaultBottom) {
        return new RectF(prefs.getFloat(keyPrefix + "_l", defaultLeft),
                prefs.getFloat(keyPrefix + "_t", defaultTop),
                prefs.getFloat(keyPrefix + "_r", defaultRight),
                prefs.getFloat(keyPrefix + "_b", defaultBottom));
    }

    /**
     * Writes all four sides in one edit under the prefix plus _l, _t, _r and _b. For example,
     * prefix k_goalusp gives k_goalusp_l through k_goalusp_b.
     */
    private static void putRect(String keyPrefix, RectF rectF) {
        prefs.edit().putFloat(keyPrefix + "_l", rectF.left)
                .putFloat(keyPrefix + "_t", rectF.top)
                .putFloat(keyPrefix + "_r", rectF.right)
                .putFloat(keyPrefix + "_b", rectF.bottom).apply();
    }

    /**
     * Defaults are layered. computeRankRect supplies a fraction-of-screen left and top with -1
     * right and bottom, then an older _x/_y point under k_rilusl overrides left and top. A full
     * rectangle stored by setRankLocationRect overrides everything. The other branch has no point
     * step and uses computeRankRect(true, true), which adds the extra top offset.
     */
    public static RectF getRankLocationRect(boolean forLandscape) {
        if (forLandscape) {
            RectF defaultRect = computeRankRect(false, true);
            PointF pointF = getPoint("k_rilusl", defaultRect.left, defaultRect.top);
            defaultRect = new RectF(pointF.x, pointF.y, defaultRect.right, defaultRect.bottom);
            return getRect("k_rilusl", defaultRect.left, defaultRect.top,
                    defaultRect.right, defaultRect.bottom);

        } else {
            RectF defaultRect = computeRankRect(true, true);
            return getRect("k_rrlbsl", defaultRect.left, defaultRect.top,
                    defaultRect.right, defaultRect.bottom);
        }
    }

    /**
     * firstEntered selects k_rilusp, otherwise k_rrlbsp, matching getRankPortraitRect.
     */
    public static void setRankPortraitRect(boolean firstEntered, RectF rectF) {
        if (firstEntered) {
            putRect("k_rilusp", rectF);
        } else {
            putRect("k_rrlbsp", rectF);
        }
    }

    /**
     * Uses the same layering as getRankLocationRect. The firstEntered branch seeds left and top
     * from an older k_rilusp point over computeRankRect(false, true). The other branch uses
     * computeRankRect(true, false), which takes the shorter screen side as width and adds the
     * extra top offset.
     */
    public static RectF getRankPortraitRect(boolean firstEntered) {
        if (firstEntered) {
            RectF defaultRect = computeRankRect(false, true);
            PointF pointF = getPoint("k_rilusp", defaultRect.left, defaultRect.top);
            defaultRect = new RectF(pointF.x, pointF.y, defaultRect.right, defaultRect.bottom);
            return getRect("k_rilusp", defaultRect.left, defaultRect.top, defaultRect.right,
                    defaultRect.bottom);

        } else {
            RectF defaultRect = computeRankRect(true, false);
            return getRect("k_rrlbsp", defaultRect.left, defaultRect.top, defaultRect.right,
                    defaultRect.bottom);
        }
    }

    /**
     * Landscape uses k_reward_info_lusl, otherwise k_rilbsl.
     */
    public static void setRewardInfoRect(boolean forLandscape, RectF rectF) {
        if (forLandscape) {
            putRect("k_reward_info_lusl", rectF);
        } else {
            putRect("k_rilbsl", rectF);
        }
    }

    /**
     * Both branches pass true as computeRewardInfoRect's second argument, which keeps it out of
     * its only non-default branch, so the computed default is -1 on every side. In the
     * non-landscape branch an older k_rilbsl point can still replace left and top before the
     * stored rectangle is read.
     */
    public static RectF getRewardInfoRect(boolean forLandscape) {
        if (forLandscape) {
            RectF defaultRect = computeRewardInfoRect(forLandscape, true);
            return getRect("k_reward_info_lusl", defaultRect.left, defaultRect.top,
                    defaultRect.right, defaultRect.bottom);
        } else {
            RectF defaultRect = computeRewardInfoRect(forLandscape, true);
            PointF pointF = getPoint("k_rilbsl", defaultRect.left, defaultRect.top);
            defaultRect = new RectF(pointF.x, pointF.y, defaultRect.right, defaultRect.bottom);
            return getRect("k_rilbsl", defaultRect.left, defaultRect.top,
                    defaultRect.right, defaultRect.bottom);
        }
    }

    /**
     * Landscape uses k_reward_info_lusp, otherwise k_rilbsp.
     */
    public static void setRewardInfoPortraitRect(boolean forLandscape, RectF rectF) {
        if (forLandscape) {
            putRect("k_reward_info_lusp", rectF);
        } else {
            putRect("k_rilbsp", rectF);
        }
    }

    /**
     * Passes false as computeRewardInfoRect's second argument, so the default depends on
     * forLandscape. True yields left and bottom -1 with top and right as screen fractions. False
     * yields -1 on all sides, which an older k_rilbsp point may then overlay.
     */
    public static RectF getRewardInfoPortraitRect(boolean forLandscape) {
        if (forLandscape) {
            RectF defaultRect = computeRewardInfoRect(forLandscape, false);
            return getRect("k_reward_info_lusp", defaultRect.left, defaultRect.top,
                    defaultRect.right, defaultRect.bottom);
        } else {
            RectF defaultRect = computeRewardInfoRect(forLandscape, false);
            PointF pointF = getPoint("k_rilbsp", defaultRect.left, defaultRect.top);
            defaultRect = new RectF(pointF.x, pointF.y, defaultRect.right, defaultRect.bottom);
            return getRect("k_rilbsp", defaultRect.left, defaultRect.top,
                    defaultRect.right, defaultRect.bottom);
        }
    }

    /**
     * Returns left and top as fractions of the oriented screen size, with right and bottom -1.
     * forLandscape picks the longer side as width: a 1080x2340 screen gives width 2340 and height
     * 1080 for landscape, and the reverse otherwise. A 24 px padding then yields left 24/2340 ≈
     * 0.0103 in landscape.
     */
    private static RectF computeRankRect(boolean isPortrait, boolean forLandscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int screenWidth = SystemUtils.getScreenWidth(context);
        int screenHeight = SystemUtils.getScreenHeight(context);
        int width;
        int height;
        if (forLandscape) {
            width = Math.max(screenWidth, screenHeight);
            height = Math.min(screenWidth, screenHeight);
        } else {
            width = Math.min(screenWidth, screenHeight);
            height = Math.max(screenWidth, screenHeight);
        }

        Resources resources = context.getResources();
        int voiceBtnOffset = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_portrait_offset);
        // The extra vertical offset only applies when isPortrait is set
        int extraTop = isPortrait ? voiceBtnOffset + resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_component_padding) : 0;

        int topMargin = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_top_margin);

        int screenPadding = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_screen_padding);

        // The top offset sums the component top margin, the tools top margin and extraTop. For
        // example, 40 + 16 + 0 = 56 px over a height of 1080 gives top ≈ 0.0519.
        int marginTop = resources.getDimensionPixelOffset(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_componect_top_margin)
                + extraTop + topMargin;
        // Multiplying by 1.0f forces float division; integer division would truncate every
        // fraction to 0.
        return new RectF(screenPadding * 1.0f / width, marginTop * 1.0f / height, -1, -1);
    }

    /**
     * Unlike the other default builders, this divides by the raw screen width and height without
     * swapping them for orientation.
     */
    private static RectF computeRewardInfoRect(boolean isPortrait, boolean forLandscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int screenWidth = SystemUtils.getScreenWidth(context);
        int screenHeight = SystemUtils.getScreenHeight(context);
        Resources resources = context.getResources();
        // Only this combination yields real values: top is the component top margin over the
        // height and right is the cover logo offset over the width, with left and bottom -1.
        // Example: 40 px over 2340 gives top ≈ 0.0171.
        if (isPortrait && !forLandscape) {
            int coverDefaultLogo = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_cover_logo_offset);
            int marginTop = resources.getDimensionPixelOffset(
                    com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_componect_top_margin);
            return new RectF(-1.0F, marginTop * 1.0f / screenHeight, coverDefaultLogo * 1.0F / screenWidth, -1.0F);
        } else {
            // Every other combination returns -1 on all four sides.
            return new RectF(-1.0F, -1.0F, -1.0F, -1.0F);
        }
    }

    /**
     * Stores an empty string rather than removing the key. getPea returns "" either way, and
     * isDonationSetupComplete then reports false.
     */
    public static void clearPea() {
        prefs.edit().putString("k_pea", "").apply();
    }

    /**
     * Removing key_enable_donation makes isDonationEnabled fall back to its default of true.
     * key_show_rank_to_user is written directly here, so GoalFlag and GoalStateFlag are not
     * recomputed, unlike in setShowRankToUser and setDonationGoalEnabled.
     */
    public static void clearDonationSettings() {
        prefs.edit().remove("donation_goal_enable").remove("key_enable_donation")
                .putBoolean("key_show_rank_to_user", false).apply();
    }

    public static String getPea() {
        return prefs.getString("k_pea", "");
    }

    public static String getRdlu() {
        return prefs.getString("k_rdlu", "");
    }

    /**
     * Null and empty input are both stored as "", so a value written here never reads back as
     * null.
     */
    public static void setSsudb(String ssudb) {
        if (TextUtils.isEmpty(ssudb)) {
            ssudb = "";
        }
        prefs.edit().putString("key_ssudb", ssudb).apply();
    }

    public static String getSsudb() {
        return prefs.getString("key_ssudb", "");
    }

    /**
     * The minimum amount is saved first, in its own edit through setMinDonationAmountCent, which
     * also clears the legacy whole-unit key. The other fields follow in one edit, and the
     * donation-enabled flag comes from isPaypalEnabled on the response.
     */
    public static void saveAccountInfo(PaypalAccountResponse.PaypalAccountInfo paypalAccountInfo) {
        setMinDonationAmountCent(paypalAccountInfo.minRewardAmount);
        prefs.edit()
                .putString("key_userId", paypalAccountInfo.userId)
                .putString("key_accountType", paypalAccountInfo.accountType)
                .putString("k_pea", paypalAccountInfo.email)
                .putString("k_rdlu", paypalAccountInfo.donateUrl)
                .putBoolean("key_enable_donation", paypalAccountInfo.isPaypalEnabled()).apply();
    }

    /**
     * Fills the same keys as saveAccountInfo, so whichever of the two runs last decides what
     * getUserId, getPea, getRdlu and isDonationEnabled return. The level field is cast to long and
     * stored as the cent amount.
     */
    public static void saveAccountDetail(PaypalPayResponse.PaypalPayInfo.PaypalPayProfile paypalPayProfile) {
        setMinDonationAmountCent((long) paypalPayProfile.level);
        prefs.edit()
                .putString("key_userId", paypalPayProfile.accountId)
                .putString("key_accountType", paypalPayProfile.address)
                .putString("k_pea", paypalPayProfile.country)
                .putString("k_rdlu", paypalPayProfile.phone)
                .putBoolean("key_enable_donation", paypalPayProfile.isVerified()).apply();
    }

    public static String getUserId() {
        return prefs.getString("key_userId", "");
    }

    public static String getOpenId() {
        return prefs.getString("key_open_id", "");
    }

    public static void setOpenId(String openId) {
        prefs.edit().putString("key_open_id", openId).apply();
    }

    public static String getChannelId() {
        return prefs.getString("key_channel_id", "");
    }

    public static void setChannelId(String channelId) {
        prefs.edit().putString("key_channel_id", channelId).apply();
    }

    /**
     * Returns 40 percent of the longer screen side, truncated, regardless of orientation; a
     * 1080x2340 screen gives (int)(0.4 * 2340) = 936.
     */
    public static int getPanelWidth(Context context) {
        int screenWidth = SystemUtils.getScreenWidth(context);
        int screenHeight = SystemUtils.getScreenHeight(context);
        return (int) (0.4F * Math.max(screenWidth, screenHeight));
    }

    public static int getDonationComponentHeight(Context context) {
        return context.getResources().getDimensionPixelOffset(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.live_tool_donation_component_height);
    }

    public static void setAdUntilDone(boolean adUntilDone) {
        prefs.edit().putBoolean("k_adutld", adUntilDone).apply();
    }

    /**
     * Defaults to true when unset, and isDonationSetupComplete uses the same default.
     */
    public static boolean isAdUntilDone() {
        return prefs.getBoolean("k_adutld", true);
    }

    /**
     * Reads the keys directly with the same defaults as the getters. All four conditions must
     * hold: key_ssudb, k_pea and k_rdlu non-empty and k_adutld true. With nothing stored, k_adutld
     * is true but the strings are empty, so the result is false until those are saved.
     */
    public static boolean isDonationSetupComplete() {
        boolean userIdInValid = TextUtils.isEmpty(prefs.getString("key_ssudb", ""));
        boolean adEnabled = prefs.getBoolean("k_adutld", true);
        boolean accountValid = !TextUtils.isEmpty(prefs.getString("k_pea", ""));
        boolean accountLinkValid = !TextUtils.isEmpty(prefs.getString("k_rdlu", ""));
        return !userIdInValid && adEnabled && accountValid && accountLinkValid;
    }

    /**
     * k_ltg and the old key_ssudb value are read before the listed keys are removed; key_ssudb is
     * among them, so a later read would give "". k_ltg is written back in the same edit, which
     * stores false explicitly if it was absent.
     */
    public static void resetLiveSettings() {
        boolean ltgEnabled = prefs.getBoolean("k_ltg", false);
        String oldSsudb = prefs.getString("key_ssudb", "");
        SharedPreferences.Editor editor = prefs.edit();
        for (String cleared : CLEARED_KEYS) {
            editor.remove(cleared);
        }
        editor.putBoolean("k_ltg", ltgEnabled).apply();
        if (!TextUtils.isEmpty(oldSsudb)) {
            // Only a non-empty previous value leads to a NameRequest, built with a null first
            // argument. requestWithoutRefresh is called on it after the local clear has been
            // applied.
            new NameRequest(null, oldSsudb).requestWithoutRefresh();
        }
    }


    public static void setDonationGoalAmount(float amount) {
        prefs.edit().putFloat("donation_goal_amount", amount).apply();
    }

    public static void setSubGoalAmount(int amount) {
        prefs.edit().putInt("sub_goal_amount", amount).apply();
    }

    /**
     * Defaults to 10.0; the donation goal is a float while the subscription goal is an int
     * defaulting to 20.
     */
    public static float getDonationGoalAmount() {
        return prefs.getFloat("donation_goal_amount", 10.0F);
    }

    public static int getSubGoalAmount() {
        return prefs.getInt("sub_goal_amount", 20);
    }

    /**
     * Both over-screen flags default to false, so this stays false until both have been stored
     * true.
     */
    public static boolean isBothGoalsOverScreen() {
        return isDonationOverScreen() && isSubscriptionOverScreen();
    }

    public static boolean isAnyGoalEnabled() {
        return isDonationGoalEnabled() || isSubGoalEnabled();
    }

    /**
     * GoalStateFlag is true when at least one goal is enabled and the two goals are not both over
     * the screen. For example, with only the donation goal on, it is true if only the donation is
     * over screen and false if both are.
     */
    public static void updateGoalNotifier() {
        boolean goalEnabled = !isBothGoalsOverScreen() && isAnyGoalEnabled();
        GoalStateFlag.getInstance().setState(goalEnabled);
    }

    /**
     * Each of the four goal setters writes with apply first and then recomputes the notifier, so
     * updateGoalNotifier already sees the value just written.
     */
    protected static void setSubscriptionOverScreen(boolean over) {
        prefs.edit().putBoolean("subscription_over_screen", over).apply();
        updateGoalNotifier();
    }

    protected static boolean isSubscriptionOverScreen() {
        return prefs.getBoolean("subscription_over_screen", false);
    }

    protected static void setSubGoalEnabled(boolean enabled) {
        prefs.edit().putBoolean("sub_goal_enable", enabled).apply();
        updateGoalNotifier();
    }

    protected static boolean isSubGoalEnabled() {
        return prefs.getBoolean("sub_goal_enable", false);
    }

    protected static void setDonationOverScreen(boolean over) {
        prefs.edit().putBoolean("donation_over_screen", over).apply();
        updateGoalNotifier();
    }

    protected static boolean isDonationOverScreen() {
        return prefs.getBoolean("donation_over_screen", false);
    }

    protected static void setDonationGoalEnabled(boolean enabled) {
        prefs.edit().putBoolean("donation_goal_enable", enabled).apply();
        updateGoalNotifier();
    }

    protected static boolean isDonationGoalEnabled() {
        return prefs.getBoolean("donation_goal_enable", false);
    }

    /**
     * Older point with default 0.1, 0.1; the goal rectangle getters treat that exact pair as no
     * stored point.
     */
    @Deprecated
    public static PointF getGoalLeftPoint() {
        return getPoint("k_goall", 0.1F, 0.1F);
    }

    @Deprecated
    public static PointF getGoalPortraitPoint() {
        return getPoint("k_goalp", 0.1F, 0.1F);
    }

    /**
     * If the older point equals 0.1, 0.1, the default comes from computeGoalRect with firstEntered
     * passed as its isPortrait argument. Otherwise the point becomes left and top, with right and
     * bottom 0. Both firstEntered variants share the single k_goall point, and a rectangle stored
     * under k_goausll or k_goabsll overrides all of this.
     */
    public static RectF getGoalLandscapeRect(boolean firstEntered) {
        PointF pointF = getGoalLeftPoint();
        RectF defaultRect;
        if (pointF.x == 0.1F && pointF.y == 0.1F) {
            defaultRect = computeGoalRect(firstEntered, true);
        } else {
            defaultRect = new RectF(pointF.x, pointF.y, 0.0F, 0.0F);
        }
        return getRect(firstEntered ? "k_goausll" : "k_goabsll",
                defaultRect.left,
                defaultRect.top,
                defaultRect.right,
                defaultRect.bottom);
    }

    /**
     * Same steps as getGoalLandscapeRect, using the k_goalp point, computeGoalRect(firstEntered,
     * false) and the k_goalusp or k_goalbsp prefix.
     */
    public static RectF getGoalPortraitRect(boolean firstEntered) {
        PointF pointF = getGoalPortraitPoint();
        RectF defaultRect;
        if (pointF.x == 0.1F && pointF.y == 0.1F) {
            defaultRect = computeGoalRect(firstEntered, false);
        } else {
            defaultRect = new RectF(pointF.x, pointF.y, 0.0F, 0.0F);
        }
        return getRect(firstEntered ? "k_goalusp" : "k_goalbsp",
                defaultRect.left,
                defaultRect.top,
                defaultRect.right,
                defaultRect.bottom);
    }

    /**
     * Prefixes match getGoalPortraitRect, as the landscape setter's prefixes match
     * getGoalLandscapeRect.
     */
    public static void setGoalPortraitRect(boolean firstEntered, RectF rectF) {
        if (firstEntered) {
            putRect("k_goalusp", rectF);
        } else {
            putRect("k_goalbsp", rectF);
        }
    }

    public static void setGoalLandscapeRect(boolean firstEntered, RectF rectF) {
        if (firstEntered) {
            putRect("k_goausll", rectF);
        } else {
            putRect("k_goabsll", rectF);
        }
    }

    /**
     * Defaults to true, including after clearDonationSettings removes the key.
     */
    public static boolean isDonationEnabled() {
        return prefs.getBoolean("key_enable_donation", true);
    }

    /**
     * LiveStateFlag becomes !enabled && isRitEnabled(), using the new value for this key and the
     * stored rit value, before this key is written. setRitEnabled derives the same expression, so
     * whichever setter runs last leaves the flag consistent with both stored keys.
     */
    protected static void setLiveNotiEnabled(boolean enabled) {
        boolean notificationEnabled = !enabled && isRitEnabled();
        LiveStateFlag.getInstance().setState(notificationEnabled);
        prefs.edit().putBoolean("key_live_noti", enabled).apply();
    }

    /**
     * Defaults to true, as does isRitEnabled, so with neither key stored the derived LiveStateFlag
     * value would be false.
     */
    protected static boolean isLiveNotiEnabled() {
        return prefs.getBoolean("key_live_noti", true);
    }

    protected static void setRitEnabled(boolean enabled) {
        boolean liveNotiEnabled = isLiveNotiEnabled();
        boolean goalEnabled = !liveNotiEnabled && enabled;
        LiveStateFlag.getInstance().setState(goalEnabled);
        prefs.edit().putBoolean("key_ritu", enabled).apply();
    }

    protected static boolean isRitEnabled() {
        return prefs.getBoolean("key_ritu", true);
    }

    public static void setMessageRobot(boolean enable) {
        prefs.edit().putBoolean("key_message_robot", enable).apply();
    }

    /**
     * Defaults to false, while the subscribe, reward and welcome message flags below default to
     * true.
     */
    public static boolean isMessageRobot() {
        return prefs.getBoolean("key_message_robot", false);
    }

    public static void setRobotSendSubscribeMsg(boolean enable) {
        prefs.edit().putBoolean("key_robot_send_subscribe_msg", enable).apply();
    }

    public static boolean isRobotSendSubscribeMsg() {
        return prefs.getBoolean("key_robot_send_subscribe_msg", true);
    }

    public static void setRobotSendRewardMsg(boolean enable) {
        // The getter reads the same key string, so both must change together or stored values are
        // lost.
        prefs.edit().putBoolean("key_robot_send_rewrad_msg", enable).apply();
    }

    public static boolean isRobotSendRewardMsg() {
        return prefs.getBoolean("key_robot_send_rewrad_msg", true);
    }

    public static void setRobotSendWelcomeMsg(boolean enable) {
        prefs.edit().putBoolean("key_robot_send_welcome_msg", enable).apply();
    }

    public static boolean isRobotSendWelcomeMsg() {
        return prefs.getBoolean("key_robot_send_welcome_msg", true);
    }


    public static void setRobotChannelId(String channelId) {
        prefs.edit().putString("key_robot_channel_id", channelId).apply();
    }

    /**
     * With no stored value, isSpecified yields the literal YOUR_ROBOT_CHANNEL_ID and otherwise "".
     */
    public static String getRobotChannelId(boolean isSpecified) {
        String defaultId = isSpecified ? "YOUR_ROBOT_CHANNEL_ID" : "";
        return prefs.getString("key_robot_channel_id", defaultId);
    }


    public static boolean isRobotReauthorize() {
        return prefs.getBoolean("key_robot_reauthorize", false);
    }

    public static void setRobotReauthorize(boolean reauthorize) {
        prefs.edit().putBoolean("key_robot_reauthorize", reauthorize).apply();
    }

    /**
     * Only status 3 counts as granted; the default 1 and any other value return false.
     */
    public static boolean isVipGranted() {
        int vipStatus = prefs.getInt("key_vip_status", 1);
        return vipStatus == 3;
    }

    public static void setVipStatus(int status) {
        prefs.edit().putInt("key_vip_status", status).apply();
    }

    public static void setVipRejectTimestamp(long timestamp) {
        prefs.edit().putLong("key_vip_reject_ts", timestamp).apply();
    }

    /**
     * Returns 0 when never set.
     */
    public static long getVipRejectTimestamp() {
        return prefs.getLong("key_vip_reject_ts", 0);
    }

    public static int getVipStatus() {
        return prefs.getInt("key_vip_status", 1);
    }

    public static void markRequestVipClicked() {
        prefs.edit().putBoolean("key_request_vip_clicked", true).apply();
    }

    public static boolean isRequestVipClicked() {
        return prefs.getBoolean("key_request_vip_clicked", false);
    }

    /**
     * Stops once the stored count exceeds 2, so the counter moves 0, 1, 2, 3 and then stays at 3.
     */
    public static void incrementVipToastCheckCount() {
        int count = prefs.getInt("key_vip_toast_check_count", 0);
        if (count > 2) {
            return;
        }
        prefs.edit().putInt("key_vip_toast_check_count", count + 1).apply();
    }

    /**
     * True only when the count is exactly 2, so it is false before the second increment and again
     * after the third.
     */
    public static boolean isVipToastCheckCountReached() {
        int count = prefs.getInt("key_vip_toast_check_count", 0);
        return count == 2;
    }

    public static boolean isVipGrantedTipsShown() {
        return prefs.getBoolean("key_vip_granted_tips_showed", false);
    }

    public static void markVipGrantedTipsShown() {
        prefs.edit().putBoolean("key_vip_granted_tips_showed", true).apply();
    }

    public static boolean isVipGrantFailedTipsShown() {
        return prefs.getBoolean("key_vip_grant_failed_tips_showed", false);
    }

    public static void setVipGrantFailedTipsShown(boolean shown) {
        prefs.edit().putBoolean("key_vip_grant_failed_tips_showed", shown).apply();
    }

    public static void markVipGuideApplied() {
        prefs.edit().putBoolean("key_vip_guide_applied", true).apply();
    }

    public static boolean isVipGuideApplied() {
        return prefs.getBoolean("key_vip_guide_applied", false);
    }

    /**
     * The fallback is fetched from LiveSettings on every call, even when a value is stored.
     * key_vip_email is in CLEARED_KEYS, so after a reset this returns that fallback again.
     */
    public static String getVipEmail() {
        return prefs.getString("key_vip_email",
                LiveSettings.getInstance().getLiveChannelUrl());
    }

    public static void setVipEmail(String email) {
        prefs.edit().putString("key_vip_email", email).apply();
    }

    /**
     * A null member stores "" for both keys, which getVipOftenPlay reads back as null.
     */
    public static void setVipOftenPlay(MemberResponse.MemberInfo memberInfo) {
        prefs.edit().putString("key_vip_often_play_id", memberInfo == null ? "" : memberInfo.id)
                .putString("key_vip_often_play_name", memberInfo == null ? "" : memberInfo.nickname).apply();
    }

    /**
     * Needs both id and name non-empty; a half-written pair returns null. The rebuilt member
     * carries only id and nickname, with null as the third constructor argument.
     */
    public static MemberResponse.MemberInfo getVipOftenPlay() {
        String id = prefs.getString("key_vip_often_play_id", "");
        String name = prefs.getString("key_vip_often_play_name", "");
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
            return null;
        }
        return new MemberResponse.MemberInfo(id, name, null);
    }

    public static void setVipNotes(String notes) {
        prefs.edit().putString("key_vip_notes", notes).apply();
    }

    public static String getVipNotes() {
        return prefs.getString("key_vip_notes", "");
    }

    public static String getVipFbAccount() {
        return prefs.getString("key_vip_fb_account", "");
    }

    public static void setVipFbAccount(String fb) {
        prefs.edit().putString("key_vip_fb_account", fb).apply();
    }

    public static void setLiveEmbed(boolean liveEmbed) {
        prefs.edit().putBoolean("key_live_embed", liveEmbed).apply();
    }

    /**
     * Defaults to true, and resetLiveSettings restores this default because key_live_embed is in
     * CLEARED_KEYS.
     */
    public static boolean isLiveEmbed() {
        return prefs.getBoolean("key_live_embed", true);
    }

    /**
     * True until the first YouTube live of this install has gone on air.
     */
    public static boolean isFirstLive() {
        return prefs.getBoolean("key_first_live", true);
    }

    public static void setFirstLive(boolean firstLive) {
        prefs.edit().putBoolean("key_first_live", firstLive).apply();
    }

    public static boolean isLiveEmbedErrorShown() {
        return prefs.getBoolean("key_live_embed_error_showed", false);
    }

    public static void setLiveEmbedErrorShown(boolean shown) {
        prefs.edit().putBoolean("key_live_embed_error_showed", shown).apply();
    }

    public static void setLiveInfoLanRect(RectF rectF) {
        putRect("key_live_info_location_lan", rectF);
    }

    /**
     * Both live-info getters take their default from computeLiveInfoRect(false), which uses the
     * shorter screen side as width. The rectangle stored under each one's own key overrides it.
     */
    public static RectF getLiveInfoLanRect() {
        RectF defaultRect = computeLiveInfoRect(false);
        return getRect("key_live_info_location_lan", defaultRect.left, defaultRect.top, defaultRect.right, defaultRect.bottom);
    }

    public static void setLiveInfoPortRect(RectF rectF) {
        putRect("key_live_info_location_port", rectF);
    }

    public static RectF getLiveInfoPortRect() {
        RectF defaultRect = computeLiveInfoRect(false);
        return getRect("key_live_info_location_port", defaultRect.left, defaultRect.top, defaultRect.right, defaultRect.bottom);
    }

    /**
     * Returns left and top as screen fractions, with right and bottom -1. The isPortrait branch
     * uses the component top margin alone. The other branch stacks component padding, that margin
     * and twice the screen padding: 12 + 40 + 2×16 = 84 px over a height of 1080 gives top ≈
     * 0.0778.
     */
    private static RectF computeGoalRect(boolean isPortrait, boolean forLandscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int screenWidth = SystemUtils.getScreenWidth(context);
        int screenHeight = SystemUtils.getScreenHeight(context);
        int width;
        int height;
        if (forLandscape) {
            width = Math.max(screenWidth, screenHeight);
            height = Math.min(screenWidth, screenHeight);
        } else {
            width = Math.min(screenWidth, screenHeight);
            height = Math.max(screenWidth, screenHeight);
        }

        Resources resources = context.getResources();
        RectF ret;
        int screenPadding;
        int topMargin;
        int searchEditFramePadding;
        int marginTop;
        int goalPadding;

        if (isPortrait) {
            screenPadding = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_screen_padding);
            topMargin = resources.getDimensionPixelOffset(
                    com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_componect_top_margin);
            ret = new RectF(screenPadding * 1.0F / width, topMargin * 1.0F / height, -1.0F, -1.0F);
        } else {
            screenPadding = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_screen_padding);
            searchEditFramePadding = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_component_padding);
            marginTop = resources.getDimensionPixelOffset(
                    com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_componect_top_margin);
            goalPadding = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_screen_padding);
            ret = new RectF(screenPadding * 1.0F / width, (searchEditFramePadding + marginTop + 2 * goalPadding) * 1.0F / height, -1.0F, -1.0F);
        }

        return ret;
    }


    /**
     * Left is the screen padding over the oriented width and top is the component top margin over
     * the oriented height, the same as computeGoalRect's isPortrait branch.
     */
    private static RectF computeLiveInfoRect(boolean forLandscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int screenWidth = SystemUtils.getScreenWidth(context);
        int screenHeight = SystemUtils.getScreenHeight(context);
        int width;
        int height;
        if (forLandscape) {
            width = Math.max(screenWidth, screenHeight);
            height = Math.min(screenWidth, screenHeight);
        } else {
            width = Math.min(screenWidth, screenHeight);
            height = Math.max(screenWidth, screenHeight);
        }

        Resources resources = context.getResources();
        int screenPadding = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_screen_padding);
        int marginTop = resources.getDimensionPixelOffset(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_componect_top_margin);
        return new RectF(screenPadding * 1.0F / width, marginTop * 1.0F / height, -1.0F, -1.0F);
    }

    /**
     * The boolean is appended as text, giving the keys key_rivh_true and key_rivh_false.
     */
    public static void setRivHeight(boolean isLandscape, int height) {
        prefs.edit()
                .putInt("key_rivh_" + isLandscape, height)
                .apply();
    }

    /**
     * With no stored height, landscape falls back to the large bottom button height and portrait
     * to the donation component height, both in pixels.
     */
    public static int getRivHeight(boolean isLandscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int defaultHeight;
        if (isLandscape) {
            defaultHeight = context.getResources().getDimensionPixelOffset(
                    com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.screen_bottom_large_btn_height);
        } else {
            defaultHeight = context.getResources().getDimensionPixelOffset(
                    com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.live_tool_donation_component_height);
        }
        return prefs.getInt("key_rivh_" + isLandscape,
                defaultHeight);
    }


    /**
     * Computed from dimensions on each call and never stored. Unlike the fraction-based
     * rectangles, these are pixel offsets, with -1 on the sides each branch does not fill.
     * Landscape fills top and right from the chat view margins; portrait fills left with the
     * screen padding and bottom with the chat bottom margin.
     */
    public static RectF getChatViewRect(boolean isLandscape) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        Resources resources = context.getResources();
        int screenPadding = resources.getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_screen_padding);
        int chatViewMarginTop = resources.getDimensionPixelOffset(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_chat_view_margin_top);
        int chatViewMarginLeft = resources.getDimensionPixelOffset(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_chat_view_margin_left);
        int chatViewMarginBottom = resources.getDimensionPixelOffset(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_tools_chat_view_margin_bottom);
        RectF ret;
        if (isLandscape) {
            ret = new RectF(-1, chatViewMarginTop, chatViewMarginLeft, -1);
        } else {
            ret = new RectF(screenPadding, -1, -1, chatViewMarginBottom);
        }
        return ret;
    }


    public static void setRcyffEnabled(boolean flag) {
        prefs.edit().putBoolean("k_rcyff", flag).apply();
    }

    public static boolean isRcyffEnabled() {
        return prefs.getBoolean("k_rcyff", false);
    }

    public static boolean isYtbSubscribeGuideShown() {
        return prefs.getBoolean("key_show_ytb_subscribe_guide_dialog", false);
    }

    public static void setYtbSubscribeGuideShown(boolean shown) {
        prefs.edit().putBoolean("key_show_ytb_subscribe_guide_dialog", shown).apply();
    }

    public static boolean isNewMsgAudioEnabled() {
        return prefs.getBoolean("key_new_msg_audio_", false);
    }

    public static void setNewMsgAudioEnabled(boolean enable) {
        prefs.edit().putBoolean("key_new_msg_audio_", enable).apply();
    }

    /**
     * Defaults to 5 when unset; the donation counterpart defaults to 3.
     */
    public static int getNewMsgAudioSubscribe() {
        return prefs.getInt("key_new_msg_audio_subscribe", 5);
    }

    public static void setNewMsgAudioSubscribe(int value) {
        prefs.edit().putInt("key_new_msg_audio_subscribe", value).apply();
    }

    public static int getNewMsgAudioDonation() {
        return prefs.getInt("key_new_msg_audio_donation", 3);
    }

    public static void setNewMsgAudioDonation(int value) {
        prefs.edit().putInt("key_new_msg_audio_donation", value).apply();
    }

    public static int getPpAlarms() {
        return prefs.getInt("k_ppalms", 0);
    }

    public static void setPpAlarms(int ppAlarms) {
        prefs.edit().putInt("k_ppalms", ppAlarms).apply();
    }

    /**
     * Defaults to true, so the off-to-on step in setSreEnabled only runs after k_sre has been
     * stored false.
     */
    public static boolean isSreEnabled() {
        return prefs.getBoolean("k_sre", true);
    }

    /**
     * Turning k_sre from off to on also sets k_tra true, before k_sre is written. Switching it
     * off, or setting it on when already on, leaves k_tra unchanged.
     */
    public static void setSreEnabled(boolean enabled) {
        boolean sreEnabled = isSreEnabled();
        if (!sreEnabled && enabled) {
            setTraEnabled(true);
        }
        prefs.edit().putBoolean("k_sre", enabled).apply();
    }

    public static boolean isTraEnabled() {
        return prefs.getBoolean("k_tra", false);
    }

    public static void setTraEnabled(boolean enabled) {
        prefs.edit().putBoolean("k_tra", enabled).apply();
    }

    /**
     * Defaults to 0; k_tgv is in CLEARED_KEYS, so resetLiveSettings brings it back to 0.
     */
    public static float getTgv() {
        return prefs.getFloat("k_tgv", 0f);
    }

    public static void setTgv(float tgv) {
        prefs.edit().putFloat("k_tgv", tgv).apply();
    }
}
