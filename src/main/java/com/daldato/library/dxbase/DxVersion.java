/*
 * Checks the platform level before callers touch a hidden proxy API.
 */
package com.daldato.library.dxbase;

import android.os.Build;

public class DxVersion {

    /**
     * The hidden android.net.Proxy.getPreferredHttpHost exists from Honeycomb on.
     */
    public static boolean isProxyApiAvailable() {
        // HONEYCOMB is API level 11.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
