/*
 * Builds paths for the notify library's files from the context held by AppContext, so
 * AppContext.init must run first.
 */
package com.daldato.library.dxbase;

import android.content.Context;

import com.daldato.library.notify.AppContext;

import java.io.File;

/**
 * Resolves the notify library's files: under the app's files directory, or its external files
 * directory when asked and available, in one subdirectory per type ("download", ".cache").
 */
public class StorageHelper {

    public static File resolveFile(String type, String fileName, boolean external) {
        // Defaults create to true, so the type's directory is made when it is absent.
        return resolveFile(type, fileName, external, true);
    }

    /**
     * Returns the type's directory when fileName is null; create makes that directory.
     */
    public static File resolveFile(String type, String fileName, boolean external, boolean create) {
        Context context = AppContext.getContext();
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files directory is then used instead.
        File root = external ? context.getExternalFilesDir(null) : null;
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, type);
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return fileName == null ? dir : new File(dir, fileName);
    }
}
