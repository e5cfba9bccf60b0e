/*
 * Drives the Twitch sign-in flow and answers whether a user is signed in. login reports stats,
 * checks the network, keeps the caller's StateListener and opens TwitchLoginActivity through
 * ActivityLoginLauncher, whose LoginCallback routes results back into onLoginSuccess or
 * onLoginFailed. A success, or any failure marked final, is passed to the listener once, after
 * which the listener is cleared; cancelLogin drops both the activity's callback and the listener.
 * Being signed in means only that TwitchLiveSettings holds a non-empty stream token. logout clears
 * that token along with the stream link, the stored avatar URL and other saved values, then
 * broadcasts "action_twitch_logout".
 */
package com.valravan.videorecording.screen.recorder.main.account.twitch;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class TwitchAccountManager {

    /**
     * volatile so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile TwitchAccountManager instance;
    /**
     * Replaced on each login call; cancelLogin does nothing until login has run at least once.
     */
    private TwitchLoginController loginLauncher;
    /**
     * Listener for the attempt in progress; set only after the network check passes and cleared
     * once a success or final failure has been delivered.
     */
    private StateListener pendingCallback;

    private TwitchAccountManager() {};

    public static TwitchAccountManager getInstance() {
        if (instance == null) {
            synchronized (TwitchAccountManager.class) {
                if (instance == null) {
                    instance = new TwitchAccountManager();
                }
            }
        }
        return instance;
    }

    public void login(StateListener callback) {
        loginLauncher = new ActivityLoginLauncher();
        LiveEventReporter.reportLoginPageClick("Twitch");
        LiveEventReporter.reportLogin("Twitch");
        EventReporter.reportAccountLogin("twitch");
        if(!NetworkUtils.isNetworkAvailable(DuRecorderApplication.getAppContext(), false)) {
            // Runs before pendingCallback is replaced, so the new callback is not called; a
            // listener left from an earlier unfinished attempt gets onProgress(1) and is then
            // cleared.
            onLoginFailed(1, "no_network", true);
            ToastUtil.showLongToastRes(R.string.durec_network_error);
            return;
        }
        this.pendingCallback = callback;
        loginLauncher.startLogin(new TwitchLoginController.LoginCallback() {

            @Override
            public void onLoginSuccess() {
                TwitchAccountManager.this.onLoginSuccess();
            }

            @Override
            public void onLoginFailed(int errorCode, String description, boolean isFinal) {
                TwitchAccountManager.this.onLoginFailed(errorCode, description, isFinal);
            }
        });
    }

    public void cancelLogin() {
        if(loginLauncher == null) {
            return;
        }
        loginLauncher.cancelLogin();
        pendingCallback = null;
    }

    private void onLoginSuccess() {
        LiveEventReporter.reportLoginSuccessPlatform("Twitch");
        LiveEventReporter.reportLoginSuccess("Twitch");
        // While the app is stopped, the success still goes to stats, but the Twitch checkbox and
        // the listener are left as they were.
        if(DuRecorderApplication.isStopped())
            return;
        MultiCastPreferences.getInstance().setTwitchChecked(true);
        Logger.info("tbacm", "Twitch --- onLoginSuccess");
        if(pendingCallback != null) {
            // Success is signalled through onStart; failures use onProgress with the error code
            // instead.
            pendingCallback.onStart();
        }
        pendingCallback = null;
    }

    private void onLoginFailed(int errorCode, String description, boolean isFinal) {
        // 错误处理
        Logger.info("tbacm", "Twitch --- onLoginFailed");
        // 1001 is the code TwitchLoginActivity sends when the page closes with nothing loaded, so
        // a plain cancel is kept out of the platform failure count.
        if (errorCode != 1001) {
            LiveEventReporter.reportLoginFailurePlatform("Twitch", description);
        }
        LiveEventReporter.reportLoginFailure("Twitch", description);
        // Non-final failures, such as page errors or a cancel on close, are only reported; the
        // listener stays set so a later result can still reach it.
        if(!isFinal) {
            return;
        }
        if(pendingCallback != null) {
            pendingCallback.onProgress(errorCode);
        }
        pendingCallback = null;
    }

    public boolean isLoggedIn() {
        // Example: a token "abc" saved by TwitchTokenUtils makes this true; the null written by
        // logout makes it false.
        return !TextUtils.isEmpty(TwitchLiveSettings.getInstance().getStreamToken());
    }

    public void logout(boolean isNeedRemoveCookie) {
        AppPrefs.setTwitterAdName(null);
        TwitchLiveSettings.getInstance().setStreamLink(null);
        AppPrefs.setTwitterAdAccountUnit(null);
        TwitchLiveSettings.getInstance().setStreamToken(null);
        MultiCastPreferences.getInstance().setTwitchChecked(false);

        // With isNeedRemoveCookie set, every WebView cookie is wiped, so the next sign-in page
        // starts without a saved Twitch session.
        if(isNeedRemoveCookie) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
        }
        // Sent only after every value above is cleared, so receivers that read state see the
        // logged-out values.
        Intent intent = new Intent("action_twitch_logout");
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Adapts TwitchLoginActivity's static callback slot to the TwitchLoginController interface.
     */
    private final class ActivityLoginLauncher extends TwitchLoginController {

        @Override
        public void startLogin(LoginCallback callback) {
            TwitchLoginActivity.start(DuRecorderApplication.getAppContext(),callback);
        }

        @Override
        public void cancelLogin() {
            TwitchLoginActivity.clearCallback();
        }
    }
}
