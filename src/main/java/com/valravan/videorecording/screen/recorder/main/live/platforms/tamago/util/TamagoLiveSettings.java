/*
 * Stores Tamago live settings in their own private SharedPreferences file, reached through a
 * lazily created singleton. It holds the stream resolution, the latency-limited flag, the live
 * link, category and title, and a token group of access token, refresh token, expiry and issue
 * time. saveToken writes the token group from a parsed session and clearToken resets it. The other
 * settings are read and written one key at a time, each with its own default.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.common.country.SoutheastAsiaChecker;
import com.valravan.videorecording.screen.recorder.main.live.common.country.SoutheastAsiaMcc;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoLiveSession;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.HashMap;
import java.util.Map;

public class TamagoLiveSettings extends LiveSettings {

    /**
     * The on-disk file name; changing it leaves all earlier values behind in the old file.
     */
    private final static String TMG_PREFS = "sp_tamago_live";

    // General
    private final static String KEY_RESOLUTION = "k_lr";
    /**
     * These key strings are the names stored on disk, so renaming one loses that value for
     * existing installs.
     */
    private final static String KEY_LATENCY_LIMITED_ACTIVE = "k_lnla";
    private final static String KEY_LIVE_ACTIVE = "k_lnsc";
    private final static String KEY_PAUSE_ALLOWED = "k_lnsli";
    private final static String KEY_LIVE_LINK = "k_lsl";
    private final static String KEY_LIVE_CATEGORY = "k_lcateg";
    private final static String KEY_TOKEN = "k_lccsstkn";
    private final static String KEY_RTN = "k_lrtn";
    private final static String KEY_TOKEN_EXPIRED_TIME = "k_ltnei";
    private final static String KEY_TOKEN_ISSUED_TIME = "kltnot";
    private final static String KEY_LIVE_TITLE = "k_clit";

    private static volatile TamagoLiveSettings instance;

    /**
     * Resolves the file from the application context when BasePrefs asks for it, so holding this
     * static field keeps no Activity context.
     */
    private static BasePrefs preferences = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences(TMG_PREFS, Context.MODE_PRIVATE);
        }
    };
    /**
     * Maps the app's current-language resource value to the code returned by getLanguageCode; for
     * example "zhtw" and "zhcn" both become "zh", and "in" becomes "id".
     */
    private static Map<String, String> sLangMap = new HashMap<>();

    static {
        sLangMap.put("en", "en");
        sLangMap.put("zhcn", "zh");
        sLangMap.put("zhtw", "zh");
        sLangMap.put("in", "id");
        sLangMap.put("fil", "tl");
        sLangMap.put("vi", "vi");
        sLangMap.put("ms", "ms");
    }

    public static TamagoLiveSettings getInstance() {
        if (instance == null) {
            synchronized (TamagoLiveSettings.class) {
                if (instance == null) {
                    instance = new TamagoLiveSettings();
                }
            }
        }
        return instance;
    }

    public String getResolution() {
        // The default is computed and stored on the first read only, so it stays fixed from then
        // on and never overwrites a resolution the user chose.
        String resolution = preferences.getString(KEY_RESOLUTION, null);
        return resolution != null ? resolution : detectResolution();
    }

    /**
     * Devices found in Indonesia, Vietnam or the Philippines get "480p" and all others get "720p".
     * The value is written through setResolution, so only the first read does this check.
     */
    private String detectResolution() {
        String settings = "720p";
        if (SoutheastAsiaChecker.isInCountry(SoutheastAsiaMcc.INDONESIA)
                || SoutheastAsiaChecker.isInCountry(SoutheastAsiaMcc.VIETNAM)
                || SoutheastAsiaChecker.isInCountry(SoutheastAsiaMcc.PHILIPPINES)) {
            settings = "480p";
        }
        setResolution(settings);
        return settings;
    }

    /**
     * Defaults to true, so before any change the audio switch in the live tool box starts checked.
     */
    public boolean isLatencyLimited() {
        return preferences.getBoolean(KEY_LATENCY_LIMITED_ACTIVE, true);
    }

    @Override
    public boolean isLiveActive() {
        return preferences.getBoolean(KEY_LIVE_ACTIVE, false);
    }

    public void setResolution(String resolution) {
        preferences.putString(KEY_RESOLUTION, resolution);
    }

    @Override
    public boolean isPauseAllowed() {
        return preferences.getBoolean(KEY_PAUSE_ALLOWED, false);
    }

    public void setLatencyLimited(boolean latencyLimited) {
        preferences.putBoolean(KEY_LATENCY_LIMITED_ACTIVE, latencyLimited);
    }

    /**
     * An empty string is passed on as null, so "" and null are stored the same way.
     */
    public void setLiveLink(String requestUrl) {
        if (!TextUtils.isEmpty(requestUrl)) {
            preferences.putString(KEY_LIVE_LINK, requestUrl);
        } else {
            preferences.putString(KEY_LIVE_LINK, null);
        }

    }

    public String getLiveLink() {
        return preferences.getString(KEY_LIVE_LINK, null);
    }

    public void setCategory(String category) {
        if (!TextUtils.isEmpty(category)) {
            preferences.putString(KEY_LIVE_CATEGORY, category);
        } else {
            preferences.putString(KEY_LIVE_CATEGORY, null);
        }

    }

    public String getCategory() {
        return preferences.getString(KEY_LIVE_CATEGORY, null);
    }

    /**
     * Private like the other token setters, so the token values are written only through saveToken
     * and clearToken.
     */
    private void setCcsToken(String token) {
        preferences.putString(KEY_TOKEN, token);
    }

    /**
     * Defaults to "" rather than null, so callers can test for no token with an empty check.
     */
    public String getCcsToken() {
        return preferences.getString(KEY_TOKEN, "");
    }

    private void setRefreshToken(String refreshToken) {
        preferences.putString(KEY_RTN, refreshToken);
    }

    public String getRefreshToken() {
        return preferences.getString(KEY_RTN, "");
    }

    private void setTokenExpireTime(long expireTime) {
        preferences.putLong(KEY_TOKEN_EXPIRED_TIME, expireTime);
    }

    public long getTokenExpireTime() {
        return preferences.getLong(KEY_TOKEN_EXPIRED_TIME, 0L);
    }

    private void setTokenIssuedTime(long issuedTime) {
        preferences.putLong(KEY_TOKEN_ISSUED_TIME, issuedTime);
    }

    public long getTokenIssuedTime() {
        return preferences.getLong(KEY_TOKEN_ISSUED_TIME, 0L);
    }

    /**
     * Any language value not in the map falls back to "en"; for example "fil" becomes "tl", and an
     * unlisted value becomes "en".
     */
    public String getLanguageCode() {
        String curLang = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);
        if (sLangMap.containsKey(curLang)) {
            return sLangMap.get(curLang);
        }
        return "en";
    }

    /**
     * The session fields are stored under token-named keys. expiresIn goes to the expire-time key
     * and issuedAt goes to the issued-time key. A null session is ignored.
     */
    public void saveToken(TamagoLiveSession session) {
        if (session != null) {
            setCcsToken(session.accessToken);
            setRefreshToken(session.refreshToken);
            setTokenExpireTime(session.expiresIn);
            setTokenIssuedTime(session.issuedAt);
        }
    }

    /**
     * Writes null for both tokens and 0 for both times; 0 is also what the time getters return
     * when nothing is stored.
     */
    public void clearToken() {
        setCcsToken(null);
        setRefreshToken(null);
        setTokenExpireTime(0L);
        setTokenIssuedTime(0L);
    }

    public void setLiveTitle(String liveTitle) {
        preferences.putString(KEY_LIVE_TITLE, liveTitle);
    }

    /**
     * Defaults to "", unlike the live link and category, which default to null.
     */
    public String getLiveTitle() {
        return preferences.getString(KEY_LIVE_TITLE, "");
    }
}
