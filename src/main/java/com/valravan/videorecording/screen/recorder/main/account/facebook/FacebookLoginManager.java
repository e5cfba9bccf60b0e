/*
 * Singleton that drives a Facebook sign-in for one StateListener. It reports the attempt, checks
 * the network, and then either reuses an existing token or starts the sign-in activity through a
 * handler. It maps the handler's success to the listener's onStart and an error to onProgress with
 * the error code. The listener is cleared after each outcome, so each login call notifies it at
 * most once. Logout clears the token and, optionally, the cached account name and picture.
 */
package com.valravan.videorecording.screen.recorder.main.account.facebook;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class FacebookLoginManager {
    private volatile static FacebookLoginManager instance;
    /**
     * Listener for the login in progress; it is null once an outcome has been delivered or the
     * login is cancelled.
     */
    private StateListener callback;
    private FacebookLoginHandler loginHandler;

    private FacebookLoginManager() {
    }

    public static FacebookLoginManager getInstance() {
        if (instance == null) {
            synchronized (FacebookLoginManager.class) {
                if (instance == null) {
                    instance = new FacebookLoginManager();
                }
            }
        }
        return instance;
    }

    public void login(StateListener callback) {
        // A new handler is created on every login so that cancelLogin() can cancel the most recent one.
        loginHandler = new ActivityLoginHandler();
        LiveEventReporter.reportLoginPageClick("Facebook");
        LiveEventReporter.reportLogin("Facebook");
        EventReporter.reportAccountLogin("facebook");
        // Example: with no network, the outcome is code 1 and "no_network", and the handler is
        // never started.
        if (!NetworkUtils.isNetworkAvailable(DuRecorderApplication.getAppContext(), false)) {
            onLoginFailed(1, "no_network");
            ToastUtil.showLongToastRes(R.string.durec_network_error);
            return;
        }
        this.callback = callback;
        // Having a token counts as logged in, so no sign-in screen is shown and success is
        // reported straight away.
        if (isLoggedIn()) {
            onLoginSuccess();
        } else {
            loginHandler.login(new FacebookLoginHandler.LoginCallback() {
                @Override
                public void onSuccess() {
                    onLoginSuccess();
                }

                @Override
                public void onError(int code, String err) {
                    onLoginFailed(code, err);
                }
            });
        }
    }

    public void cancelLogin() {
        if (loginHandler == null) {
            return;
        }
        loginHandler.cancelLogin();
        // Dropping the listener means a later outcome from the cancelled sign-in reaches nobody.
        callback = null;
    }

    /**
     * The Facebook sign-in is over: on a logout (true) or an invalid token (false) the token goes;
     * a logout also forgets the account's cached name and picture.
     */
    public void logout(boolean forgetAccount) {
        FacebookApi.setAccessToken(null);
        if (forgetAccount) {
            AppPrefs.setFacebookAdName(null);
            AppPrefs.setFacebookAdAccountUnit(null);
        }
    }

    /**
     * Checks only that a token is present, not that it is still valid.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(FacebookApi.getAccessToken());
    }

    private void onLoginSuccess() {
        LiveEventReporter.reportLoginSuccessPlatform("Facebook");
        LiveEventReporter.reportLoginSuccess("Facebook");

        // When the app is stopped, success is reported but the listener is neither called nor
        // cleared.
        if (DuRecorderApplication.isStopped()) {
            return;
        }
        MultiCastPreferences.getInstance().setFacebookChecked(true);
        Logger.info("fbacm", "Facebook --- onLoginSuccess");

        if (null != callback) {
            callback.onStart();
        }
        callback = null;
    }

    private void onLoginFailed(int errCode, String errMessage) {
        Logger.info("fbacm", "Facebook --- onLoginFailed");
        // Code 104 is the one the login activity sends when the user cancels, so a cancel is left
        // out of the platform failure report but still counted as a login failure.
        if (errCode != 104) {
            LiveEventReporter.reportLoginFailurePlatform("Facebook", errMessage);
        }
        LiveEventReporter.reportLoginFailure("Facebook", errMessage);

        if (null != callback) {
            // Error codes seen in this flow: 1 for no network, 104 for a cancel, and 106 for a
            // failed bduss fetch.
            callback.onProgress(errCode);
        }
        callback = null;
    }

    /**
     * Inner class, so each login creates a handler that opens the login activity with the app
     * context.
     */
    private class ActivityLoginHandler extends FacebookLoginHandler {

        @Override
        public void login(LoginCallback callback) {
            FacebookLoginActivity.start(DuRecorderApplication.getAppContext(), callback);
        }

        @Override
        public void cancelLogin() {
            FacebookLoginActivity.cancelLogin();
        }
    }

}
