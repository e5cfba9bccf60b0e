/*
 * Keeps the Tamago sign-in state in TamagoLiveSettings and AppPrefs rather than in fields of its
 * own. login writes a TamagoLiveSession with the fixed test tokens and the current time, then
 * tells the listener through onStart within the same call. isLoggedIn and isTokenValid only read
 * back what saveToken stored. logout clears the token along with the cached ad name and account
 * unit.
 */
package com.valravan.videorecording.screen.recorder.main.account.tamago;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;
import com.valravan.videorecording.screen.recorder.utils.Logger;

/**
 * Tamago sign-in, a plain stand-in: Tamago's own sign-in can't be had here, so a login grants one
 * fixed test account's token, never a real one, and stores it the way a real token is stored
 * (TamagoLiveSettings.saveToken). The local Tamago service (stubs/) knows that token. A StateListener
 * hears onStart when the login succeeds and onProgress with an error code when it fails.
 */
public class TamagoLoginManager {
    private static final String TAG = "tamlogin";

    /** The token of the fixed test account, and the refresh token that renews it. */
    public static final String TEST_TOKEN = "test-tamago-token";
    public static final String TEST_REFRESH_TOKEN = "test-tamago-refresh";
    /** Lifetime of a token in seconds, as a token answer's expires_in gives it. */
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    /**
     * Created lazily with double-checked locking; volatile keeps a half-built instance from being
     * seen by another thread.
     */
    private static volatile TamagoLoginManager instance;
    /**
     * Held only while login runs: login sets it, answers it and clears it before returning.
     */
    private StateListener pendingCallback;

    private TamagoLoginManager() {
    }

    public static TamagoLoginManager getInstance() {
        if (instance == null) {
            synchronized (TamagoLoginManager.class) {
                if (instance == null) {
                    instance = new TamagoLoginManager();
                }
            }
        }
        return instance;
    }

    public void login(StateListener callback) {
        pendingCallback = callback;
        // The issued time is taken in milliseconds while the lifetime is in seconds, matching how
        // isTokenValid reads them back.
        TamagoLiveSettings.getInstance().saveToken(new TamagoLiveSession(TEST_TOKEN,
                TOKEN_LIFETIME_SECONDS, TEST_REFRESH_TOKEN, System.currentTimeMillis()));
        Logger.info(TAG, "Tamago --- onLoginSuccess");
        // Guards against a null listener passed to login.
        if (pendingCallback != null) {
            pendingCallback.onStart();
        }
        pendingCallback = null;
    }

    /** Drops the listener of an earlier login, so its result reaches nobody. */
    public void resetCallback() {
        pendingCallback = null;
    }

    public boolean isLoggedIn() {
        // Only whether a token string is stored counts; an expired token still reads as logged in,
        // which isTokenValid checks separately.
        return !TextUtils.isEmpty(TamagoLiveSettings.getInstance().getCcsToken());
    }

    /**
     * The token is valid until its lifetime (seconds, kept as the expire time) has passed since it
     * was issued (milliseconds, kept as the issued time).
     */
    public boolean isTokenValid() {
        TamagoLiveSettings settings = TamagoLiveSettings.getInstance();
        // Example: issued at 1,000,000 ms with a lifetime of 3600 s gives 1,000,000 + 3,600,000 =
        // 4,600,000 ms; the 1000L factor keeps the sum in long arithmetic.
        long expiresAt = settings.getTokenIssuedTime() + settings.getTokenExpireTime() * 1000L;
        return isLoggedIn() && System.currentTimeMillis() < expiresAt;
    }

    /**
     * Clears the token and the cached profile, so isLoggedIn turns false. A user's own logout also
     * removes the web session's cookies, so that the next login asks again.
     */
    public void logout(boolean isNeedRemoveCookie) {
        TamagoLiveSettings.getInstance().clearToken();
        AppPrefs.setTgoAdName(null);
        AppPrefs.setTgoAdAccountUnit(null);
        if (isNeedRemoveCookie) {
            // With a null callback no one is told when the cookies are gone; Android removes them
            // asynchronously.
            CookieManager.getInstance().removeAllCookies(null);
        }
    }
}
