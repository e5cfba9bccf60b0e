/*
 * Holds the YouTube live-streaming settings as typed getters and setters over one private
 * SharedPreferences file, "sp_live", reached through a shared BasePrefs wrapper. Every getter
 * supplies its own default, so an unset key still yields a usable value. Some values are derived
 * from others when they are read: the live quality default depends on the stored resolution, and
 * the language-channel entries are keyed by the current UI language string. The token deadline is
 * turned into an elapsedRealtime timestamp when it is written. Callers use the single instance
 * from getInstance, or the base-class type, which sees the overridden isLiveActive and
 * isPauseAllowed.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.ResolutionHelper;
import com.valravan.videorecording.screenrecorder.member.MemberResponse.MemberInfo;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Extends the shared live settings manager of the same simple name, so code that holds the base
 * type reads the YouTube-specific keys through the two overrides.
 */
public class LiveSettings extends com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings {
    /**
     * Created lazily by getInstance and never reset, so the process holds at most one instance.
     */
    private static LiveSettings instance;

    /**
     * Static, so every instance and every call goes through the same preferences file. The file is
     * opened on each access through the application context, which must exist before the first
     * read or write.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_live", Context.MODE_PRIVATE);
        }
    };

    /**
     * The lock covers only the creation check, so concurrent first calls still create a single
     * instance. Later calls return the existing instance.
     */
    public static LiveSettings getInstance() {
        synchronized (LiveSettings.class) {
            if (instance == null) {
                instance = new LiveSettings();
            }
        }

        return instance;
    }

    public String getResolution() {
        // With nothing stored, this falls back to the default resolution from
        // ResolutionHelper, so it is never null unless that default is.
        String defaultResolution = ResolutionHelper.getDefaultResolution();
        return prefs.getString("k_lr", defaultResolution);
    }

    /**
     * Defaults to true, so notifications count as allowed until setLiveNotifyAllowed(false) is
     * stored.
     */
    public boolean isLiveNotifyAllowed() {
        return prefs.getBoolean("k_lnla", true);
    }

    public void setLiveNotifyScreen(boolean enable) {
        prefs.putBoolean("k_lnsc", enable);
    }

    @Override
    public boolean isLiveActive() {
        // Reads the "k_lnsc" key that setLiveNotifyScreen writes, so the live-active state is
        // whatever was last passed there, and false if nothing was.
        return prefs.getBoolean("k_lnsc", false);
    }

    /**
     *
     * @param resolution resolution, e.g. 1440p or 2160p
     */
    public void setResolution(String resolution) {
        prefs.putString("k_lr", resolution);
    }

    public void setPrivacyStatus(String value) {
        prefs.putString("k_ps", value);
    }

    public String getPrivacyStatus() {
        return prefs.getString("k_ps", "public");
    }

    public void setLiveNotifySlideIn(boolean enable) {
        prefs.putBoolean("k_lnsli", enable);
    }

    @Override
    public boolean isPauseAllowed() {
        // Returns the "k_lnsli" value written by setLiveNotifySlideIn, and false when it was never
        // set.
        return prefs.getBoolean("k_lnsli", false);
    }

    public void setLiveNotifyAllowed(boolean allowed) {
        prefs.putBoolean("k_lnla", allowed);
    }

    /**
     * A non-empty id is wrapped into the channel's live page address before storing, so
     * getLiveChannelUrl returns a full address rather than the id.
     */
    public void setLiveChannelUrl(String channelId) {
        if (!TextUtils.isEmpty(channelId)) {
            String url = "https://www.youtube.com/channel/" + channelId + "/live";
            prefs.putString("k_lsl", url);
        } else {
            // An empty or null id writes null instead of leaving the old address in place.
            prefs.putString("k_lsl", null);
        }
    }

    public String getLiveChannelUrl() {
        return prefs.getString("k_lsl", null);
    }

    /**
     *
     * @param interval default 30
     */
    public void setLiveCheckInterval(long interval) {
        prefs.putLong("k_lci", interval);
    }

