/*
 * Returns the platform's preferred HTTP proxy host for a URL, or null when the version check
 * fails, the method was not found, or the call throws.
 */
package com.daldato.library.notify.download;

import android.content.Context;

import java.lang.reflect.Method;

import org.apache.http.HttpHost;

import com.daldato.library.dxbase.DxVersion;

// reflective access to the hidden android.net.Proxy.getPreferredHttpHost
public class ProxyHelper {

    private static Method proxyHostMethod;

    static {
        // Looked up once when the class loads; if the lookup fails the field stays null and every
        // call returns null.
        try {
            proxyHostMethod = ClassLoader.getSystemClassLoader().loadClass("android.net.Proxy")
                    .getDeclaredMethod("getPreferredHttpHost", Context.class, String.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final HttpHost getPreferredHttpHost(Context ctx, String url) {
        if (!DxVersion.isProxyApiAvailable()) {
            return null;
        }

        if (proxyHostMethod != null) {
            try {
                // The receiver is null because the method is static.
                return (HttpHost) proxyHostMethod.invoke(null, ctx, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
