/*
 * Runs YouTube sign-in and keeps the stored session consistent with its outcome. login checks the
 * network, then uses YouTubeSessionState to choose between a fresh sign-in, a token refresh or
 * immediate success; loginViaWeb goes straight to a web sign-in. Both paths act through the
 * installed YouTubeLoginController: startSignIn yields a token, loginWithCode exchanges it for a
 * bduss session, and a request for offline access can feed a new token back into that exchange.
 * Results end in onLoginSuccess or onLoginFailed, which report events, show toasts, broadcast the
 * login state and call the StateListener; logout clears both the controller and the stored
 * session.
 */
package com.valravan.videorecording.screen.recorder.main.account.youtube;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.LiveChatHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.BdussManager;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.SubscribeManager;
import com.valravan.videorecording.screen.recorder.ui.CustomToast;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeLoginManager {
    private static final String TAG = "YTBALM";
    private static YouTubeLoginManager instance = null;
    /**
     * Replaced by each call to login or loginViaWeb; cancelLogin and logout act on whichever
     * provider was installed last, and both do nothing to a provider while this is still null.
     */
    private YouTubeLoginController loginHandler;

    /**
     * The context argument is not used. The lock is taken on every call, not only on first
     * creation.
     */
    public static YouTubeLoginManager getInstance(Context context) {
        synchronized (YouTubeLoginManager.class) {
            if (instance == null) {
                instance = new YouTubeLoginManager();
            }
        }
        return instance;
    }

    public boolean needsLogin() {
        // Login is needed when either stored token is empty, or when the stored account or channel
        // ids no longer match (see YouTubeSessionState.isAccountChanged).
        return TextUtils.isEmpty(YouTubeSessionState.getInstance().getBduss()) || TextUtils.isEmpty(LiveToolsPrefs.getSsudb()) || YouTubeSessionState.getInstance().isAccountChanged();
    }

    public boolean isSessionExpired() {
        return YouTubeSessionState.getInstance().isTokenExpired();
    }

    public boolean isOfflineAccessMissing() {
        return YouTubeSessionState.getInstance().isOfflineAccessMissing();
    }

    private void startLogin(final StateListener listener) {
        Logger.info(TAG, "login start..");
        LiveEventReporter.reportLoginPageClick("YouTube");
        LiveEventReporter.reportLogin("YouTube");
        EventReporter.reportAccountLogin("youtube");
        Context context = DuRecorderApplication.getAppContext();
        // With no network the user sees a toast and the listener receives failure state 1.
        // showLoginError has no toast for state 1, so this toast is the only message shown.
        if (!NetworkUtils.isNetworkAvailable(context, false)) {
            Logger.info(TAG, "login fail: no network");
            String toast = context.getString(R.string.durec_network_error);
            // On MIUI the app's own CustomToast is used instead of the long ToastUtil toast.
            if (SystemUtils.isMiui()) {
                CustomToast.makeText(toast).show();
            } else {
                ToastUtil.showLongToastText(toast);
            }
            onLoginFailed(listener, 1, "no_network");
            return;
        }
        if (!isGooglePlayAvailable()) {
            onNoGooglePlay(listener);
            Logger.info(TAG, "login fail: no google play");
            return;
        }
    }

    private boolean isGooglePlayAvailable() {
        return false;
    }

    private void onNoGooglePlay(StateListener listener) {
    }

    /**
     * Installs the web provider and starts its sign-in. A token from the web flow goes straight to
     * the bduss exchange.
     */
    public void loginViaWeb(final StateListener listener) {
        this.loginHandler = new WebLoginProvider();
        this.loginHandler.startSignIn(new YouTubeLoginController.LoginCallback() {
            @Override
            public void onSuccess(String token) {
                Logger.info(TAG, "request  bduss.");
                YouTubeLoginManager.this.loginWithBduss(listener, token);
            }

            @Override
            public void onError(int state, String message) {
                YouTubeLoginManager.this.onLoginFailed(listener, state, message);
            }
        });
    }

    /**
     * Order matters: a missing or mismatched account forces sign-in before expiry is checked. An
     * expired session is refreshed only if offline access exists; otherwise it is logged out and
     * signed in again. With no network, the flow ends after startLogin reports the failure.
     */
    public void login(final StateListener listener) {
        startLogin(listener);
        // The same network check as in startLogin; it stops login here after startLogin has
        // already reported the failure.
        if (!NetworkUtils.isNetworkAvailable(DuRecorderApplication.getAppContext(), false)) {
            return;
        }
        this.loginHandler = new SignInLoginProvider();
        if (needsLogin()) {
            signIn(listener);
            return;
        }
        if (isSessionExpired()) {
            if (isOfflineAccessMissing()) {
                logout();
                signIn(listener);
                return;
            } else {
                refreshBdussToken(listener);
                return;
            }
        }
        onLoginSuccess(listener);
    }

    private void refreshBdussToken(final StateListener listener) {
        // If the refresh needs new authorization, the failure is reported first and the session is
        // then cleared by logout. A plain refresh failure keeps the stored session.
        loginHandler.refreshLogin(new BdussManager.NeedAuthCallback() {
            @Override
            public void onNeedAuth() {
                onLoginFailed(listener, 2, "BDUSS_RefreshTokenIsNull");
                logout();
            }

            @Override
            public void onSuccess() {
                onLoginSuccess(listener);
            }

            @Override
            public void onFailure(String errorMsg) {
                onLoginFailed(listener, 2, errorMsg);
            }
        });
    }

    /**
     * For both providers, startSignIn is what opens the sign-in screen, so this call starts the
     * flow.
     */
    private void signIn(final StateListener listener) {
        this.loginHandler.startSignIn(new YouTubeLoginController.LoginCallback() {
            @Override
            public void onSuccess(String token) {
                loginWithBduss(listener, token);
            }

            @Override
            public void onError(int state, String message) {
                onLoginFailed(listener, state, message);
            }
        });
    }

    private void loginWithBduss(final StateListener listener, String token) {
        // The exchange can end in three ways: success, failure with state 2, or a demand for
        // offline access, which opens a further authorization step before login completes.
        this.loginHandler.loginWithCode(new BdussManager.NeedAuthCallback() {
            @Override
            public void onNeedAuth() {
                Logger.info(TAG, "request offline access.");
                requestOfflineAccess(listener);
            }

            @Override
            public void onSuccess() {
                Logger.info(TAG, "request bduss success.");
                onLoginSuccess(listener);
            }

            @Override
            public void onFailure(String errorMsg) {
                Logger.info(TAG, "request bduss fail.");
                onLoginFailed(listener, 2, errorMsg);
            }
        }, token);
    }

    private void requestOfflineAccess(final StateListener listener) {
        // forceRequest is passed as false. An empty token means nothing more has to be exchanged,
        // so login succeeds. A non-empty token goes back into loginWithBduss, so the exchange
        // repeats for as long as the server keeps asking for authorization.
        this.loginHandler.requestAuth(false, new YouTubeLoginController.LoginCallback() {
            @Override
            public void onSuccess(String token) {
                if (TextUtils.isEmpty(token))
                    onLoginSuccess(listener);
                else {
                    loginWithBduss(listener, token);
                }
            }

            @Override
            public void onError(int state, String message) {
                // A refused or failed offline-access request still counts as a successful login;
                // the session from the first exchange is kept.
                onLoginSuccess(listener);
            }
        });
    }

    /**
     * Order: the provider session is cleared first, then multicast is unchecked and the stored
     * tokens and channel data are cleared. The thumbnail is deleted in the background, the
     * logged-out broadcast is sent, and finally the live settings, the subscription and the live
     * chat defaults are reset.
     */
    public void logout() {
        if (this.loginHandler != null) {
            this.loginHandler.clearSession();
        }
        MultiCastPreferences.getInstance().setYoutubeChecked(false);
        YouTubeSessionState.getInstance().clearSession();
        deleteThumbnail();
        notifyLoginChanged(false);
        LiveToolsPrefs.resetLiveSettings();
        SubscribeManager.cancel();
        LiveChatHelper.resetLiveChatDefaults();
    }

    private void deleteThumbnail() {
        // Runs on a worker thread. A null cover path or a missing file is silently skipped, and
        // the delete result is only logged.
        ThreadUtils.execute(() -> {
            String filePath = AppStoragePaths.ScreenRecorderPaths.getLiveVideoCoverFile();
            if (filePath == null) {
                return;
            }
            File file = new File(filePath);
            if (file.exists()) {
                Logger.info(TAG, "delete thumbnail suc:" + file.delete());
            }
        });
    }

    private void notifyLoginChanged(boolean loggedIn) {
        Logger.info(TAG, "Notify YouTube Login:" + loggedIn);
        // A local broadcast, so only receivers inside this app process get the boolean login
        // extra.
        Intent intent = new Intent("action_youtube_login");
        intent.putExtra("extra_youtube_login", loggedIn);
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * The success events and the auto-enter setting are written even when the app is stopped. Only
     * the broadcast, the multicast flag and listener.onStart are skipped in that case.
     */
    private void onLoginSuccess(StateListener listener) {
        LiveEventReporter.reportLoginSuccessPlatform( "YouTube");
        LiveEventReporter.reportLoginSuccess( "YouTube");
        LiveSettings.getInstance().setAutoEnterInLiveEnabled(true);
        if (DuRecorderApplication.isStopped()) {
            return;
        }
        Logger.info(TAG, "Youtube --- onLoginSuccess");
        notifyLoginChanged(true);
        MultiCastPreferences.getInstance().setYoutubeChecked(true);
        if (listener != null) {
            listener.onStart();
        }
    }

    // Strips all whitespace from the message.
    private String stripWhitespace(String s) {
        if (!TextUtils.isEmpty(s)) {
            try {
                // The alternatives match any whitespace run, including empty runs, so replaceAll
                // removes every whitespace character. For example, "Token invalid\n" becomes
                // "Tokeninvalid". A null or empty input, or a thrown exception, returns the input
                // unchanged.
                Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
                Matcher matcher = pattern.matcher(s);
                return matcher.replaceAll("");
            } catch (Exception e) {

            }

        }
        return s;
    }

    private void onLoginFailed(StateListener listener, int state, String message) {
        Logger.info(TAG, "Youtube --- onLoginFailed");
        // State 1009 skips only the platform-failure event; the general failure event is always
        // sent.
        if (state != 1009) {
            // Record bind google account fail.
            LiveEventReporter.reportLoginFailurePlatform( "YouTube", stripWhitespace(message));
        }
        LiveEventReporter.reportLoginFailure( "YouTube", stripWhitespace(message));
        showLoginError(state);
        if (listener != null) {
            // Failure reaches the listener through onProgress, carrying the numeric state, whereas
            // success calls onStart.
            listener.onProgress(state);
        }
    }

    /**
     * States 1001, 1005 and 1007 share the Google-login message, and state 2 means the bduss
     * exchange failed. Any other state, such as 1, shows nothing here.
     */
    private void showLoginError(int state) {
        Context context = DuRecorderApplication.getAppContext();
        if (state == 1002) {
            // The app name fills both placeholders of the permission prompt.
            String appName = context.getString(R.string.app_name);
            ToastUtil.showToastText(context.getString(R.string.durec_obtail_permission_prompt, appName, appName));
        } else if (state == 1001) {
            ToastUtil.showToastRes(R.string.durec_fail_to_login_google);
        } else if (state == 1005) {
            ToastUtil.showToastRes(R.string.durec_fail_to_login_google);
        } else if (state == 1007) {
            ToastUtil.showToastRes(R.string.durec_fail_to_login_google);
        } else if (state == 2) {
            ToastUtil.showToastRes(R.string.durec_fail_to_login_bduss);
        }
    }

    public void cancelLogin() {
        if (loginHandler != null) {
            loginHandler.cancelLogin();
        }
    }

    public boolean isLoggedIn() {
        // True only when no login is needed and the token deadline has not passed the grace window
        // in YouTubeSessionState.isTokenExpired.
        return !needsLogin() && !isSessionExpired();
    }

    /**
     * The provider installed by login. Sign-in and offline access each open their own activity,
     * while the code exchange and the refresh both go through BdussLoginActivity.
     */
    private class SignInLoginProvider extends YouTubeLoginController {
        SignInLoginProvider() {
        }

        @Override
        public void startSignIn(LoginCallback loginCallback) {
            YouTubeSignInActivity.startSignIn(DuRecorderApplication.getAppContext(), loginCallback);
        }

        @Override
        public void requestAuth(boolean forceRequest, LoginCallback loginCallback) {
            // forceRequest is ignored; the offline-access screen is always opened.
            YouTubeOfflineAccessActivity.startOfflineAccess(DuRecorderApplication.getAppContext(), loginCallback);
        }

        @Override
        public void loginWithCode(BdussManager.NeedAuthCallback callback, String code) {
            BdussLoginActivity.launchWithCode(DuRecorderApplication.getAppContext(), code, callback);
        }

        @Override
        public void refreshLogin(BdussManager.NeedAuthCallback callback) {
            BdussLoginActivity.launchRefresh(DuRecorderApplication.getAppContext(), callback);
        }

        @Override
        public void cancelLogin() {
            YouTubeSignInActivity.cancelSignIn();
        }

        @Override
        public void clearSession() {
            YouTubeSignInActivity.signOut();
            YouTubeWebLoginActivity.clearCookies();
        }
    }

    /**
     * The provider installed by loginViaWeb. It differs from SignInLoginProvider only in how
     * sign-in starts and is cancelled, and in having no offline-access step.
     */
    private class WebLoginProvider extends YouTubeLoginController {
        WebLoginProvider() {
        }

        @Override
        public void startSignIn(LoginCallback loginCallback) {
            YouTubeWebLoginActivity.startLogin(DuRecorderApplication.getAppContext(), null, loginCallback);
        }

        @Override
        public void requestAuth(boolean forceRequest, LoginCallback loginCallback) {
        }

        @Override
        public void loginWithCode(BdussManager.NeedAuthCallback callback, String code) {
            BdussLoginActivity.launchWithCode(DuRecorderApplication.getAppContext(), code, callback);
        }

        @Override
        public void refreshLogin(BdussManager.NeedAuthCallback callback) {
            BdussLoginActivity.launchRefresh(DuRecorderApplication.getAppContext(), callback);
        }

        @Override
        public void cancelLogin() {
            YouTubeWebLoginActivity.cancelLogin();
        }

        @Override
        public void clearSession() {
            YouTubeSignInActivity.signOut();
            YouTubeWebLoginActivity.clearCookies();
        }
    }
}
