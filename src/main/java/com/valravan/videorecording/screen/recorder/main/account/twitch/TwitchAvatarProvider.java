/*
 * Supplies the signed-in Twitch user's avatar URL. loadAvatar answers at once from the URL kept in
 * AppPrefs while logged in; otherwise it starts a user-info request, and AvatarResponseHandler
 * stores the returned URL in AppPrefs and the current LiveConfig before passing it on. The
 * requesting flag keeps only one request in flight at a time and is cleared on both success and
 * error.
 */
package com.valravan.videorecording.screen.recorder.main.account.twitch;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.BaseMessageListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.MessageListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.TwitchProfile;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.LiveConfig;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class TwitchAvatarProvider extends BaseMessageListener {

    private static volatile TwitchAvatarProvider instance;
    private LiveConfig channelStore;
    private volatile boolean requesting = false;
    private String userId;


    public static TwitchAvatarProvider getInstance(LiveConfig channelStore) {
        if (instance == null) {
            synchronized (TwitchAvatarProvider.class) {
                if (instance == null) {
                    instance = new TwitchAvatarProvider();
                }
            }
        }
        // Every call replaces the shared channelStore, so a response is written to the LiveConfig
        // passed by the latest caller.
        instance.channelStore = channelStore;
        return instance;
    }

    private TwitchAvatarProvider() {}

    @Override
    public void loadAvatar(MessageListener callback) {
        String avatarUrl = getCachedAvatarUrl();
        // A non-empty cached URL is returned right away.
        if(!TextUtils.isEmpty(avatarUrl)) {
            callback.onMessage(avatarUrl);
            return;
        }
        // While a request is running, a second caller returns with no answer and its callback is
        // never called.
        if(requesting)
            return;

        requesting = true;
        fetchUserInfo(callback);
    }

    @Override
    public void onMessage(String msg) {
        // Keeps the message text as userId.
        userId = msg;
    }

    private void fetchUserInfo(MessageListener callback) {
        // The channel endpoint answers for the owner of the token, so the signed-in user's token
        // goes with it.
        TwitchApi.getUserInfo(TwitchTokenUtils.getAuthorizationHeader(), "twiavamanager", new AvatarResponseHandler(callback));
    }

    class AvatarResponseHandler implements TwitchApi.UserInfoCallback {
        MessageListener callback;
        AvatarResponseHandler(MessageListener callback) {
            this.callback = callback;
        }
        @Override
        public void onError(int code, VolleyError error) {
            Logger.info("twiavamanager", "request avatar error.");
            // Clearing the flag lets the next loadAvatar retry; the caller's callback is not told
            // about the error.
            requesting = false;
        }

        @Override
        public void onUserInfo(TwitchProfile profile) {
            AppPrefs.setTwitterAdAccountUnit(profile.avatarUrl);
            channelStore.setAvatarUrl(profile.avatarUrl);
            callback.onMessage(profile.avatarUrl);
            // The URL is saved before callbacks so getCachedAvatarUrl serves later calls.
            requesting = false;
        }
    }

    public String getCachedAvatarUrl() {
        // Once logout has cleared the token, this returns null even if a URL is still stored;
        // logout also sets that URL to null.
        if(TwitchAccountManager.getInstance().isLoggedIn())
            return AppPrefs.getTwitterAdAccountUnit();
        return null;
    }
}