    public long getLiveCheckInterval() {
        // Both this check interval and the video interval default to 30 when unset.
        return prefs.getLong("k_lci", 30);
    }

    public void setLiveTimeoutEnabled(boolean enabled) {
        prefs.putBoolean("k_lte", enabled);
    }

    public boolean isLiveTimeoutEnabled() {
        return prefs.getBoolean("k_lte", true);
    }

    /**
     *
     * @param interval default 30
     */
    public void setVideoInterval(long interval) {
        prefs.putLong("k_lvi", interval);
    }

    public long getVideoInterval() {
        return prefs.getLong("k_lvi", 30);
    }

    public void setLiveCheckEnabled(boolean enabled) {
        prefs.putBoolean("k_lct", enabled);
    }

    public boolean isLiveCheckEnabled() {
        return prefs.getBoolean("k_lct", true);
    }

    public void setChannelId(String channelId) {
        prefs.putString("k_lchi", channelId);
    }

    public String getChannelId() {
        return prefs.getString("k_lchi", null);
    }

    public void setVideoChannelId(String channelId) {
        prefs.putString("k_lvchtid", channelId);
    }

    public String getVideoChannelId() {
        return prefs.getString("k_lvchtid", null);
    }

    public void setChannelTitle(String title) {
        prefs.putString("k_lcht", title);
    }

    public String getChannelTitle() {
        return prefs.getString("k_lcht", null);
    }

    public void setOfflineVideoPollInterval(long intervalSeconds) {
        prefs.putLong("k_olvpi", intervalSeconds);
    }

    /**
     * 离线视频poll的请求时间间隔
     */
    public long getOfflineVideoPollInterval() {
        // Defaults to 60; the setter names its argument in seconds.
        return prefs.getLong("k_olvpi", 60);
    }

    public void setOfflineCheckPollInterval(long interval) {
        prefs.putLong("k_olcpi", interval);
    }

    public long getOfflineCheckPollInterval() {
        // The offline check poll interval defaults to 10 when never set.
        return prefs.getLong("k_olcpi", 10);
    }

    /**
     * The caller's key is suffixed, so each hint gets its own flag: "x" is stored as "x_k_leht".
     * Unset hints read as false.
     */
    public void setEnabledHint(String key, boolean enabled) {
        prefs.putBoolean(key + "_k_leht", enabled);
    }

    public boolean isEnabledHint(String key) {
        return prefs.getBoolean(key + "_k_leht", false);
    }

    public void setVideoSendEnabled(boolean enabled) {
        prefs.putBoolean("k_lvsen", enabled);
    }

    public boolean isVideoSendEnabled() {
        return prefs.getBoolean("k_lvsen", true);
    }

    public void setGoogleAccessToken(String token) {
        prefs.putString("k_gat", token);
    }

    public String getGoogleAccessToken() {
        return prefs.getString("k_gat", null);
    }

    // deadline is given in seconds from now and stored as an elapsedRealtime() timestamp in ms
    public void setTokenDeadline(long deadline) {
        // Example: deadline 3600 at an elapsedRealtime of 10,000 ms stores 3,610,000.
        long realTime = deadline * 1000 + SystemClock.elapsedRealtime();
        prefs.putLong("k_td", realTime);
    }

    /**
     * Returns 0 when no deadline was saved. The value is measured from boot, so it must be
     * compared with SystemClock.elapsedRealtime(), not wall-clock time.
     */
    public long getTokenDeadline() {
        return prefs.getLong("k_td", 0);
    }

    public void setAccountId(String accountId) {
        prefs.putString("k_ai", accountId);
    }

    public String getAccountId() {
        return prefs.getString("k_ai", null);
    }

    /**
     * Comes from AppPrefs rather than this preferences file, so setting it here has no effect.
     */
    public String getDefaultRecordValue() {
        return AppPrefs.getGoogleAdName();
    }

