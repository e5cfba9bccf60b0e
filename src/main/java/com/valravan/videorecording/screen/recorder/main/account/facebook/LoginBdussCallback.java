/*
 * Finishes the login activity once the bduss fetch ends. On success it stores the bduss, tells the
 * waiting login callback, closes the screen, and broadcasts the login. On failure it closes the
 * screen with code 106, a toast, and the exception's message.
 */
package com.valravan.videorecording.screen.recorder.main.account.facebook;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

class LoginBdussCallback implements FacebookBdussRequest.BdussCallback {

    private final FacebookLoginActivity activity;

    LoginBdussCallback(FacebookLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String bduss) {
        // Stored before the login callback runs, so hasBduss already returns true inside that
        // callback.
        FacebookPrefs.setBduss(bduss);
        // The static callback is not cleared here, unlike finishWithResult on the failure path.
        if (FacebookLoginActivity.loginCallback != null) {
            FacebookLoginActivity.loginCallback.onSuccess();
        }
        activity.progressBar.setVisibility(View.GONE);
        activity.finish();
        // PlatformAccountManager listens for this action and reloads the Facebook account.
        Intent intent = new Intent("action_facebook_login");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }


    @Override
    public void onFailure(Exception e) {
        activity.progressBar.setVisibility(View.GONE);
        // The message carries the loader's prefix; for example "BDUSS_body is null" arrives in
        // FacebookLoginManager as the error text for code 106.
        activity.finishWithResult(106, activity.getString(R.string.durec_failed_to_connect_facebook),
                e.getMessage());
    }
}
