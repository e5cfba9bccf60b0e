/*
 * Looks up installed packages through the PackageManager and wraps them in AppInfo objects kept in
 * a static cache. getAppInfo rejects empty names and then calls loadAppInfo. While ready is false,
 * each lookup queries the package manager and replaces the cache entry; once ready is true, only
 * the cache is read.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;

import java.util.ArrayList;
import java.util.HashMap;

public final class AppManager {
    private static final boolean debug = FeatureFlags.recorderFlagA;

    private static final Context context =DuRecorderApplication.getAppContext();
    static final PackageManager packageManager = context.getPackageManager();
    private static final HashMap<String, AppInfo> cache;
    private static final Object lock;
    private static final ArrayList<Object> pending;
    private static boolean ready;

    /**
     * Asks for signatures and disabled components too; SignatureUtils reads the signatures from
     * this data. A name that is not installed gives null, and the error is logged only when the
     * debug flag is set.
     */
    static PackageInfo getPackageInfo(String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            if (debug) {
                Logger.error("AppManager", e.getMessage());
            }
            return null;
        }
    }

    public static AppInfo getAppInfo(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        return loadAppInfo(packageName);
    }

    private static AppInfo loadAppInfo(String packageName) {
        // Once ready is set, a package missing from the cache gives null with no query made.
        if (ready) {
            return cache.get(packageName);
        }

        PackageInfo packageInfo = getPackageInfo(packageName);
        if (packageInfo == null) {
            return null;
        }

        // Only the cache write is guarded by the lock; the package manager query before it runs
        // unguarded.
        synchronized (lock) {
            AppInfo appInfo = new AppInfo(packageInfo);
            cache.put(packageName, appInfo);
            return appInfo;
        }
    }

    static {
        cache = new HashMap<>();
        lock = new Object();
        pending = new ArrayList<>();
    }
}
