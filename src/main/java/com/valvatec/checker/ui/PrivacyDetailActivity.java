/*
 * Shows a privacy or terms page in a WebView, loading the url from the "pri_url" extra that
 * ConsentActivity passes. A missing or empty url falls back to the bundled default privacy asset
 * page.
 */
package com.valvatec.checker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.valvatec.checker.GdprResources;

public class PrivacyDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GdprResources.LayoutResources.gdpr_activity_privacy_details);
        Intent intent = this.getIntent();
        String prUrl = intent.getStringExtra("pri_url");
        // Covers both a missing extra, which is null, and an empty string.
        if (TextUtils.isEmpty(prUrl)) {
            prUrl = "file:///android_asset/default_privacy_content.html";
        }
        WebView webView = (WebView) findViewById(GdprResources.IdResources.wv_content);
        webView.loadUrl(prUrl);
    }

    public void onClickBack(View view) {
        finish();
    }

}
