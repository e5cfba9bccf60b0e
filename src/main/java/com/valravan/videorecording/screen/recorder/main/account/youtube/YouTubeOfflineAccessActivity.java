/*
 * Answers both offline access and its refresh by calling onSuccess with
 * YouTubeSignInActivity.TEST_TOKEN before returning. The context is unused and onError is never
 * called.
 */
package com.valravan.videorecording.screen.recorder.main.account.youtube;

import android.content.Context;

/**
 * Stand-in for the Google offline-access consent screen (a sign-in service is not rebuilt): consent
 * is granted at once with the fixed test account's token.
 */
public class YouTubeOfflineAccessActivity {

    public static void startOfflineAccess(Context context, YouTubeLoginController.LoginCallback callback) {
        callback.onSuccess(YouTubeSignInActivity.TEST_TOKEN);
    }

    public static void startOfflineRefresh(Context context, YouTubeLoginController.LoginCallback callback) {
        callback.onSuccess(YouTubeSignInActivity.TEST_TOKEN);
    }
}
