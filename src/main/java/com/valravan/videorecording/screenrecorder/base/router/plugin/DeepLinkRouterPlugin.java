/*
 * Handles deepLink-scheme URLs. If the package named by do_pkg is installed, it opens do_url with
 * ACTION_VIEW, limited to that package, and passes every other query parameter as a string extra.
 * Otherwise it hands the whole URL to GooglePlayDownloader. canHandle checks only the scheme, and
 * route repeats that check before acting.
 */
package com.valravan.videorecording.screenrecorder.base.router.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.BuildConfig;
import com.valravan.videorecording.screen.recorder.utils.GooglePlayDownloader;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screenrecorder.base.router.UrlRouter;

import java.net.URI;

public class DeepLinkRouterPlugin implements UrlRouter {

    @Override
    public boolean canHandle(String url) {
        if (url == null) {
            return false;
        }

        URI uri = URI.create(url);

        // Exact comparison, so a scheme written as deeplink in lower case is rejected.
        if (!TextUtils.equals(uri.getScheme(), "deepLink")) {
            Logger.info("actrplu", "not deepLink scheme");
            return false;
        }

        return true;
    }

    @Override
    public void route(Context context, String url) {
        if (!canHandle(url)) {
            return;
        }

        Logger.info("actrplu", "deepLink jump");

        URI uri = URI.create(url);

        UriParams params = new UriParams.UriParamsBuilder().setScheme(uri.getScheme()).setHost(uri
                .getHost()).setQuery(uri.getQuery()).build();

        String doPkg = params.getParam("do_pkg");
        boolean installed = PackageUtils.isPackageInstalled(context, doPkg);

        if (!installed) {
            Logger.info("actrplu", "not install gotoGP");
            GooglePlayDownloader.downloadApp(url, null);
            return;
        }

        String deeplinkUrl = params.getParam("do_url");
        Logger.info("actrplu", "deeplink url:" + deeplinkUrl);

        // Stays null when the URL has no parameters besides do_url and do_pkg, so launchIntent
        // adds no extras.
        Bundle bundle = null;
        for (String key : params.getKeys()) {
            if (TextUtils.equals(key, "do_url") || TextUtils.equals(key, "do_pkg")) {
                continue;
            }

            String value = params.getParam(key);

            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString(key, value);
        }

        launchIntent(context, deeplinkUrl, doPkg, bundle);
    }

    private void launchIntent(Context context, String url, String packageName, Bundle bundle) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        // Limits resolution to the target package, so only that app can receive the view intent.
        intent.setPackage(packageName);
        // setFlags replaces any existing flags; a new task is required because the context may not
        // be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Start failures, for example no activity in the package handling the URL, are swallowed;
        // the stack trace is printed only in debug builds.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

}
