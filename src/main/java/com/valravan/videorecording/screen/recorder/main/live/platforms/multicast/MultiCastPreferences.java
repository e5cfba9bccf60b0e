/*
 * Keeps the multicast live settings in the private SharedPreferences file "sp_multi_live", reached
 * through a BasePrefs. That BasePrefs looks the file up from the application context each time it
 * is accessed. One lazily created instance is shared by all callers. Each getter reads its key
 * with a fixed default, and the matching setter writes the same key. The two LiveSettings
 * overrides read keys that are written by setters with unrelated names, so callers have to pair
 * them by key rather than by name.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;

/**
 * Preferences of multicast live, stored in "sp_multi_live".
 */
public class MultiCastPreferences extends  LiveSettings {
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile MultiCastPreferences instance;

    /**
     * Both getResolution and setResolution use this field, so the resolution is stored under the
     * string value "k_lr", not under the field's name.
     */
    private static String k_gl = "k_lr";
    private static String k_lnsc = "k_lnsc";
    private static String k_lnsli = "k_lnsli";
    private static String k_lnla = "k_lnla";
    private static String k_iytbchecked = "k_iytbchecked";
    private static String k_ifbchecked = "k_ifbchecked";
    private static String k_itwitchchecked = "k_itwitchchecked";
    private static String k_isytbapplytoall = "k_isytbapplytoall";
    private static String k_isfbapplytoall = "k_isfbapplytoall";
    private static String k_istwitchapplytoall = "k_istwitchapplytoall";
    private static String k_nsge = "k_nsge";
    private static String k_nsomge = "k_nsomge";
    private static String k_sfpm = "k_sfpm";
    /**
     * getPreferences fetches the file from DuRecorderApplication.getAppContext() on every access
     * instead of caching it, so every accessor depends on that context being available when it
     * runs.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_multi_live", Context.MODE_PRIVATE);
        }
    };

    /**
     * @return {@link MultiCastPreferences}
     */
    public static MultiCastPreferences getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (MultiCastPreferences.class) {
                if (instance == null) {
                    instance = new MultiCastPreferences();
                }
            }
        }
        return instance;
    }

    public String getResolution() {
        // Falls back to ResolutionHelper's default when nothing is stored. The default is not
        // written back, so it is computed again on every read until setResolution is called.
        return prefs.getString(k_gl, ResolutionHelper.getDefaultResolution());
    }

    public void setNotifyStartCheck(boolean b) {
        prefs.putBoolean(k_lnsc, b);
    }

    @Override
    public boolean isLiveActive() {
        // Reads the key that setNotifyStartCheck writes. It is false until that setter stores
        // true.
        return prefs.getBoolean(k_lnsc, false);
    }

    public void setResolution(String r) {
        prefs.putString(k_gl, r);
    }

    public void setNotifyLiveInfo(boolean b) {
        prefs.putBoolean(k_lnsli, b);
    }

    @Override
    public boolean isPauseAllowed() {
        // Reads the key that setNotifyLiveInfo writes, and defaults to false.
        return prefs.getBoolean(k_lnsli, false);
    }

    public boolean isNotifyLiveAuth() {
        // Defaults to true, so a fresh store reports this as enabled until
        // setNotifyLiveAuth(false) is called.
        return prefs.getBoolean(k_lnla, true);
    }

    public void setNotifyLiveAuth(boolean b) {
        prefs.putBoolean(k_lnla, b);
    }

    public boolean isYoutubeChecked() {
        // The platform-checked flags default to false, so a fresh store has no platform selected.
        return prefs.getBoolean(k_iytbchecked, false);
    }

    public void setYoutubeChecked(boolean iytbChecked) {
        prefs.putBoolean(k_iytbchecked, iytbChecked);
    }

    public boolean isFacebookChecked() {
        return prefs.getBoolean(k_ifbchecked, false);
    }

    public void setFacebookChecked(boolean isfbChecked) {
        prefs.putBoolean(k_ifbchecked, isfbChecked);
    }

    public boolean isTwitchChecked() {
        return prefs.getBoolean(k_itwitchchecked, false);
    }

    public void setTwitchChecked(boolean isTwitchChecked) {
        prefs.putBoolean(k_itwitchchecked, isTwitchChecked);
    }

    public boolean isYoutubeApplyToAll() {
        // The apply-to-all flags default to true. The Facebook editor shows isFacebookApplyToAll
        // as its checkbox's starting state.
        return prefs.getBoolean(k_isytbapplytoall, true);
    }

    public void setYoutubeApplyToAll(boolean isytbApplyToAll) {
        prefs.putBoolean(k_isytbapplytoall, isytbApplyToAll);
    }

    public boolean isFacebookApplyToAll() {
        return prefs.getBoolean(k_isfbapplytoall, true);
    }

    public void setFacebookApplyToAll(boolean isfbApplyToAll) {
        prefs.putBoolean(k_isfbapplytoall, isfbApplyToAll);
    }

    public boolean isTwitchApplyToAll() {
        return prefs.getBoolean(k_istwitchapplytoall, true);
    }

    public void setTwitchApplyToAll(boolean isTwitchApplyToAll) {
        prefs.putBoolean(k_istwitchapplytoall, isTwitchApplyToAll);
    }

    public boolean isNotifyGoEnabled() {
        // The notification and floating-menu flags also default to true when nothing is stored.
        return prefs.getBoolean(k_nsge, true);
    }

    public void setNotifyGoEnabled(boolean enabled) {
        prefs.putBoolean(k_nsge, enabled);
    }

    public boolean isNotifyOtherGoEnabled() {
        return prefs.getBoolean(k_nsomge, true);
    }

    public void setNotifyOtherGoEnabled(boolean enabled) {
        prefs.putBoolean(k_nsomge, enabled);
    }

    public boolean isShowFloatingMenu() {
        return prefs.getBoolean(k_sfpm, true);
    }

    public void setShowFloatingMenu(boolean b) {
        prefs.putBoolean(k_sfpm, b);
    }
}
