/*
 * Persists Facebook live settings in the private preferences file sp_fb_live through one static
 * BasePrefs. Access goes through a lazily created singleton, but the storage is static, so static
 * and instance methods read and write the same file. Some keys are shared between differently
 * named methods: setLiveNotifySent feeds isLiveActive and setLiveNotifyListed feeds
 * isPauseAllowed, so changing one key affects both sides.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;

public class FacebookPrefs extends LiveSettings {

    /**
     * These strings are the names stored in the file; changing one orphans values saved under the
     * old name.
     */
    private static final String KEY_LRI = "k_lr";
    private static final String KEY_LNLA = "k_lnla";
    private static final String KEY_LNSC = "k_lnsc";
    private static final String KEY_LNSLI = "k_lnsli";

    private static final String KEY_LPS = "k_ps";
    private static final String KEY_LSL = "k_lsl";
    private static final String KEY_LTGT = "k_ltgt";
    private static final String KEY_LGT = "k_lgt";
    private static final String KEY_LRECUID = "k_lrecuid";
    private static final String KEY_LCI = "k_lci";
    private static final String KEY_FB_BDUSS = "k_fbds";

    private static FacebookPrefs instance;

    private static BasePrefs prefs;

    static {
        // The application context is fetched inside getPreferences on each call, not when this
        // object is built at class load.
        prefs = new BasePrefs() {
            @Override
            protected SharedPreferences getPreferences() {
                return DuRecorderApplication.getAppContext().getSharedPreferences("sp_fb_live", Context.MODE_PRIVATE);
            }
        };
    }

    /**
     * Synchronizing on the class object means concurrent first calls share one instance.
     */
    public static FacebookPrefs getInstance() {
        synchronized (FacebookPrefs.class) {
            if (instance == null) {
                instance = new FacebookPrefs();
            }
            return instance;
        }
    }

    public String getResolution() {
        // Falls back to the default resolution from ResolutionHelper until setResolution stores a
        // value.
        return prefs.getString(KEY_LRI, ResolutionHelper.getDefaultResolution());
    }

    public boolean isLiveNotifyAllowed() {
        // Notifications are allowed by default: this stays true until setLiveNotifyAllowed(false)
        // is stored.
        return prefs.getBoolean(KEY_LNLA, true);
    }

    public void setLiveNotifySent(boolean ltAll) {
        prefs.putBoolean(KEY_LNSC, ltAll);
    }

    @Override
    public boolean isLiveActive() {
        // Reads the flag written by setLiveNotifySent; false when it was never set.
        return prefs.getBoolean(KEY_LNSC, false);
    }

    public void setResolution(String resolution) {
        prefs.putString(KEY_LRI, resolution);
    }

    public void setPrivacy(String ps) {
        prefs.putString(KEY_LPS, ps);
    }

    public String getPrivacy() {
        return prefs.getString(KEY_LPS, "EVERYONE");
    }

    public void setLiveNotifyListed(boolean ltHost) {
        prefs.putBoolean(KEY_LNSLI, ltHost);
    }

    @Override
    public boolean isPauseAllowed() {
        // Reads the flag written by setLiveNotifyListed, defaulting to false.
        return prefs.getBoolean(KEY_LNSLI, false);
    }

    public void setLiveNotifyAllowed(boolean lnap) {
        prefs.putBoolean(KEY_LNLA, lnap);
    }

    public void setLiveSessionLink(String lsl) {
        // Empty input is normalised to null before storing, so an empty string is never saved
        // under this key.
        if (!TextUtils.isEmpty(lsl)) {
            prefs.putString(KEY_LSL, lsl);
        } else {
            prefs.putString(KEY_LSL, null);
        }
    }

    public String getLiveSessionLink() {
        return prefs.getString(KEY_LSL, null);
    }

    public void setLiveTarget(String target) {
        // Empty targets are stored as null, the same rule as the session link.
        if (!TextUtils.isEmpty(target)) {
            prefs.putString(KEY_LTGT, target);
        } else {
            prefs.putString(KEY_LTGT, null);
        }
    }

    public String getLiveTarget() {
        return prefs.getString(KEY_LTGT, null);
    }

    public void setLiveGroupTarget(String groups) {
        // Same empty-to-null rule for the group list string.
        if (!TextUtils.isEmpty(groups)) {
            prefs.putString(KEY_LGT, groups);
        } else {
            prefs.putString(KEY_LGT, null);
        }
    }

    public String getLiveGroupTarget() {
        return prefs.getString(KEY_LGT, null);
    }

    public void setRecordUserId(String recUserId) {
        prefs.putString(KEY_LRECUID, recUserId);
    }

    public String getRecordUserId() {
        return prefs.getString(KEY_LRECUID, null);
    }

    public void setLiveCheckInterval(long checkInterval) {
        prefs.putLong(KEY_LCI, checkInterval);
    }

    public long getLiveCheckInterval() {
        // Defaults to 30 when no interval was saved; the unit is whatever the caller of
        // setLiveCheckInterval uses.
        return prefs.getLong(KEY_LCI, 30L);
    }

    /**
     * Static, unlike the other setters, so it needs no getInstance call; it writes the same shared
     * storage.
     */
    public static void setBduss(String status) {
        prefs.putString(KEY_FB_BDUSS, status);
    }

    public static String getBduss() {
        return prefs.getString(KEY_FB_BDUSS, null);
    }
}
