/*
 * Contract for a URL handler: canHandle says whether it accepts a URL, and route acts on it.
 */
package com.valravan.videorecording.screenrecorder.base.router;

import android.content.Context;

public interface UrlRouter {
    boolean canHandle(String url);

    void route(Context context, String url);
}