    /**
     * The default quality follows the current resolution: "low" for 1440p or 2160p, "ultraLow" for
     * anything else, including a missing resolution. A stored value always wins.
     */
    public String getLiveQuality() {
        String resolution = getResolution();
        String defaultQuality = (!"1440p".equals(resolution) && !"2160p".equals(resolution)) ? "ultraLow" : "low";
        return prefs.getString("k_lp", defaultQuality);
    }

    public void setLiveQuality(String quality) {
        prefs.putString("k_lp", quality);
    }

    public void setSceneChangeEnabled(boolean enable) {
        prefs.putBoolean("k_lsce", enable);
    }

    public boolean isSceneChangeEnabled() {
        return prefs.getBoolean("k_lsce", false);
    }

    /**
     * The three keys are suffixed with the current language string, so each UI language keeps its
     * own channel.
     */
    public MemberInfo getLanguageChannel() {
        String lg = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);
        String id = prefs.getString("k_lgcgi" + lg, "");
        String nickName = prefs.getString("k_lgcgn" + lg, "");
        String icon = prefs.getString("k_lgcgm" + lg, "");
        // An empty icon still yields a channel. A missing id or nickname yields null.
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(nickName)) {
            return new MemberInfo(id, nickName, icon);

        } else {
            return null;
        }
    }

    /**
     * Passing null writes empty strings for all three keys, which makes getLanguageChannel return
     * null afterwards for this language.
     */
    public void setLanguageChannel(MemberInfo channel) {
        String lg = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);
        // The three writes are grouped between beginBatchEdit and commitBatchEdit so they are
        // stored together.
        prefs.beginBatchEdit();
        prefs.putString("k_lgcgi" + lg, channel == null ? "" : channel.id);
        prefs.putString("k_lgcgn" + lg, channel == null ? "" : channel.nickname);
        prefs.putString("k_lgcgm" + lg, channel == null ? "" : channel.avatarUrl);
        prefs.commitBatchEdit();
    }

    public int getLanguageVersion() {
        return prefs.getInt("k_lgvs", 0);
    }

    public void setLanguageVersion(int version) {
        prefs.putInt("k_lgvs", version);
    }

    public void setEnrollmentEnabled(boolean enabled) {
        prefs.putBoolean("k_letenr", enabled);
    }

    public boolean isEnrollmentEnabled() {
        return prefs.getBoolean("k_letenr", false);
    }

    public void setSyncInterval(long interval) {
        prefs.putLong("k_si", interval);
    }

    public long getSyncInterval() {
        return prefs.getLong("k_si", 5);
    }

    public void setGuideEnabled(boolean enabled) {
        prefs.putBoolean("k_lgsge", enabled);
    }

    public boolean isGuideEnabled() {
        return prefs.getBoolean("k_lgsge", true);
    }

    public void setDefaultRecordBitrate(int v) {
        prefs.putInt("k_drb", v);
    }

    public int getDefaultRecordBitrate() {
        // Defaults to 1 when no bitrate has been stored.
        return prefs.getInt("k_drb", 1);
    }

    public void setClientToken(String token) {
        prefs.putString("k_clit", token);
    }

    public String getClientToken() {
        // The client token and client id both default to an empty string rather than null, unlike
        // the Google access token.
        return prefs.getString("k_clit", "");
    }

    public void setClientId(String clientId) {
        prefs.putString("k_clid", clientId);
    }

    public String getClientId() {
        return prefs.getString("k_clid", "");
    }

    public void setRefreshTokenEnabled(boolean enabled) {
        prefs.putBoolean("k_irt", enabled);
    }

    public boolean isRefreshTokenEnabled() {
        return prefs.getBoolean("k_irt", false);
    }

    public void setAutoEnterInLiveEnabled(boolean enabled) {
        prefs.putBoolean("k_ayaeil", enabled);
    }

    public boolean isAutoEnterInLiveEnabled() {
        return prefs.getBoolean("k_ayaeil", true);
    }

    public void setSmartRegionGuardEnabled(boolean enabled) {
        prefs.putBoolean("k_srgrd", enabled);
    }

    public boolean isSmartRegionGuardEnabled() {
        return prefs.getBoolean("k_srgrd", false);
    }
}
