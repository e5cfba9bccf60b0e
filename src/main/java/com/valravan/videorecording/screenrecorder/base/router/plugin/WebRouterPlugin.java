/*
 * Accepts only urls whose scheme is http or https and opens them in the app's web view activity.
 * route runs canHandle itself, so any other url passed to it does nothing.
 */
package com.valravan.videorecording.screenrecorder.base.router.plugin;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.settings.DuWebViewActivity;
import com.valravan.videorecording.screenrecorder.base.router.UrlRouter;

import java.net.URI;

/**
 * Opens http and https pages in the app's own web view.
 */
public class WebRouterPlugin implements UrlRouter {
    @Override
    public boolean canHandle(String url) {
        if (url == null) {
            return false;
        }
        // A relative url has a null scheme, which fails both comparisons, and URI.create throws on
        // a string that is not a valid URI.
        String scheme = URI.create(url).getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    @Override
    public void route(Context context, String url) {
        if (!canHandle(url)) {
            return;
        }
        // No title of its own: the page shows under the app's name, with JavaScript on.
        DuWebViewActivity.startWithTitleString(context, url, null, "H5页面", true);
    }
}
