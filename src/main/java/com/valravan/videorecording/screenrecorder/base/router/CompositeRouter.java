/*
 * Treats a set of routers as one, offering a URL to every added router in insertion order.
 */
package com.valravan.videorecording.screenrecorder.base.router;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class CompositeRouter implements UrlRouter {
    /**
     * LinkedHashSet keeps the order in which routers were added and ignores the same router added
     * twice.
     */
    private Set<UrlRouter> routers = new LinkedHashSet<>();

    public void addRouter(UrlRouter router) {
        routers.add(router);
    }

    @Override
    public boolean canHandle(String url) {
        // True if any router accepts the URL; false when no routers were added.
        for (UrlRouter router : routers) {
            if (router.canHandle(url)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void route(Context context, String url) {
        // Calls route on every router, not just those whose canHandle is true, so each router must
        // check the URL itself.
        for (UrlRouter router : routers) {
            router.route(context, url);
        }
    }
}
