/*
 * Hosts the Twitch OAuth sign-in page in a WebView and turns what it loads into login results.
 * start stores a static LoginCallback and opens the activity. The WebViewClient watches each URL:
 * it pulls the access token from the localhost redirect or detects access_denied and
 * error_description, while onPageFinished and onReceivedTitle track whether the user came through
 * the login or the signup page for stats. A token is saved through TwitchTokenUtils, signalled to
 * the callback and broadcast as "action_twitch_login" before the activity finishes. If the
 * activity is destroyed with no token and no denial, onDestroy reports a non-final cancel whose
 * code and stage depend on the last page seen.
 */
package com.valravan.videorecording.screen.recorder.main.account.twitch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class TwitchLoginActivity extends QuitBroadcastActivity {

    private final static String TAG = "TwitchLoginActivity";

    /**
     * Joined by buildScopeParam into "openid+channel_editor+channel_read+chat_login+user_read" for
     * the scope query value.
     */
    private static String[] SCOPES = {
            "openid",
            "channel_editor", "channel_read", "chat_login",
            "user_read"
    };

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout webViewLayout;
    private View errorPage;
    private View retryButton;

    /**
     * Starts as the authorize URL, but onPageFinished overwrites it with each finished page, so
     * the retry button reloads the last finished page.
     */
    private String loginUrl;
    private String accessToken;
    /**
     * Last non-empty URL whose load began; onDestroy uses it to tell where the user stopped.
     */
    private String currentUrl;
    private long pageStartTime;
    private long endTime;
    /**
     * Set once a token is taken, so a repeated redirect neither saves nor reports it twice and a
     * later load error does not show the error page.
     */
    private boolean tokenReceived = false;
    /**
     * Set on the first access_denied redirect; it also stops onDestroy from reporting a cancel
     * after the denial has already closed the page.
     */
    private boolean accessDenied = false;

    /**
     * True once a title arrives while on passport sessions/new, and reset whenever that page
     * finishes loading; onDestroy uses it to report a verification-code failure.
     */
    private boolean sessionTitleSeen;
    private boolean isSignupPage;
    private boolean isLoginPage;
    private boolean titleReceived;
    private String pageTitle;

    /**
     * Static so that start can hand it over before the activity exists;
     * TwitchAccountManager.cancelLogin clears it through clearCallback. Only the callback from the
     * last start call is kept.
     */
    private static TwitchLoginController.LoginCallback sCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_twitch_login_activity);
        // The sign-in page goes where the app's web calls go (BackendHost), so that here the
        // stand-in Twitch service answers it.
        loginUrl = BackendHost.rewrite(buildLoginUrl());
        webViewLayout = (LinearLayout) findViewById(R.id.durec_twitch_webview_layout);
        webView = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        webView.setLayoutParams(params);
        progressBar = (ProgressBar) findViewById(R.id.durec_twitch_pb);
        webViewLayout.addView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl(loginUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.info(TAG, "onPageStarted");
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                pageStartTime = System.currentTimeMillis();
                currentUrl = url;
                // Reset for each page so onDestroy only counts a title received for the page that
                // started last.
                titleReceived = false;
                progressBar.setVisibility(View.VISIBLE);
                if (url.startsWith("http://localhost")) {
                    // OAuth redirect: pull the access token out of the localhost URL
                    if (!tokenReceived && url.contains("access_token=")) {
                        int start = url.indexOf("access_token=");
                        int end = url.indexOf("&", start);
                        if (start > 0 && "access_token=".length() + start < url.length()) {
                            start = start + "access_token=".length();
                            if (end < 0) {
                                accessToken = url.substring(start);
                            } else {
                                accessToken = url.substring(start, end);
                            }
                            TwitchTokenUtils.saveAccessToken(accessToken);
                            tokenReceived = true;
                            // Callback first, then broadcast, then finish; onDestroy then skips
                            // the cancel report because accessToken is set.
                            notifyLoginSuccess();
                            Intent intent = new Intent("action_twitch_login");
                            LocalBroadcastManager.getInstance(TwitchLoginActivity.this).sendBroadcast(intent);
                            LiveEventReporter.reportTwitchVerificationSuccess();
                            finish();
                            Logger.info(TAG, "start = " + start + "  end = " + end);
                        } else {
                            Logger.info(TAG, "onPageStarted, start < 0");
                        }
                    } else if (!accessDenied && url.contains("error=access_denied")) {
                        accessDenied = true;
                        String app = getString(R.string.app_name);
                        ToastUtil.showToastText(getString(R.string.durec_obtail_permission_prompt,
                                app, app));
                        LiveEventReporter.reportTwitchVerificationFailure("access_denied");
                        // A final failure: notifyCallback finishes the activity, and
                        // TwitchAccountManager passes 1005 to its listener.
                        notifyCallback(1005, "access_denied", true);
                    } else if (!accessDenied) {
                        // Any other redirect carrying error_description sends everything from that
                        // key to the end of the URL as a non-final 1004, and the page stays open.
                        int start = url.indexOf("error_description=");
                        if (start >= 0) {
                            String error = url.substring(start);
                            notifyCallback(1004, error, false);
                            Logger.info(TAG, "login error = " + error);
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loginUrl = url;
                Logger.info(TAG, "onPageFinished");
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // These flags record which passport page the user came through, so the authorize
                // page that follows is counted as a register success or a login success.
                if (url.contains("https://passport.twitch.tv/signup")) {
                    isSignupPage = true;
                    isLoginPage = false;
                    LiveEventReporter.reportTwitchRegisterShow();
                } else if (url.contains("https://passport.twitch.tv/sessions/new")) {
                    sessionTitleSeen = false;
                    isSignupPage = false;
                    isLoginPage = true;
                } else {
                    if (url.contains("https://id.twitch.tv/oauth2/authorize")) {
                        // Only an authorize URL with something after the base address, such as a
                        // query, counts; the bare address does not.
                        if (url.length() > "https://id.twitch.tv/oauth2/authorize".length()) {
                            if (isSignupPage) {
                                LiveEventReporter.reportTwitchRegisterSuccess();
                                LiveEventReporter.reportTwitchLoginOrRegisterSuccess();
                            } else if (isLoginPage) {
                                LiveEventReporter.reportTwitchLoginOrRegisterSuccess();
                            }
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.info(TAG, "load url");
                // Every navigation is loaded into this same WebView, even before the empty check,
                // and returning true tells the WebView the app has handled it.
                view.loadUrl(url);
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                // Leaving the login page for the redirect clears isLoginPage, so onPageFinished no
                // longer counts a login success from it.
                if (isLoginPage && url.contains("http://localhost")) {
                    isLoginPage = false;
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webView.setVisibility(View.GONE);
                // Once a token has arrived the error page stays hidden, since the activity is
                // already finishing.
                errorPage.setVisibility(!tokenReceived ? View.VISIBLE : View.GONE);
                // The localhost redirect is handled in onPageStarted, so its failed load is not
                // reported; other failures go out as a non-final 1002.
                if (!TextUtils.isEmpty(failingUrl) && !failingUrl.contains("http://localhost")) {
                    notifyCallback(1002, description, false);
                }
                Logger.info(TAG, "error code:" + errorCode + ",description:" + description);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar made visible in onPageStarted is hidden once progress reaches 100.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }


            @Override
            public void onReceivedTitle(WebView view, String title){
                super.onReceivedTitle(view, title);
                titleReceived =true;
                pageTitle = title;
                Logger.info(TAG, "onReceivedTitle, title:" + title);
                if (view == null || TextUtils.isEmpty(view.getUrl())) {
                    return;
                }
                if (view.getUrl().contains("https://passport.twitch.tv/sessions/new")) {
                    sessionTitleSeen = true;
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.info(TAG, "alert，message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });
        errorPage = findViewById(R.id.durec_twitch_errorpage_container);
        retryButton = findViewById(R.id.durec_twitch_webview_errorpage_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorPage.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Loading about:blank first clears the failed page before loginUrl is loaded
                // again.
                webView.loadUrl("about:blank");
                webView.loadUrl(loginUrl);
            }
        });
    }

    private String buildLoginUrl() {
        // response_type token+id_token asks for the implicit OAuth flow, so the token comes back
        // inside the redirect URL that onPageStarted parses.
        return "https://id.twitch.tv/oauth2/authorize?response_type=token+id_token" +
                "&client_id=YOUR_TWITCH_CLIENT_ID&redirect_uri=http://localhost&scope=" +
                buildScopeParam();
    }

    private String buildScopeParam() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < SCOPES.length; i++) {
            if (i >= 1) {
                builder.append("+");
            }
            builder.append(SCOPES[i]);
        }
        return  builder.toString();
    }

    @Override
    protected String getQuitAffinity() {
        return "twitch";
    }

    public static void start(Context context, TwitchLoginController.LoginCallback callback) {
        sCallback = callback;
        Intent intent = new Intent(context, TwitchLoginActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the caller passes the application context
        // rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void clearCallback() {
        sCallback = null;
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "onDestroy");
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webViewLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Runs only when the page closes with no token and no denial, that is, when the user left
        // in the middle of the flow.
        if(!accessDenied && TextUtils.isEmpty(accessToken)) {
            endTime = System.currentTimeMillis();
            // The code stays 1001 unless a page title was received (1002) or the user reached the
            // authorize screen (1003). Example: closing on sessions/new after its title arrived
            // gives 1002 with stage "cancel Login".
            int error = 1001;
            String stage = "cancel ";
            if(!TextUtils.isEmpty(currentUrl)) {
                if(titleReceived) {
                    error = 1002;
                    if(currentUrl.contains("https://passport.twitch.tv/sessions/new")) {
                        stage += "Login";
                        if (sessionTitleSeen) {
                            LiveEventReporter.reportTwitchVerCodeFailure();
                        }
                    }
                    else if(currentUrl.contains("https://passport.twitch.tv/signup")){
                        stage += "signUp";
                    }
                }
                // This check comes after the title check, so an authorize page replaces 1002 with
                // 1003 and appends "auth".
                if(currentUrl.contains("https://api.twitch.tv/kraken/oauth2/authorize?action=authenticate")
                        || (currentUrl.contains("https://id.twitch.tv/oauth2/authorize")
                                && pageTitle != null && pageTitle.contains("Twitch"))) {
                    error = 1003;
                    stage += "auth";
                    Logger.info(TAG, "认证失败");
                }
            }
            // The cost runs from the last page start. If no page ever started, pageStartTime is 0 and
            // the cost is the whole epoch time.
            notifyCallback(error, stage + ", cost : " + (endTime - pageStartTime), false);
            Logger.info(TAG, "onDestroy  " + stage + ", cost : " + (endTime - pageStartTime));
            ToastUtil.showToastRes(R.string.durec_need_login_twitch);
        }
        super.onDestroy();
    }

    private void notifyLoginSuccess() {
        if(sCallback != null) {
            Logger.info(TAG, "onPageStarted, sCallback != null");
           sCallback.onLoginSuccess();
        }
    }

    /**
     * With finish true the activity also closes, which is how access_denied ends the page;
     * non-final errors leave it open.
     */
    private void notifyCallback(int error, String errorMsg, boolean finish) {
        // The callback is null after clearCallback; the result is then dropped and only the finish
        // step still applies.
        if(sCallback != null) {
            sCallback.onLoginFailed(error, errorMsg, finish);
        }
        if(finish) {
            finish();
        }
    }

    @Override
    public String getActivityAlias() {
        return "Twitch 登录界面";
    }
}
