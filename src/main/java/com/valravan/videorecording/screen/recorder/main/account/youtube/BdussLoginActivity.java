/*
 * Passes the two session steps to BdussManager: launchWithCode trades a sign-in code for a
 * session, and launchRefresh renews it. The context is not used, and the callback gets
 * BdussManager's answer.
 */
package com.valravan.videorecording.screen.recorder.main.account.youtube;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.live.tools.BdussManager;

/**
 * Exchanges a Google token for the app's session (bduss), or refreshes that session, through
 * BdussManager; no screen is shown while it runs.
 */
public class BdussLoginActivity {

    public static void launchWithCode(Context context, String code, BdussManager.NeedAuthCallback callback) {
        BdussManager.requestBduss(code, callback);
    }

    public static void launchRefresh(Context context, BdussManager.NeedAuthCallback callback) {
        BdussManager.refreshBduss(callback);
    }
}
