/*
 * Gives message listeners the stored Facebook avatar url, but only while a Facebook token is
 * present. When nothing is stored, it fetches the picture url on a background thread, saves it to
 * AppPrefs, and delivers it on the main thread. The shared fetching flag is set before the
 * background job starts and cleared after delivery.
 */
package com.valravan.videorecording.screen.recorder.main.account.facebook;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.BaseMessageListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.MessageListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

/**
 * Supplies the stored Facebook avatar url to message listeners. If it is missing, a
 * background fetch runs, and repeat requests are dropped while it is in progress.
 */
public class FacebookAccessTokenProvider extends BaseMessageListener {
    /**
     * Set just before a background fetch starts and cleared once a url has been delivered, on
     * either the cached path or the fetched path.
     */
    private volatile boolean fetching = false;
    private volatile static FacebookAccessTokenProvider instance;


    private FacebookAccessTokenProvider() {
    }

    public static FacebookAccessTokenProvider getInstance() {
        if (null == instance) {
            synchronized (FacebookAccessTokenProvider.class) {
                if (null == instance) {
                    instance = new FacebookAccessTokenProvider();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadAvatar(MessageListener listener) {
        String avatarUrl = getCachedAvatarUrl();
        if (!TextUtils.isEmpty(avatarUrl)) {
            listener.onMessage(avatarUrl);
            // A cache hit also clears the flag, so a later empty cache can start a new fetch.
            fetching = false;
        } else {
            if (fetching) {
                return;
            }
            fetching = true;

            fetchAvatarAsync(listener);
        }
    }

    private void fetchAvatarAsync(final MessageListener listener) {
        ThreadUtils.runInBackground(() -> {
            // Whatever comes back, even null or empty, is stored and delivered as it is.
            final String avatarUrl = FacebookApi.getProfilePictureUrl();
            // Saved before delivery, so a later loadAvatar call finds it in the cache and takes
            // the cached path instead of fetching again.
            AppPrefs.setFacebookAdAccountUnit(avatarUrl);

            ThreadUtils.runOnMainThread(() -> {
                listener.onMessage(avatarUrl);
                fetching = false;
            });
        });
    }

    /**
     * Returns null when no Facebook token is present, even if the preference still holds a url.
     */
    public String getCachedAvatarUrl() {
        String avatarUrl = null;
        if (FacebookLoginManager.getInstance().isLoggedIn()) {
            avatarUrl = AppPrefs.getFacebookAdAccountUnit();
        }
        return avatarUrl;
    }
}
