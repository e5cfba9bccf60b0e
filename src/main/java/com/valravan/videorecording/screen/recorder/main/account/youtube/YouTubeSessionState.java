/*
 * Reads and writes the YouTube session that lives in LiveSettings, LiveToolsPrefs and AppPrefs:
 * account and channel identity, the access and bduss tokens, the token deadline and the
 * offline-access flag. Because the class has no fields, every instance sees the same persisted
 * data. The weakly held singleton may therefore be collected and recreated without any loss of
 * state. YouTubeLoginManager consults the checks here to decide whether to sign in, refresh or
 * succeed.
 */
package com.valravan.videorecording.screen.recorder.main.account.youtube;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screenrecorder.donate.PaypalPayResponse;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public class YouTubeSessionState {
    private static final AtomicReference<WeakReference<YouTubeSessionState>> instance = new AtomicReference<>(new WeakReference<>(null));

    /**
     * The check and the set are not atomic, so two threads can briefly receive different objects.
     * Because all state is persisted elsewhere, they behave identically.
     */
    public static YouTubeSessionState getInstance() {
        WeakReference<YouTubeSessionState> weakReference = instance.get();
        YouTubeSessionState sessionState = weakReference.get();
        if (sessionState == null) {
            sessionState = new YouTubeSessionState();
            instance.set(new WeakReference<>(sessionState));
        }
        return sessionState;
    }


    /**
     * The account id and open id are both set from info.email, and the channel id is written to
     * both stores, so isAccountChanged returns false right after this call.
     */
    public void saveLoginInfo(PaypalPayResponse.PaypalPayInfo info) {
        //Google account.
        LiveSettings.getInstance().setAccountId(info.email);
        AppPrefs.setGoogleAdName(info.name);
        AppPrefs.setGoogleAdAccountUnit(info.bank.accountUnit);
        LiveSettings.getInstance().setGoogleAccessToken(info.status);
        //Google channelId.
        LiveSettings.getInstance().setChannelId(info.profile.channelId);
        LiveSettings.getInstance().setChannelTitle(info.profile.channelTitle);
        LiveSettings.getInstance().setLiveChannelUrl(info.profile.channelId);
        //Bduss.
        LiveSettings.getInstance().setTokenDeadline(info.expireTime);
        LiveSettings.getInstance().setRefreshTokenEnabled(info.bound);
        LiveToolsPrefs.setSsudb(info.account);
        LiveToolsPrefs.setOpenId(info.email);
        LiveToolsPrefs.setChannelId(info.profile.channelId);
        LiveToolsPrefs.saveAccountDetail(info.profile);
        LiveToolsPrefs.setMessageRobot(info.verified);
    }

    
    public void saveToken(String accessToken, String bdussToken, long expireTime) {
        LiveSettings.getInstance().setGoogleAccessToken(accessToken);
        //Bduss.
        LiveToolsPrefs.setSsudb(bdussToken);
        //Expire time.
        LiveSettings.getInstance().setTokenDeadline(expireTime);
    }


    /**
     * Only the LiveSettings channel id is updated here. If the new id differs from the one in
     * LiveToolsPrefs, isAccountChanged starts returning true.
     */
    public void saveAccount(YoutubeChannelFetcher.ChannelIdResult channel) {
        //User Avatar.
        AppPrefs.setGoogleAdAccountUnit(channel.getAvatarUrl());
        //Google channelId.
        LiveSettings.getInstance().setChannelId(channel.getChannelId());
        LiveSettings.getInstance().setChannelTitle(channel.getChannelTitle());
        LiveSettings.getInstance().setLiveChannelUrl(channel.getChannelId());
    }

    
    public boolean isTokenExpired() {
        long deadline = LiveSettings.getInstance().getTokenDeadline();
        // The deadline is compared against time since boot and allows a one-minute grace period.
        // For example, with the clock at 500000 ms the boundary is 440000, so a deadline of 450000
        // is still valid, while a deadline of 0 (set by expireToken) is expired.
        long boundary = SystemClock.elapsedRealtime() - 60000;
        return deadline < boundary;
    }

    
    public void expireToken() {
        LiveSettings.getInstance().setTokenDeadline(0);
    }

    public boolean isOfflineAccessMissing() {
        return !LiveSettings.getInstance().isRefreshTokenEnabled();
    }

    public boolean isAccountChanged() {
        String ssudb = LiveToolsPrefs.getOpenId();
        LiveSettings live = LiveSettings.getInstance();
        String id = live.getAccountId();
        // TextUtils.equals treats two nulls as equal, so an account with neither id stored does
        // not count as changed.
        boolean changed = !TextUtils.equals(ssudb, id);
        if (changed) {
            return true;
        }
        ssudb = LiveToolsPrefs.getChannelId();
        id = live.getChannelId();
        return !TextUtils.equals(ssudb, id);
    }

    /**
     * The bduss token in LiveToolsPrefs and the token deadline are left in place. Clearing the
     * access token is enough to make needsLogin return true.
     */
    public void clearSession() {
        AppPrefs.setGoogleAdName(null);
        AppPrefs.setGoogleAdAccountUnit(null);
        LiveSettings.getInstance().setChannelId(null);
        LiveSettings.getInstance().setChannelTitle(null);
        LiveSettings.getInstance().setLiveChannelUrl(null);
        LiveSettings.getInstance().setVideoChannelId(null);
        LiveSettings.getInstance().setGoogleAccessToken(null);
        LiveSettings.getInstance().setRefreshTokenEnabled(false);
    }

    public String getBduss() {
        // Returns the stored Google access token, which is the first value needsLogin checks.
        return LiveSettings.getInstance().getGoogleAccessToken();
    }
}
