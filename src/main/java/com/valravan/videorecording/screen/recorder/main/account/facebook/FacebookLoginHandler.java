/*
 * Contract for starting and cancelling one Facebook sign-in, which reports back a success or an
 * error code with a message.
 */
package com.valravan.videorecording.screen.recorder.main.account.facebook;

public abstract class FacebookLoginHandler {

    public interface LoginCallback {
        void onSuccess();

        void onError(int err, String message);
    }

    public abstract void login(LoginCallback callback);

    public abstract void cancelLogin();

}
