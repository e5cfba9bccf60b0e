/*
 * Process-wide registry that finds the first added router able to handle a URL and sends the URL
 * to that router alone.
 */
package com.valravan.videorecording.screenrecorder.base.router;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RouteRegistry {
    /**
     * volatile so the double-checked lazy creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile RouteRegistry instance;

    public static RouteRegistry getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (RouteRegistry.class) {
            if (instance == null) {
                instance = new RouteRegistry();
            }
        }

        return instance;
    }

    /**
     * Created on the first addRouter call; canHandle and route iterate it directly, so at least
     * one router must be added before either is called.
     */
    private List<UrlRouter> routers;

    public void addRouter(UrlRouter router) {
        if (routers == null) {
            routers = new ArrayList<>(2);
        }

        routers.add(router);
    }

    public boolean canHandle(String url) {
        for (UrlRouter router : routers) {
            if (router.canHandle(url)) {
                return true;
            }
        }

        return false;
    }

    public void route(Context context, String url) {
        // First match wins: if routers A and B, added in that order, both accept a URL, only A
        // routes it.
        for (UrlRouter router : routers) {
            if (router.canHandle(url)) {
                router.route(context, url);
                return;
            }
        }
    }

}
