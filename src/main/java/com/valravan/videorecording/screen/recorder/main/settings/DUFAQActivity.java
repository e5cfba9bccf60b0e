/*
 * Shows a remote FAQ page in a WebView added at runtime, keeps its own back stack of loaded URLs
 * and falls back to a bundled not-found page when loading fails. The WebViewClient callbacks
 * update currentUrl, loadFailed, failedUrl and the history stack, which onBackPressed and the
 * page's JavaScript bridge read. Each finished page whose URL has an "index" query parameter is
 * reported as a viewed question. The bridge "faq" lets the not-found page fetch localized texts
 * and retry the failed URL.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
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
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.Set;
import java.util.Stack;

public class DUFAQActivity extends BaseActivity {
    private WebView webView;
    private LinearLayout webContainer;
    private ProgressBar progressBar;
    /**
     * Set by initUrls and then replaced by each finished page's URL; onReceivedError,
     * popHistoryUrl and reload compare or overwrite it.
     */
    private String currentUrl;
    /**
     * URL to retry from the page's reload call; starts equal to the entry URL and is updated on
     * every load error.
     */
    private String failedUrl;
    /**
     * Cleared in onPageStarted and set in onReceivedError, so onPageFinished can skip history for
     * a load that failed.
     */
    private boolean loadFailed;
    /**
     * Holds only successfully loaded pages other than the not-found page, and can repeat URLs
     * because going back pushes the revisited page again.
     */
    private Stack<String> history;
    private String languageParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_faq_activity);
        initUrls();
        initTitleBar();
        history = new Stack<>();
        webContainer = (LinearLayout) findViewById(R.id.durec_faq_webview_layout);
        // Built in code instead of the layout so onDestroy can detach and destroy it; it fills the
        // container through MATCH_PARENT with weight 1.
        webView = new WebView(DuRecorderApplication.getAppContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        webView.setLayoutParams(params);
        progressBar = (ProgressBar) findViewById(R.id.durec_faq_pb);
        webContainer.addView(webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is required by the bridge registered as "faq", which the not-found page
        // calls.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl(currentUrl);
        webView.addJavascriptInterface(new FAQJsObject(), "faq");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.info("DuFAQActivity", "onPageStarted,load url:" + url);
                loadFailed = false;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.info("DuFAQActivity", "onPageFinished,load url:" + url);
                currentUrl = url;
                // The not-found page and failed loads are kept out of history so going back never
                // lands on an error page.
                if (!loadFailed && !TextUtils.equals(url, "file:///android_asset/faq/web_page_not_found.html")) {
                    Logger.info("DuFAQActivity", "add to history,url:" + url);
                    history.push(url);
                    reportQuestionIndex(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.info("DuFAQActivity", "load url:" + url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String faillingUrl) {
                super.onReceivedError(view, errorCode, description, faillingUrl);
                Logger.info("DuFAQActivity", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + faillingUrl);
                // Keeps the failing URL so reload can try it again, then shows the bundled
                // not-found page. When currentUrl is already that page, the activity finishes
                // instead of loading it again.
                loadFailed = true;
                failedUrl = faillingUrl;
                if ("file:///android_asset/faq/web_page_not_found.html".equals(currentUrl)) {
                    finish();
                } else {
                    view.loadUrl("file:///android_asset/faq/web_page_not_found.html");
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; onPageStarted shows it again for the next load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Logger.info("DuFAQActivity", "onReceivedTitle, title:" + title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.info("DuFAQActivity", "alert，message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });

    }

    /**
     * Both URLs start as the question list with a "lang" query taken from the localized
     * durec_current_language string.
     */
    private void initUrls() {
        languageParam = "lang=" + getResources().getString(R.string.durec_current_language);
        currentUrl = "http://faq.example/h5/QA/Question" + "?" + languageParam;
        failedUrl = currentUrl;
    }


    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_FAQ);
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * With a network connection, back moves through the own history stack; with none, or once
     * history runs out, it leaves the activity. The title bar's back button uses the same path.
     */
    @Override
    public void onBackPressed() {
        Logger.info("DuFAQActivity", "onBackPressed,currentURL :" + currentUrl);
        if (NetworkUtils.isNetworkConnected(DUFAQActivity.this)) {
            String url = popHistoryUrl();
            if (url != null) {
                Logger.info("DuFAQActivity", "go back, url:" + url);
                webView.loadUrl(url);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Pops until it finds a URL that differs from currentUrl and returns null when the stack is
     * empty. Trace: history [A, B] with current B pops B, matches, recurses, and returns A.
     * Loading A pushes it again, giving [A]; the next back pops A, which equals current, leaving
     * the stack empty, so the activity closes.
     */
    private String popHistoryUrl() {
        if (!history.empty()) {
            String url = history.pop();
            Logger.info("DuFAQActivity", "history pop url:" + url);
            if (TextUtils.equals(currentUrl, url)) {
                return popHistoryUrl();
            } else {
                return url;
            }
        } else {
            Logger.info("DuFAQActivity", "history is empty.");
            return null;
        }
    }


    /**
     * Stops loading and detaches the runtime WebView before destroying it; it is nulled so the
     * teardown runs only once.
     */
    @Override
    protected void onDestroy() {
        Logger.info("DuFAQActivity", "onDestroy");
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Only URLs with an "index" query are reported, with the value shifted by one: index=0 is sent
     * as "1". getQueryParameterNames throws UnsupportedOperationException for opaque URIs, and a
     * non-numeric index throws NumberFormatException; both are ignored.
     */
    private void reportQuestionIndex(String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            try {
                Set<String> params = uri.getQueryParameterNames();
                Logger.info("DuFAQActivity", "parameter names:" + params);
                if (params != null && params.contains("index")) {
                    String index = uri.getQueryParameter("index");
                    if (index != null) {
                        int value = Integer.valueOf(index);
                        Logger.info("DuFAQActivity", "question index:" + value);
                        reportEvent("FAQ_details", String.valueOf(value + 1));
                    }
                }
            } catch (UnsupportedOperationException e) {
                //ignore
            } catch (NumberFormatException e) {
                //ignore
            }
        }
    }

    private void reportEvent(String type, String value) {
        ReportUtils.reportKeyValue("settings_details", type, value);
    }

    @Override
    public String getActivityAlias() {
        return "用户帮助页面";
    }

    @Keep
    public class FAQJsObject {
        FAQJsObject() {

        }

        /**
         * Bridge calls arrive off the WebView's own thread, so the retry is posted through
         * ThreadUtils instead of touching webView directly. Without a network connection it shows
         * a toast and loads nothing.
         */
        @JavascriptInterface
        public void reload() {
            Logger.info("DuFAQActivity", "reload start");

            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    reportEvent("FAQ_reload", null);
                    if (NetworkUtils.isNetworkConnected(DUFAQActivity.this)) {
                        // currentUrl is set before loading, so a repeated failure no longer
                        // matches the not-found page and shows it again instead of finishing.
                        currentUrl = failedUrl;
                        webView.loadUrl(failedUrl);
                    } else {
                        ToastUtil.showToastRes(
                                DUFAQActivity.this,
                                R.string.durec_no_internet_connection);
                    }
                }
            });

        }

        @JavascriptInterface
        public String getNoNetText() {
            Logger.info("DuFAQActivity", "getNoNetText");
            return getResources().getString(R.string.durec_no_internet_connection);
        }

        @JavascriptInterface
        public String getReloadText() {
            Logger.info("DuFAQActivity", "getReloadText");
            return getResources().getString(R.string.durec_reload);
        }
    }
}
