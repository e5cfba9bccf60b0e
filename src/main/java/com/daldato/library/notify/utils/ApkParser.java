/*
 * Asks the PackageManager which installer it recorded for pkg; any exception, including one for an
 * unknown package, becomes null.
 */
package com.daldato.library.notify.utils;

import android.content.Context;

public class ApkParser {

    /**
     * The package that installed pkg, or null when unknown.
     */
    public static String getInstaller(Context context, String pkg) {
        try {
            return context.getPackageManager().getInstallerPackageName(pkg);
        } catch (Exception e) {
            return null;
        }
    }
}
