/*
 * Collects consent screen options through chained setters. show then hands them, with the
 * callback, to ConsentActivity.show. The defaults are not forced, the built-in consent layout, and
 * a bundled asset page for the terms.
 */
package com.valvatec.checker.ui;

import android.content.Context;

import com.valvatec.checker.ConsentHelper;
import com.valvatec.checker.GdprResources;

public class ConsentBuilder {

    private Context context;
    /**
     * When false, the screen is skipped if ConsentRequirement reports that consent is not
     * required.
     */
    private boolean forced = false;
    private int layoutRes = GdprResources.LayoutResources.gdpr_activity_consent;
    /**
     * Passed on to PrivacyDetailActivity when the terms link is clicked. That activity also falls
     * back to this asset page for a null or empty url.
     */
    private String termsUrl = "file:///android_asset/default_privacy_content.html";

    public ConsentBuilder(Context context) {
        this.context = context;
    }


    public ConsentBuilder setForced(boolean forced) {
        this.forced = forced;
        return this;
    }


    public ConsentBuilder setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public ConsentBuilder setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
        return this;
    }

    public void show(ConsentHelper.ConsentCallback callback) {
        ConsentActivity.show(context, forced, layoutRes, termsUrl, callback);
    }

}
