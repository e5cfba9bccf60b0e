/*
 * Starts or cancels a Twitch sign-in; LoginCallback returns success or a coded failure, and
 * isFinal marks whether that attempt is over.
 */
package com.valravan.videorecording.screen.recorder.main.account.twitch;

public abstract class TwitchLoginController {
    public abstract void startLogin(LoginCallback callback);

    public abstract void cancelLogin();

    public interface LoginCallback {
        void onLoginSuccess();
        void onLoginFailed(int errorCode, String description, boolean isFinal);
    }
}
