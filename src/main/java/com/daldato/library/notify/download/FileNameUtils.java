/*
 * Builds download file paths. Cache files are named by a checksum of a key and placed in the
 * internal or external cache, depending on the app's storage setting. Save paths are taken from
 * AppContext. It also checks whether a path lies inside one of the permitted directories.
 */
package com.daldato.library.notify.download;

import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import com.daldato.library.dxbase.DxConfig;
import com.daldato.library.dxbase.DxLog;
import com.daldato.library.notify.AppContext;
import com.daldato.library.notify.config.AppInfo;
import com.daldato.library.notify.storage.StorageDirs;
import com.daldato.library.notify.utils.FileChecksum;

public class FileNameUtils {
    public static Random random = new Random(SystemClock.uptimeMillis());

    static String createCacheFilePath(String key, String pkg) {
        AppInfo app = AppContext.getAppInfo(pkg);
        // Missing app info or storage falls back to the internal cache.
        boolean inExternal = app != null && app.storage != null ? app.storage.isExternal() : false;
        File parent = StorageDirs.getCacheDir(inExternal, null);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // The same key always yields the same name, so repeated calls return the same path and
        // leave an existing file untouched.
        String fileName = FileChecksum.checksum(key);
        File file = new File(parent, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // A creation failure is only printed, and the path is still returned even if no
                // file exists there.
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    static String getCompleteSaveFilePath(String fileName, String location) {
        File file = new File(AppContext.getSaveFilePath(fileName, location));
        if (DxConfig.DEBUG) {
            DxLog.d("generateCompleteSaveFile fileName: " + file.getAbsolutePath());
        }
        return file.getAbsolutePath();
    }

    /**
     * True if the path lies within the download cache, the given notify directory, or external
     * storage. The path and the directories are compared in canonical form.
     */
    static boolean isInAllowedDirectory(String filename, File notifyDownloadDir) {
        // Only the first run is touched, e.g. "//sdcard//a" becomes "/sdcard//a"; the canonical
        // form below normalizes the rest.
        filename = filename.replaceFirst("/+", "/"); // collapse the first run of slashes
        try {
            filename = new File(filename).getCanonicalPath();
            // Because "." and ".." are resolved first, a path that climbs out of an allowed
            // directory no longer carries its prefix.
            return isUnder(filename, Environment.getDownloadCacheDirectory())
                    || isUnder(filename, notifyDownloadDir)
                    || isUnder(filename, Environment.getExternalStorageDirectory());
        } catch (IOException e) {
            // A path or directory that cannot be resolved counts as not allowed.
            return false;
        }
    }

    private static boolean isUnder(String path, File dir) throws IOException {
        String base = dir.getCanonicalPath();
        // Appending the separator stops a sibling from matching by prefix: base "/mnt/sdcard"
        // accepts "/mnt/sdcard/x" but not "/mnt/sdcard2/x".
        return path.equals(base)
                || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Returns null, not an empty string, when either part is null or empty, so callers can tell
     * there is nothing to join.
     */
    public static String joinNonEmpty(String prefix, String value) {
        if (!TextUtils.isEmpty(prefix) && !TextUtils.isEmpty(value)) {
            return prefix + value;
        }
        return null;
    }

}
