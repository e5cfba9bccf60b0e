/*
 * Keeps Twitch live-stream preferences in a private shared-preferences file, reached through one
 * lazily created instance. Each setter writes one key, and its getter reads that key back with a
 * default when it is unset. The two LiveSettings overrides read flags written by setters with
 * other names: isLiveActive reads what setScreenNotify stores, and isPauseAllowed reads what
 * setLiveNotifyShown stores.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;

public class TwitchLiveSettings extends LiveSettings {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built
     * instance.
     */
    private static volatile TwitchLiveSettings instance = null;
    /**
     * Static and shared by every caller. getPreferences looks up the "sp_twitch_live" file through
     * the application context on each call, so that context must exist before any setting is read
     * or written.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_twitch_live", Context.MODE_PRIVATE);
        }
    };

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock keeps two racing threads from each building one.
     */
    public static TwitchLiveSettings getInstance() {
        if (instance == null) {
            synchronized (TwitchLiveSettings.class) {
                if (instance == null) {
                    instance = new TwitchLiveSettings();
                }
            }
        }
        return instance;
    }

    public String getResolution() {
        return prefs.getString("k_lr", ResolutionHelper.getDefaultResolution());
    }

    public boolean isAutoLiveEnabled() {
        return prefs.getBoolean("k_lnla", true);
    }

    public void setScreenNotify(boolean shouldNotify) {
        prefs.putBoolean("k_lnsc", shouldNotify);
    }

    @Override
    public boolean isLiveActive() {
        return prefs.getBoolean("k_lnsc", false);
    }

    public void setResolution(String resolution) {
        prefs.putString("k_lr", resolution);
    }

    public void setLiveNotifyShown(boolean shown) {
        prefs.putBoolean("k_lnsli", shown);
    }

    @Override
    public boolean isPauseAllowed() {
        return prefs.getBoolean("k_lnsli", false);
    }

    public void setAutoLive(boolean enabled) {
        prefs.putBoolean("k_lnla", enabled);
    }

    /**
     * A null or empty link is passed on as null, never as an empty string; setCategory does the
     * same.
     */
    public void setStreamLink(String link) {
        if (!TextUtils.isEmpty(link)) {
            prefs.putString("k_lsl", link);
        } else {
            prefs.putString("k_lsl", null);
        }
    }

    public String getStreamLink() {
        return prefs.getString("k_lsl", null);
    }

    public void setCategory(String category) {
        if (!TextUtils.isEmpty(category)) {
            prefs.putString("k_lcateg", category);
        } else {
            prefs.putString("k_lcateg", null);
        }
    }

    public String getCategory() {
        return prefs.getString("k_lcateg", null);
    }

    public void setStreamToken(String token) {
        prefs.putString("k_lccsstkn", token);
    }

    /**
     * The token and chat info default to an empty string, unlike the link and category getters,
     * which default to null.
     */
    public String getStreamToken() {
        return prefs.getString("k_lccsstkn", "");
    }

    public void setCheckInterval(long interruptTime) {
        prefs.putLong("k_lci", interruptTime);
    }

    public long getCheckInterval() {
        return prefs.getLong("k_lci", 10L);
    }

    public void setChatInfo(String chatInfo) {
        prefs.putString("k_clit", chatInfo);
    }

    public String getChatInfo() {
        return prefs.getString("k_clit", "");
    }
}
