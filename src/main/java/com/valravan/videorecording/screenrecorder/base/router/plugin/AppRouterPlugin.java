/*
 * Opens an in-app activity for a URL that passes three checks: its scheme is app, its host
 * contains activity, and its path is a key in activityClasses. The URL's parameters go into the
 * intent as string extras. canHandle does the checks, and route repeats them before it builds and
 * starts the intent.
 */
package com.valravan.videorecording.screenrecorder.base.router.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.router.UrlRouter;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class AppRouterPlugin implements UrlRouter {
    /**
     * Keys are URI paths as getPath returns them, including the leading slash, mapped to the
     * activity class to open.
     */
    protected Map<String, Class<?>> activityClasses = new HashMap<>();

    @Override
    public boolean canHandle(String url) {
        if (url == null) {
            return false;
        }
        // URI.create throws IllegalArgumentException on a malformed URL; nothing here catches it,
        // and a wrapping SafeRouterPlugin turns it into false.
        URI uri = URI.create(url);

        if (!"app".equals(uri.getScheme())) {
            Logger.info("actrplu", "not app scheme");
            return false;
        }

        String host = uri.getHost();
        // A substring match, so any host containing activity passes, not only a host equal to it.
        boolean contains = host.contains("activity");

        Logger.info("actrplu", "isActivity:" + contains);
        if (!contains) {
            return false;
        }

        String path = uri.getPath();
        Logger.info("actrplu", "activityName:" + path);
        if (!activityClasses.containsKey(path)) {
            return false;
        }

        Logger.info("actrplu", "find activity:" + path);
        return true;
    }

    @Override
    public void route(Context context, String url) {
        if (!canHandle(url)) {
            return;
        }

        URI uri = URI.create(url);

        String path = uri.getPath();
        Logger.info("actrplu", "activityName:" + path);

        Class<?> clazz = activityClasses.get(path);
        if (clazz == null) {
            return;
        }

        Intent intent = new Intent(context, clazz);

        // Starting an activity from a non-activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Logger.info("actrplu", "class name:" + clazz.getName());

        UriParams params = new UriParams.UriParamsBuilder().setScheme(uri.getScheme()).setHost(uri
                .getHost()).setRawPath(uri.getRawPath()).setQuery(uri.getQuery()).build();

        Bundle bundle = new Bundle();
        // Every key from the parsed URI becomes a string extra with its value.
        for (String key : params.getKeys()) {
            bundle.putString(key, params.getParam(key));
        }

        intent.putExtras(bundle);

        Logger.info("actrplu", "startActivity");
        // A failed start is only logged, so route returns normally.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.info("actrplu", "startActivity fail");
        }

    }

}
