/*
 * Runs the token refresh used by live features and reports each outcome to LiveEventReporter.
 * refreshLogin first tries BdussManager.refreshBduss. If the server asks for authorization,
 * startOfflineAccess opens the offline-access screen, and the token it returns is passed to
 * BdussManager.requestBduss. Each path ends in onLoginSuccess or onLoginFailure, which report the
 * event and then notify the caller's callback, if any.
 */
package com.valravan.videorecording.screen.recorder.main.live.tools;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginController;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeOfflineAccessActivity;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.tools.BdussManager.Callback;

public class LoginHelper {
    public static void refreshLogin(final Callback callback) {
        LiveEventReporter.reportRefreshToken(false);
        BdussManager.refreshBduss(new BdussManager.NeedAuthCallback() {
            @Override
            public void onNeedAuth() {
                // Need-auth is not passed to the caller. It starts the interactive offline-access
                // flow, and the caller waits for that flow's result.
                startOfflineAccess(callback);
            }

            @Override
            public void onSuccess() {
                onLoginSuccess(callback);
            }

            @Override
            public void onFailure(String msg) {
                onLoginFailure(callback, msg);
            }
        });
    }

    /**
     * Uses the application context, so it can be started without an activity.
     */
    public static void startOfflineAccess(final Callback callback) {
        YouTubeOfflineAccessActivity.startOfflineRefresh(DuRecorderApplication.getAppContext(), new YouTubeLoginController.LoginCallback() {
            @Override
            public void onSuccess(String token) {
                refreshWithBduss(token, callback);
            }

            @Override
            public void onError(int errorCode, String message) {
                onLoginFailure(callback, message);
            }
        });
    }

    private static void refreshWithBduss(String token, final Callback callback) {
        BdussManager.requestBduss(token, new BdussManager.NeedAuthCallback() {
            @Override
            public void onNeedAuth() {
                // A second need-auth after the user has just granted access is treated as a
                // failure, which avoids looping back into the offline flow.
                onLoginFailure(callback, "BDUSS_RefreshNeedAuth");
            }

            @Override
            public void onSuccess() {
                onLoginSuccess(callback);
            }

            @Override
            public void onFailure(String msg) {
                onLoginFailure(callback, msg);
            }
        });
    }

    private static void onLoginSuccess(Callback callback) {
        LiveEventReporter.reportRefreshTokenSuccess(false);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private static void onLoginFailure(Callback callback, String msg) {
        LiveEventReporter.reportRefreshTokenFailure(false, msg);
        if (callback != null) {
            callback.onFailure(msg);
        }
    }
}
