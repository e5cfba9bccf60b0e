package com.valravan.videorecording.screenrecorder.base.router.plugin;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.utils.GooglePlayDownloader;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screenrecorder.base.router.UrlRouter;

import java.net.URI;

public class MarketRouterPlugin implements UrlRouter {
    @Override
    public boolean canHandle(String url) {
        if (url == null) {
            return false;
        }
        URI uri = URI.create(url);

        if (!"market".equals(uri.getScheme())) {
            Logger.info("MarketRouterPlugin", "not market scheme");
            return false;
        }


        UriParams params = new UriParams.UriParamsBuilder().setScheme(uri.getScheme()).setHost(uri
                .getHost()).setQuery(uri.getQuery()).build();

        if (!"details".equals(params.host)) {
            Logger.info("MarketRouterPlugin", "not details");
            return false;
        }

        return true;
    }

    @Override
    public void route(Context context, String url) {
        if (!canHandle(url)) {
            return;
        }

        URI uri = URI.create(url);

        UriParams params = new UriParams.UriParamsBuilder().setScheme(uri.getScheme()).setHost(uri
                .getHost()).setQuery(uri.getQuery()).build();

        // Opens the app named by id if it is installed, and otherwise sends the original url to
        // the store download.
        String packageName = params.getParam("id");
        if (PackageUtils.isPackageInstalled(context, packageName)) {
            PackageUtils.launchApp(context, packageName);
        } else {
            GooglePlayDownloader.downloadApp(url, null);
        }
    }
}
