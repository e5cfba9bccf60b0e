/*
 * Resolves download and cache directories, and moves data from two older external-storage roots
 * into the current locations. start checks permissions and legacy presence, then migrates on a
 * background thread. Every directory lookup also attempts a migration first, which does nothing on
 * the main thread or once no legacy data remains. The hasLegacyData flag is shared state that is
 * recomputed after each pass, and the class-synchronized migrateLegacy and checkLegacyData keep
 * passes from interleaving.
 */
package com.daldato.library.notify.storage;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.daldato.library.dxbase.DxConfig;
import com.daldato.library.dxbase.StorageHelper;
import com.daldato.library.dxbase.ThreadHelper;
import com.daldato.library.dxbase.VideoEditSession;
import com.daldato.library.notify.AppContext;
import com.daldato.library.notify.util.FileUtils;
import com.daldato.library.notify.util.PathNames;

import java.io.File;
import java.io.IOException;

public class StorageDirs {
    private static final File internalDir = AppContext.getContext().getFilesDir();
    private static final File externalDir = Environment.getExternalStorageDirectory();
    private static final File dianxinDir = new File(externalDir, "dianxin");

    private static final File dianxinAppDir = new File(dianxinDir, PathNames.getAppDirName());
    private static final File externalAppDir = new File(externalDir, PathNames.getExternalDirName());
    private static final File externalAppSubDir = new File(externalAppDir, PathNames.getAppDirName());

    /**
     * Starts true, so lookups made before start() still attempt migration. checkLegacyData sets it
     * false when storage permissions are missing or no legacy directory exists.
     */
    private static boolean hasLegacyData = true;

    static void runMigration(final boolean isMobilePageLoaded, boolean isLegacyPath) {
        migrateLegacy(isMobilePageLoaded, isLegacyPath);
    }

    private static File resolveDir(String type, String fileName, boolean mobile) {
        return resolveDir(type, fileName, mobile, hasLegacyData);
    }

    /**
     * Migration runs before resolving so a located file is less likely to remain in a legacy
     * directory. On the main thread the migration is skipped, so the returned path may not yet
     * hold the moved data.
     */
    private static File resolveDir(String type, String fileName, boolean mobile, boolean isLegacyPath) {
        migrateLegacy(mobile, isLegacyPath);
        return StorageHelper.resolveFile(type, fileName, mobile);
    }

    public static File getDownloadDir(boolean mobile, String fileName) {
        return resolveDir("download", fileName, mobile);
    }

    public static File getCacheDir(boolean mobile, String fileName) {
        return resolveDir(".cache", fileName, mobile);
    }

    public static void start() {
        checkLegacyData();
        if (hasLegacyData) {
            // The migration works on the file system and runs off the calling thread, because
            // migrateLegacy returns immediately on the main thread.
            ThreadHelper.runAsync(new Runnable() {
                @Override
                public void run() {
                    runMigration(false, hasLegacyData);
                }
            });
        }
    }

    /**
     * Moves legacy download and cache directories into their current location.
     */
    private synchronized static void migrateLegacy(final boolean isMobilePageLoaded, boolean isLegacyPath) {
        if (DxConfig.DEBUG) {
            VideoEditSession.debug("Try migrate @thread[" + Thread.currentThread().getName() + "]");
        }

        // Passing false for isLegacyPath skips the whole pass, including the legacy recheck at the
        // end.
        if (ThreadHelper.isMainThread() || !isLegacyPath) {
            return;
        }

        // When isMobilePageLoaded is true, no directory is moved, but the legacy status is still
        // rechecked below.
        if (!isMobilePageLoaded) {
            migrateDir(externalAppSubDir, "download");
            migrateDir(externalAppSubDir, ".cache");

            migrateDir(dianxinAppDir, "download");
            migrateDir(dianxinAppDir, ".cache");

            // The old parent roots are removed only once they are empty, so any unrelated content
            // in them is kept.
            if (FileUtils.isEmptyDirectory(dianxinDir)) {
                FileUtils.delete(dianxinDir);
            }

            if (FileUtils.isEmptyDirectory(externalAppDir)) {
                FileUtils.delete(externalAppDir);
            }
        }
        checkLegacyData();
    }

    //Check if there are legacy data.
    private synchronized static void checkLegacyData() {
        // Both the read and the write external-storage permissions must be granted. Otherwise,
        // hasLegacyData becomes false without any directory being inspected.
        int permissionResult = AppContext.getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            permissionResult = AppContext.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                boolean downloadExists = new File(dianxinAppDir, "download").exists();
                boolean cacheExists = new File(dianxinAppDir, ".cache").exists();

                downloadExists = downloadExists || new File(externalAppSubDir, "download").exists();
                cacheExists = cacheExists || new File(externalAppSubDir, ".cache").exists();

                // The flag is true if either type exists under either old root. For example, a
                // single cache folder under externalAppSubDir is enough to set it.
                hasLegacyData = downloadExists || cacheExists;
                return;
            }
        }
        hasLegacyData = false;
    }

    /**
     * Copies dxrDir/type/legacy-name into the current directory for type, then removes the legacy
     * folder and, if it is now empty, the type folder. It returns true whenever the source
     * existed, even when the copy threw IOException.
     */
    private static boolean migrateDir(File dxrDir, String type) {
        final File rootPath = new File(dxrDir, type);
        String from = PathNames.getLegacyDirName();
        File dir = new File(rootPath, from);
        if (dir.exists()) {
            try {
                if (DxConfig.DEBUG) {
                    VideoEditSession.debug("Start migrate directory: " + dir.getAbsolutePath());
                }
                String to = type;
                File target = StorageHelper.resolveFile(to, null, false, false);
                // Existing target data is never overwritten. Legacy entries missing from the
                // target are copied in before the legacy copy is dropped.
                if (!target.exists()) {
                    if (DxConfig.DEBUG) {
                        VideoEditSession.debug("Target directory not exist, copy old one");
                    }
                }
                FileUtils.copy(dir, target, false);

                // The source is deleted only if the copy returned without throwing. After an
                // IOException it stays in place for a later pass.
                FileUtils.delete(dir);

                if (DxConfig.DEBUG) {
                    VideoEditSession.debug("Finish migrate directory: " + target.getAbsolutePath());
                }

                if (FileUtils.isEmptyDirectory(rootPath)) {// delete old directory
                    FileUtils.delete(rootPath);
                }
            } catch (IOException e) {
                if (DxConfig.DEBUG) {
                    VideoEditSession.debug("Error to migrate root path", e);
                }
            }
            return true;
        } else {
            if (DxConfig.DEBUG) {
                VideoEditSession.debug("Skip migrate: source file not exists: " + dir.getAbsolutePath());
            }
        }

        return false;
    }
}
