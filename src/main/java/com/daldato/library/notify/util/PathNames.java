/*
 * Fixed directory names: the package name for the app directory, plus the constants "daldato" and
 * "notify".
 */
package com.daldato.library.notify.util;

import com.daldato.library.notify.AppContext;

/**
 * Directory names of the layouts that older versions kept on external storage.
 */
public class PathNames {

    public static String getAppDirName() {
        return AppContext.getContext().getPackageName();
    }

    public static String getExternalDirName() {
        return "daldato";
    }

    public static String getLegacyDirName() {
        return "notify";
    }
}
