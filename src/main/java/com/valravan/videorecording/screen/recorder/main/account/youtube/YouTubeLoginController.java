/*
 * Abstract YouTube sign-in steps; callers hold one subclass and call these methods without knowing
 * how each step is done.
 */
package com.valravan.videorecording.screen.recorder.main.account.youtube;

import com.valravan.videorecording.screen.recorder.main.live.tools.BdussManager;

/**
 * One way of signing in to YouTube, chosen by YouTubeLoginManager: each step of the sign-in
 * (account, offline access, code exchange, refresh) is handed to it.
 */
public abstract class YouTubeLoginController {

    /** Opens the sign-in screen; the callback receives its token. */
    public abstract void startSignIn(LoginCallback loginCallback);

    public abstract void requestAuth(boolean forceRequest, LoginCallback loginCallback);

    /**
     * Takes the same BdussManager callback type that BdussManager.requestBduss answers.
     */
    public abstract void loginWithCode(BdussManager.NeedAuthCallback callback, String code);

    public abstract void refreshLogin(BdussManager.NeedAuthCallback callback);

    public abstract void cancelLogin();

    public abstract void clearSession();

    /**
     * onError carries a state number and a message; the implementations decide what each state
     * means.
     */
    public interface LoginCallback {
        void onSuccess(String token);

        void onError(int state, String message);
    }
}
