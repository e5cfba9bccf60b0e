/*
 * Wraps a router so that any Exception it throws is contained: a throwing canHandle answers false,
 * and a throwing route is silently dropped. This lets a caller's routing loop keep running.
 * Throwables that are not Exceptions still propagate.
 */
package com.valravan.videorecording.screenrecorder.base.router.plugin;

import android.content.Context;

import com.valravan.videorecording.screenrecorder.base.router.DelegatingRouter;
import com.valravan.videorecording.screenrecorder.base.router.UrlRouter;

public class SafeRouterPlugin extends DelegatingRouter {
    public SafeRouterPlugin(UrlRouter delegate) {
        super(delegate);
    }

    @Override
    public boolean canHandle(String url) {
        try {
            return super.canHandle(url);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void route(Context context, String url) {
        try {
            super.route(context, url);
        } catch (Exception ignored) {
        }
    }
}
