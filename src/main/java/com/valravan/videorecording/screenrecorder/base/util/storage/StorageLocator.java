/*
 * Finds the root paths of primary and removable storage. A path counts only if it is a mounted
 * directory that can really be written, which is proven by creating and deleting a temporary
 * directory. Valid results are cached in static fields. The primary cache is returned without any
 * further checks. The removable cache is checked again on every call, because the volume can
 * disappear. resetCache clears both caches, so the next calls probe the disk again.
 */
package com.valravan.videorecording.screenrecorder.base.util.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.common.annotations.VisibleForTesting;
import com.valravan.videorecording.screenrecorder.base.storage.StorageVolumeInfo;
import com.valravan.videorecording.screenrecorder.base.storage.StorageVolumes;

import java.io.File;

/**
 * 只处理存储路径的获取，不和文件夹绑定。
 */
public class StorageLocator {

    /**
     * Either cache is set only to a path that has passed getValidStoragePath.
     */
    private static String primaryPathCache;
    private static String secondaryPathCache;

    /**
     * 获取内置存储路径
     */
    public static String getPrimaryStoragePath(Context context) {
        // Once cached, the primary path is returned without checking mount state or write access
        // again, until resetCache is called.
        if (!TextUtils.isEmpty(primaryPathCache)) {
            return primaryPathCache;
        }
        String path = getValidStoragePath(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (!TextUtils.isEmpty(path)) {
            primaryPathCache = path;
        }
        return path;
    }

    /**
     * 获取外置存储路径
     */
    public static String getStoragePath(Context context) {
        if (!TextUtils.isEmpty(secondaryPathCache)) {
            // If the cached removable path no longer passes the checks, the code falls through to
            // a full search.
            String path = getValidStoragePath(secondaryPathCache);
            if (!TextUtils.isEmpty(path)) {
                return path;
            }
        }
        String path = null;
        // The loop keeps overwriting path, so when several removable volumes are listed, the last
        // one wins.
        for (StorageVolumeInfo sv : StorageVolumes.getInstance(context).getVolumes()) {
            if (sv.isRemovable()) {
                path = sv.getPath();
            }
        }
        path = getValidStoragePath(path);
        if (TextUtils.isEmpty(path)) {
            // The SECONDARY_STORAGE environment variable is consulted only below API 23.
            if (Build.VERSION.SDK_INT < 23) {
                path = getValidStoragePath(System.getenv("SECONDARY_STORAGE"));
            }
        }
        if (TextUtils.isEmpty(path)) {
            // The last fallback is the app's own Movies directory on the second volume. It lies
            // inside the app-specific folder, not at the volume root.
            path = getSecondaryStoragePath(context);
            path = getValidStoragePath(path);
        }
        if (!TextUtils.isEmpty(path)) {
            secondaryPathCache = path;
        }
        return path;
    }

    /**
     * Returns 0 for a null or missing file. An existing volume that is full also returns 0.
     */
    public static long getUsableBytes(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        return file.getUsableSpace();
    }

    public static long getTotalBytes(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        return file.getTotalSpace();
    }

    //========================================= 内部逻辑 ========================================

    @VisibleForTesting
    public static String getValidStoragePath(String path) {
        if (path == null) {
            return null;
        }
        // The mount check runs first, so the write probe never runs on storage that isn't mounted.
        if (isMountedStorage(path) && isWritableDir(path)) {
            return path;
        }
        return null;
    }

    @VisibleForTesting
    public static boolean isMountedStorage(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        // The state starts as unmounted, so any path that can't be queried counts as not mounted.
        String state = Environment.MEDIA_UNMOUNTED;
        try {
            state = Environment.getExternalStorageState(dir);
        } catch (Throwable tr) {
            // If the per-directory state query throws, only the primary root can be checked with
            // the no-argument query. Any other path is treated as unmounted.
            if (TextUtils.equals(
                    Environment.getExternalStorageDirectory().getAbsolutePath(), path)) {
                state = Environment.getExternalStorageState();
            } else {
                state = Environment.MEDIA_UNMOUNTED;
            }
        }
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @VisibleForTesting
    public static boolean isWritableDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
            return false;
        }
        // The probe is named ".tmp<millis>". If that name exists, "1" is appended again and again
        // until the name is free.
        File newDir = new File(path + File.separator + ".tmp" + System.currentTimeMillis());
        while (newDir.exists()) {
            newDir = new File(newDir.getAbsolutePath() + "1");
        }
        // canWrite alone isn't relied on. Actually creating the directory proves that writing
        // works, and the directory is removed straight away.
        if (newDir.mkdirs()) {
            newDir.delete();
            return true;
        }
        return false;
    }

    public static String getSecondaryStoragePath(Context context) {
        File[] files = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
        String secondaryPath = null;
        // Index 0 is the primary volume and index 1 the second one. Fewer than two entries, or a
        // null second entry when that volume is unavailable, gives null.
        if (files != null && files.length >= 2) {
            if (files[1] != null) {
                secondaryPath = files[1].getAbsolutePath();
            }
        }
        return secondaryPath;
    }

    /**
     * After this, both getters search and check the storage paths again.
     */
    public static void resetCache() {
        primaryPathCache = null;
        secondaryPathCache = null;
    }
}
