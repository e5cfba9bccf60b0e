/*
 * Drives both variants of each setting group at once: every setter writes two LiveToolsPrefs flags
 * with the same value, and each getter reports true when either flag is set. The secondary and
 * quaternary getters also require a non-empty getPea() value, so without it they read false
 * whatever the flags hold. Pause readiness is delegated to the multicast or the single-platform
 * preferences.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;

public class LiveSettingCombined extends LiveToolsPrefs implements LiveSetting {

    /**
     * Created when the class loads; getInstance() always returns this same object.
     */
    private static LiveSettingCombined instance = new LiveSettingCombined();

    public static LiveSettingCombined getInstance() {
        return instance;
    }

    @Override
    public void setPrimaryEnabled(boolean enabled) {
        setLiveNotiEnabled(enabled);
        setRitEnabled(enabled);
    }

    @Override
    public boolean isPrimaryEnabled() {
        // OR of the two flags: notification off with Rit on still reads true, and only both off
        // gives false, which setPrimaryEnabled(false) produces.
        return isLiveNotiEnabled() || isRitEnabled();
    }

    @Override
    public void setSecondaryEnabled(boolean enabled) {
        setShowRankToAnchor(enabled);
        setShowRankToUser(enabled);
    }

    @Override
    public boolean isSecondaryEnabled() {
        return hasStreamUrl() && (isShowRankToAnchor() || isShowRankToUser() );
    }

    @Override
    public void setTertiaryEnabled(boolean enabled) {
        setSubscriptionOverScreen(enabled);
        setSubGoalEnabled(enabled);
    }

    @Override
    public boolean isTertiaryEnabled() {
        return isSubscriptionOverScreen() || isSubGoalEnabled();
    }

    @Override
    public void setQuaternaryEnabled(boolean enabled) {
        setDonationOverScreen(enabled);
        setDonationGoalEnabled(enabled);
    }

    @Override
    public boolean isQuaternaryEnabled() {
        return hasStreamUrl() && (isDonationOverScreen() || isDonationGoalEnabled());
    }

    @Override
    @Deprecated
    public boolean isForced() {
        return false;
    }

    @Override
    public boolean isPlatformReady(boolean isMulticast) {
        if (isMulticast){
            return MultiCastPreferences.getInstance().isPauseAllowed();
        }
        return LiveSettings.getInstance().isPauseAllowed();
    }

    /**
     * True only when getPea() is neither null nor empty, since TextUtils.isEmpty covers both
     * cases.
     */
    private boolean hasStreamUrl(){
        return !TextUtils.isEmpty(getPea());
    }
}
