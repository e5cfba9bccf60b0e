/*
 * Shows one URL in a WebView with a title bar, configured entirely from intent extras. The static
 * start helpers fill those extras, and openUserAgreement and openPrivacyPolicy point at bundled
 * HTML assets with JavaScript off. onCreate reads the URL, title, alias and JavaScript flag and
 * finishes at once when no URL is given.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class DuWebViewActivity extends BaseActivity {
    /**
     * The initializer applies only until onCreate. onCreate then overwrites it with the
     * "activity_alias" extra, which is null when the extra is absent.
     */
    private String activityAlias = "用户协议页";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_webview_activity);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // A missing or empty URL finishes the activity before any view setup; the return skips the
        // rest of onCreate.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        String titleStr = intent.getStringExtra("title_string");
        // A non-empty "title_string" wins. Otherwise the "title" resource id is used, defaulting
        // to app_name when that extra is also absent.
        setToolbarTitle(TextUtils.isEmpty(titleStr) ? getString(intent.getIntExtra("title", R.string.app_name)) : titleStr);
        activityAlias = intent.getStringExtra("activity_alias");
        boolean js = intent.getBooleanExtra("enable_js", false);
        WebView webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // Form and password saving and zoom are turned off, and JavaScript stays off unless the
        // caller asked for it.
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(js);
        webView.loadUrl(url);
        // Setting a plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public String getActivityAlias() {
        return activityAlias;
    }

    private void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.durec_title)).setText(title);
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static void startWithTitleString(Context context, String url, String title, String alias, boolean enableJs) {
        Intent intent = new Intent(context, DuWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title_string", title);
        intent.putExtra("activity_alias", alias);
        intent.putExtra("enable_js", enableJs);
        context.startActivity(intent);
    }

    public static void startWithTitleRes(Context context, String url, int title, String alias, boolean enableJs) {
        Intent intent = new Intent(context, DuWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("activity_alias", alias);
        intent.putExtra("enable_js", enableJs);
        context.startActivity(intent);
    }

    /**
     * Same as startWithTitleRes with JavaScript disabled; both bundled-page openers use this path.
     */
    public static void startWithTitleResDefault(Context context, String url, int title, String alias) {
        startWithTitleRes(context, url, title, alias, false);
    }

    public static void openUserAgreement(Context context) {
        startWithTitleResDefault(context, "file:///android_asset/help.html", R.string.durec_about_protocol, "用户协议页");
    }

    public static void openPrivacyPolicy(Context context) {
        startWithTitleResDefault(context, "file:///android_asset/privacy-policy.html", R.string.durec_privacy_policy, "隐私权政策页");
    }
}
