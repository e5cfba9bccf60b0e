package com.valravan.videorecording.screen.recorder.main.account.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Transparent login screen. Sign-in stand-in: with no Facebook SDK here, it grants the fixed test
 * account's token, never a real one, then signs in to the app's backend with it. The callback is kept in a static field because the Activity is started
 * by Intent and cannot receive it any other way.
 */
public class FacebookLoginActivity extends QuitBroadcastActivity {


    /**
     * Set by start() and cleared in finishWithResult, so at most one pending login is served at a
     * time.
     */
    static FacebookLoginHandler.LoginCallback loginCallback;
    /** The token that the sign-in stand-in grants. */
    static final String TEST_TOKEN = "test-facebook-token";
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        FacebookApi.setAccessToken(TEST_TOKEN);
        onSuccess(TEST_TOKEN);
    }


    /**
     * Facebook granted a token: the app's own session (bduss) is fetched with it before the login
     * counts as done.
     */
    public void onSuccess(Object result) {
        Logger.info("fba", "onSuccess");
        progressBar.setVisibility(View.VISIBLE);
        FacebookBdussLoader.getInstance().fetchBduss(new LoginBdussCallback(this));
    }

    public void onCancel() {
        Logger.info("fba", "onCancel");
        // Code 104 marks a user cancel. FacebookLoginManager skips platform failure reporting for
        // this code.
        finishWithResult(104, getString(R.string.durec_not_logged_facebook_prompt), "cancel");
    }

    /**
     * Notifies the callback once, then clears it so a later finish cannot report the outcome
     * twice.
     */
    final void finishWithResult(int resultCode, String toast, String errMsg) {
        if (loginCallback != null) {
            loginCallback.onError(resultCode, errMsg);
        }
        loginCallback = null;
        if (toast != null) {
            ToastUtil.showLongToastText(toast);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void start(Context context, FacebookLoginHandler.LoginCallback callback) {
        loginCallback = callback;
        Intent intent = new Intent(context, FacebookLoginActivity.class);
        // NEW_TASK is required because start() is called with the application context rather than
        // an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    public static void cancelLogin() {
    }

    private void initViews() {
        progressBar = new ProgressBar(this);
        setContentView(progressBar);
    }

    @Override
    public String getActivityAlias() {
        return "Facebook登陆页";
    }

    @Override
    protected String getQuitAffinity() {
        return "facebook";
    }
}
