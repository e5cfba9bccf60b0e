/*
 * Mirrors the primary mapping with the other flag of each pair: Rit, rank shown to user,
 * subscription goal and donation goal. Each setter writes one flag and each getter reads it back,
 * except that the secondary and quaternary getters also need a non-empty getPea() value. isForced
 * returns true here, unlike the other two implementations. Pause readiness again depends on
 * whether the broadcast is multicast.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;

public class LiveSettingSecondary extends LiveToolsPrefs implements LiveSetting {

    /**
     * Single shared instance, created when the class loads.
     */
    private static LiveSettingSecondary instance = new LiveSettingSecondary();

    public static LiveSettingSecondary getInstance() {
        return instance;
    }

    @Override
    public void setPrimaryEnabled(boolean enabled) {
        setRitEnabled(enabled);
    }

    @Override
    public boolean isPrimaryEnabled() {
        return isRitEnabled();
    }

    @Override
    public void setSecondaryEnabled(boolean enabled) {
        setShowRankToUser(enabled);
    }

    @Override
    public boolean isSecondaryEnabled() {
        // Short-circuits: with getPea() empty the rank flag is not read at all and the result is
        // false.
        return hasStreamUrl() && isShowRankToUser();
    }

    @Override
    public void setTertiaryEnabled(boolean enabled) {
        setSubGoalEnabled(enabled);
    }

    @Override
    public boolean isTertiaryEnabled() {
        return isSubGoalEnabled();
    }

    @Override
    public void setQuaternaryEnabled(boolean enabled) {
        setDonationGoalEnabled(enabled);
    }

    @Override
    public boolean isQuaternaryEnabled() {
        return hasStreamUrl() && isDonationGoalEnabled();
    }

    @Override
    public boolean isForced() {
        return true;
    }

    @Override
    public boolean isPlatformReady(boolean isMulticast) {
        if (isMulticast){
            return MultiCastPreferences.getInstance().isPauseAllowed();
        }
        return LiveSettings.getInstance().isPauseAllowed();
    }

    private boolean hasStreamUrl(){
        return !TextUtils.isEmpty(getPea());
    }
}
