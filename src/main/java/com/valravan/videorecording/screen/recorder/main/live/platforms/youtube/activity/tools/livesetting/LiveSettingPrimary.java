/*
 * Maps each setting group to a single LiveToolsPrefs flag: live notification, rank shown to
 * anchor, subscription over screen and donation over screen. Setters write that one flag and
 * getters return it. The secondary and quaternary getters also return false whenever getPea() is
 * null or empty. isForced is false, and pause readiness comes from the multicast or
 * single-platform preferences.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;

public class LiveSettingPrimary extends LiveToolsPrefs implements LiveSetting {

    /**
     * Created when the class loads; getInstance() returns this one object.
     */
    private static LiveSettingPrimary instance = new LiveSettingPrimary();

    public static LiveSettingPrimary getInstance() {
        return instance;
    }

    @Override
    public void setPrimaryEnabled(boolean enabled) {
        setLiveNotiEnabled(enabled);
    }

    @Override
    public boolean isPrimaryEnabled() {
        return isLiveNotiEnabled();
    }

    @Override
    public void setSecondaryEnabled(boolean enabled) {
        setShowRankToAnchor(enabled);
    }

    @Override
    public boolean isSecondaryEnabled() {
        return hasStreamUrl() && isShowRankToAnchor();
    }

    @Override
    public void setTertiaryEnabled(boolean enabled) {
        setSubscriptionOverScreen(enabled);
    }

    @Override
    public boolean isTertiaryEnabled() {
        return isSubscriptionOverScreen();
    }

    @Override
    public void setQuaternaryEnabled(boolean enabled) {
        setDonationOverScreen(enabled);
    }

    @Override
    public boolean isQuaternaryEnabled() {
        // Example: donation over screen set true but getPea() empty gives false, while the stored
        // flag itself stays true.
        return hasStreamUrl() && isDonationOverScreen();
    }

    @Override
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

    private boolean hasStreamUrl(){
        return !TextUtils.isEmpty(getPea());
    }
}
