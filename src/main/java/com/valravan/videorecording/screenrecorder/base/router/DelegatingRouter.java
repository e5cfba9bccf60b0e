/*
 * Forwards both UrlRouter calls to one wrapped router. A null delegate acts as a router that
 * handles nothing: canHandle returns false and route does nothing. Subclasses override the calls
 * to add behaviour around the forwarding.
 */
package com.valravan.videorecording.screenrecorder.base.router;

import android.content.Context;

public class DelegatingRouter implements UrlRouter {
    private UrlRouter delegate;

    public DelegatingRouter(UrlRouter delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean canHandle(String url) {
        if (delegate != null) {
            return delegate.canHandle(url);
        } else {
            return false;
        }
    }

    @Override
    public void route(Context context, String url) {
        if (delegate != null) {
            delegate.route(context, url);
        }
    }
}
