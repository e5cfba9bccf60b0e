/*
 * Supplies the signed-in user's avatar URL to a MessageListener. loadAvatar answers at once from
 * the stored URL when one exists; otherwise it starts a YouTube channel fetch and delivers that
 * result to the same listener. The volatile fetching flag is shared between loadAvatar and the
 * fetch callbacks, so that requests arriving while a fetch is running are dropped rather than
 * queued.
 */
package com.valravan.videorecording.screen.recorder.main.account.youtube;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.BaseMessageListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.MessageListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class AvatarProvider extends BaseMessageListener {
    private static final String TAG = "avam";
    /**
     * Set just before fetchAvatar runs and cleared in each of its three callbacks.
     */
    private volatile boolean fetching = false;
    private static AvatarProvider instance = null;

    private AvatarProvider() {
    }

    public static AvatarProvider getInstance() {
        if (instance == null) {
            synchronized (AvatarProvider.class) {
                if (instance == null) {
                    instance = new AvatarProvider();
                }
            }
        }
        return instance;
    }

    /**
     * The avatar URL lives under the Google ad account unit key, which
     * YouTubeSessionState.saveAccount writes. It is returned only while
     * YouTubeLoginManager.isLoggedIn holds, so a logged-out user gets null and loadAvatar starts a
     * fetch.
     */
    public String getAvatarUrl() {
        if (YouTubeLoginManager.getInstance(DuRecorderApplication.getAppContext()).isLoggedIn()) {
            return AppPrefs.getGoogleAdAccountUnit();
        }
        return null;
    }

    @Override
    public void loadAvatar(MessageListener listener) {
        Logger.info(TAG, "request avatar.");
        String url = getAvatarUrl();
        if (!TextUtils.isEmpty(url)) {
            listener.onMessage(url);
            return;
        }
        // A caller arriving during a running fetch never gets a callback; only the listener that
        // started the fetch receives the URL.
        if (fetching) {
            return;
        }
        fetching = true;
        fetchAvatar(listener);
    }

    private void fetchAvatar(final MessageListener listener) {
        YoutubeChannelFetcher.fetchChannelId(new YoutubeChannelFetcher.ChannelIdCallback() {
            @Override
            public void onChannelIdResult(YoutubeChannelFetcher.ChannelIdResult result) {
                // The URL is handed on but not stored here. Auth failure and errors end the fetch
                // without calling the listener.
                listener.onMessage(result.getAvatarUrl());
                fetching = false;
            }

            @Override
            public void onAuthFailed() {
                fetching = false;
            }

            @Override
            public void onError(Exception e) {
                fetching = false;
            }
        });
    }
}
