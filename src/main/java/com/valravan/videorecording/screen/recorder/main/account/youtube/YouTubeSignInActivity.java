/*
 * Grants YouTube sign-in synchronously: startSignIn calls onSuccess on the caller's thread before
 * it returns, and the two teardown calls do nothing.
 */
package com.valravan.videorecording.screen.recorder.main.account.youtube;

import android.content.Context;

/**
 * Stand-in for the Google sign-in screen (a sign-in service is not rebuilt): it opens no screen and
 * grants the fixed test account's token at once, so there is nothing to cancel or sign out of.
 */
public class YouTubeSignInActivity {
    /** The fixed test token that every stand-in sign-in grants. */
    public static final String TEST_TOKEN = "test-youtube-token";

    /**
     * The context is unused; TEST_TOKEN is the same token that the offline-access and web sign-in
     * classes answer with.
     */
    public static void startSignIn(Context context, YouTubeLoginController.LoginCallback callback) {
        callback.onSuccess(TEST_TOKEN);
    }

    /** Cancels the sign-in in progress; the stand-in has none. */
    public static void cancelSignIn() {
    }

    /** Signs out of the Google client; the stand-in keeps no session. */
    public static void signOut() {
    }
}
