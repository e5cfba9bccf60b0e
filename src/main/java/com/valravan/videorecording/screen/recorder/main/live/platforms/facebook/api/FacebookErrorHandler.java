/*
 * Defines the callback contract for reporting the outcome of Facebook requests, plus a no-op
 * implementation that subclasses can extend to override only the events they need. Private helpers
 * log error sub-codes and forward outcomes to a callback, skipping the call when the callback is
 * null.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api;

import com.valravan.videorecording.screen.recorder.utils.Logger;

public class FacebookErrorHandler {

    /**
     * Receivers get one method per outcome; the null checks in the helpers below mean a caller may
     * pass no callback at all.
     */
    public interface Callback {
        void onErrorCode(int code);
        void onError(Exception error);
        void onSuccess();
        void onFinish();

        void onTimeout();

        /** The access token is expired or revoked: the user must sign in again. */
        void onNeedLogin();

        void onException(Exception error);

        void onUnauthorized();

        void onNetworkError();
    }

    /**
     * Every method is empty, so an anonymous subclass overrides only the events it cares about and
     * silently drops the rest.
     */
    public static class EmptyCallback implements Callback {

        @Override
        public void onErrorCode(int code) {

        }

        @Override
        public void onError(Exception error) {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onTimeout() {

        }

        @Override
        public void onNeedLogin() {

        }

        @Override
        public void onException(Exception error) {

        }

        @Override
        public void onUnauthorized() {

        }

        @Override
        public void onNetworkError() {

        }
    }

    /**
     * Logs the sub-code with a text label for the listed codes, and only the number for 490 and
     * unknown codes, then reports success to the callback whichever case matched.
     */
    private static void handleSubError(int errorSubCode, Callback callback) {
        switch (errorSubCode) {

            case 458:
                Logger.info("fbeh","subError Code = " + 458 + ", " + "App Not Installed");
                break;
            case 459:
                Logger.info("fbeh","subError Code = " + 459 + ", " + "User Check pointed");
                break;
            case 460:
                Logger.info("fbeh","subError Code = " + 460 + ", " + "Password Changed");
                break;
            case 463:
                Logger.info("fbeh","subError Code = " + 463 + ", " + "Expired");
                break;
            case 464:
                Logger.info("fbeh","subError Code = " + 464 + ", " + "Unconfirmed User");
                break;
            case 467:
                Logger.info("fbeh","subError Code = " + 467 + ", " + "Invalid access token");
                break;
            case 490:
                Logger.info("fbeh","subError Code = " + 490);
                break;
            default:
                Logger.info("fbeh","subError Code = " + errorSubCode);
                break;
        }
        notifySuccess(callback);
    }


    private static void notifySuccess(Callback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Wraps the message in a new Exception so receivers get the same onError signature used for
     * thrown errors; a null callback is skipped.
     */
    private static void notifyError(String error, Callback callback) {
        if (callback != null) {
            callback.onError(new Exception(error));
        }
    }
}
