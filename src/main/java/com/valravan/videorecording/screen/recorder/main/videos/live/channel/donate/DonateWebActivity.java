/*
 * Shows a donation web page in a WebView built at runtime from the "url" extra, with the title bar
 * showing the donate prefix followed by the channel name. A WebViewClient tracks errors page by
 * page. On a failure it records the failing URL and swaps in a bundled not-found page, and a
 * failure while that page is current closes the activity. Load success and load failure analytics
 * are each sent at most once. Two JavaScript bridges let the page call back: "faq" supplies the
 * not-found page's texts and a reload of the failing URL, and "clientJs" closes the activity after
 * a donation. Back navigates through the WebView history before leaving.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.channel.donate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.appcompat.R;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;

public class DonateWebActivity extends BaseActivity implements
        View.OnClickListener {

    private WebView webView;
    private LinearLayout webViewContainer;
    /**
     * Starts as the launch URL and is updated by onPageFinished and reload; onReceivedError
     * compares it with the fallback page to decide whether to close.
     */
    private String currentUrl;
    /**
     * Starts equal to the launch URL so that reload has a target, and is then overwritten on every
     * error.
     */
    private String failingUrl;
    private ProgressBar progressBar;

    /**
     * onCreate replaces this default with the "activity_alias" extra, which is null if the extra
     * is absent.
     */
    private String activityAlias = "用户协议页";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_donate_web_activity);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Finishing here means no WebView is created, which is why onDestroy checks webView for
        // null.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        currentUrl = url;
        failingUrl = currentUrl;

        activityAlias = intent.getStringExtra("activity_alias");

        String title = intent.getStringExtra("channel_name");
        // A null channel name is appended as the text "null" after the donate prefix.
        setupTitleBar(title);

        webViewContainer = (LinearLayout) findViewById(
                com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_webview_layout);

        // The WebView is built with the application context, not this activity. It is added to the
        // layout in code and removed and destroyed in onDestroy.
        webView = new WebView(DuRecorderApplication.getAppContext());
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        webView.setLayoutParams(layoutParams);
        progressBar = (ProgressBar) findViewById(
                com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_pb);
        webViewContainer.addView(webView);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for page scripts to reach the two bridges added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Every load goes to the network, so an offline visit fails and ends on the fallback page.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearHistory();
        // Page scripts reach these objects as the globals window.faq and window.clientJs.
        webView.addJavascriptInterface(new NoNetworkJsObject(), "faq");
        webView.addJavascriptInterface(new DonateJsObject(), "clientJs");

// Avoid to load in system's browser
        webView.setWebViewClient(new WebViewClient() {

            // hasError is reset at each page start, while loadReported and errorReported last for
            // the activity's lifetime.
            boolean hasError = false;
            boolean loadReported = false;
            private boolean errorReported = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.info("doweact", "onPageStarted,load url:" + url);
                hasError = false;
                progressBar.setVisibility(View.VISIBLE);
                // Every page start whose URL contains "completed=1" is tracked as a payment
                // success; this event is not deduplicated.
                if (url != null && url.contains("completed=1")) {
                    LiveEvents.trackDonationPaySuccess();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.info("doweact", "onPageFinished,load url:" + url);
                currentUrl = url;
                // Success counts only if no error occurred since this page started and the page is
                // not the fallback.
                if (!hasError && !TextUtils.equals(url, "file:///android_asset/faq/web_page_not_found.html")) {
                    if (!loadReported) {
                        loadReported = true;
                        LiveEvents.trackDonatePageLoadSuccess();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description,
                                        String failingURL) {
                super.onReceivedError(view, errorCode, description, failingURL);
                Logger.info("doweact", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingURL);
                hasError = true;
                failingUrl = failingURL;
                // Trace: the launch URL fails, currentUrl is not the fallback, so the fallback
                // loads. If the fallback itself errors after its onPageFinished set currentUrl,
                // the activity closes. A reload first resets currentUrl to failingUrl, so a new
                // failure shows the fallback again instead of closing.
                if (TextUtils.equals(currentUrl,
                        "file:///android_asset/faq/web_page_not_found.html")) {
                    finish();
                } else {
                    view.loadUrl("file:///android_asset/faq/web_page_not_found.html");
                    // The failure label is errorCode and description joined by "_", for example -2
                    // followed by "_" and the description; it is sent only if no success was ever
                    // tracked.
                    if (!loadReported && !errorReported) {
                        errorReported = true;
                        LiveEvents.trackDonatePageLoadFail(errorCode + "_" + description);
                    }
                }
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hidden at 100; onPageStarted shows it again for the next load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Logger.info("doweact", "onReceivedTitle, title:" + title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.info("doweact", "alert，message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.loadUrl(currentUrl);
    }

    private void setupTitleBar(String title) {
        TextView titleView = (TextView) findViewById(
                com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_title);
        titleView.setText(getString(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_donate_to) + title);
        findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_back).setOnClickListener(this);
        findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back goes through onBackPressed so WebView history is used first, while close ends the
        // activity right away.
        switch (v.getId()) {
            case com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_back:
                onBackPressed();
                break;
            case com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_close:
                finish();
                break;
        }
    }

    @Override
    public String getActivityAlias() {
        return activityAlias;
    }

    @Override
    public void onBackPressed() {
        Logger.info("doweact", "onBackPressed,currentURL :" + currentUrl);
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info("doweact", "onDestroy");
        // Stops loading, detaches and destroys the WebView in that order, then nulls it so later
        // calls see no view.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webViewContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * The extra keys written here must match those that onCreate reads.
     */
    public static void start(Context context, String url, String title,
                             String activityAlias) {
        Intent intent = new Intent(context, DonateWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("channel_name", title);
        intent.putExtra("activity_alias", activityAlias);
        context.startActivity(intent);
    }

    @Keep
    public class NoNetworkJsObject {

        NoNetworkJsObject() {
        }

        @JavascriptInterface
        public void reload() {
            Logger.info("doweact", "reload start");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean connected = NetworkUtils.isNetworkConnected(DonateWebActivity.this);
                    if (connected) {
                        currentUrl = failingUrl;
                        webView.loadUrl(failingUrl);
                    } else {
                        ToastUtil.showToastRes(DonateWebActivity.this, com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_no_internet_connection);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getNoNetText() {
            Logger.info("doweact", "getNoNetText");
            return getResources().getString(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_no_internet_connection);
        }

        @JavascriptInterface
        public String getReloadText() {
            Logger.info("doweact", "getReloadText");
            return getResources().getString(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_reload);
        }
    }

    @Keep
    public class DonateJsObject {

        @JavascriptInterface
        public void donateSuccessClick() {
            Logger.info("doweact", "donateSuccessClick");
            finish();

        }
    }

}
