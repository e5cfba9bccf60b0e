/*
 * Answers a web sign-in at once: startLogin calls onSuccess with YouTubeSignInActivity.TEST_TOKEN
 * before it returns.
 */
package com.valravan.videorecording.screen.recorder.main.account.youtube;

import android.content.Context;

/**
 * Stand-in for the web-view Google sign-in (a sign-in service is not rebuilt): it shows no page and
 * grants the fixed test account's token at once, so there is nothing to cancel or forget.
 */
public class YouTubeWebLoginActivity {

    /**
     * Both the context and the account name are ignored, so every account gets the same token.
     */
    public static void startLogin(Context context, String account, YouTubeLoginController.LoginCallback callback) {
        callback.onSuccess(YouTubeSignInActivity.TEST_TOKEN);
    }

    /** Cancels the web sign-in in progress; the stand-in has none. */
    public static void cancelLogin() {
    }

    /** Forgets the web session's cookies; the stand-in keeps none. */
    public static void clearCookies() {
    }
}
