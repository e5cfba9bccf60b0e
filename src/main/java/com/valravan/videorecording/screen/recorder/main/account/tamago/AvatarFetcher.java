/*
 * Hands the signed-in user's avatar URL to a MessageListener and keeps one copy per process in a
 * singleton. loadAvatar first asks TamagoLoginManager whether a token is stored; when none is, it
 * drops the cached URL and answers nothing, so the next sign-in fetches afresh. A cached non-empty
 * URL is answered at once. Otherwise one TamagoApi.getRoomInfo request runs, guarded by the
 * requesting flag, and its callback stores the URL and answers the listener that started it. An
 * error only clears the flag, so a later call retries.
 */
package com.valravan.videorecording.screen.recorder.main.account.tamago;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.BaseMessageListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.MessageListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoUserInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoAuthRequest;
import com.valravan.videorecording.screen.recorder.utils.Logger;

/**
 * Gives the signed-in Tamago user's avatar URL to the live window, fetching it once and keeping it
 * while the user stays signed in.
 */
public class AvatarFetcher extends BaseMessageListener {
    /**
     * Used both as the log tag and as the tag passed to getRoomInfo with the request.
     */
    private static final String TAG = "tamavatar";

    /**
     * Double-checked locking: volatile makes the new instance visible to other threads before they
     * skip the lock.
     */
    private static volatile AvatarFetcher instance;
    private volatile boolean requesting = false;
    private String avatarUrl;

    private AvatarFetcher() {
    }

    /**
     * The live's request is not written to: TamagoLiveRequester reads its user id as the mark
     * that the user info was loaded.
     */
    public static AvatarFetcher getInstance(TamagoAuthRequest request) {
        if (instance == null) {
            synchronized (AvatarFetcher.class) {
                if (instance == null) {
                    instance = new AvatarFetcher();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadAvatar(final MessageListener listener) {
        if (!TamagoLoginManager.getInstance().isLoggedIn()) {
            avatarUrl = null;
            return;
        }
        // An empty URL from an earlier answer does not count as cached, so such a call requests
        // again.
        if (!TextUtils.isEmpty(avatarUrl)) {
            listener.onMessage(avatarUrl);
            return;
        }
        // Only one request runs at a time; a caller that comes while it runs gets no answer.
        if (requesting) {
            return;
        }
        requesting = true;
        TamagoApi.getRoomInfo(TAG, new TamagoApi.RoomInfoCallback() {
            @Override
            public void onRoomInfo(TamagoUserInfo info) {
                requesting = false;
                // Stored before the listener hears it, so a loadAvatar call made from onMessage
                // gets the cached value.
                avatarUrl = info.avatarUrl;
                listener.onMessage(avatarUrl);
            }

            @Override
            public void onError(int code, VolleyError error) {
                Logger.info(TAG, "request avatar error " + code);
                // The listener is never told of the failure.
                requesting = false;
            }
        });
    }
}
