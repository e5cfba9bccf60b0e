/*
 * File helpers for recording output: existence checks, recursive delete, directory creation and
 * rename, plus requests to the Android media scanner after changes. Scanning always goes through
 * scanFiles with the app context from MediaInitializer, and scan failures are ignored.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.MediaInitializer;

import java.io.File;

public class FileUtils {

    /**
     * 判断文件是否存在
     *
     * @return true:exists false:not exists
     */
    public static boolean fileExists(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        } else {
            return new File(fileName).exists();
        }
    }

    /**
     * 递归删除指定路径下的文件或文件夹
     */
    public static boolean deleteRecursively(File file) {
        // Returns true only if the file, or the directory and all its children, were deleted; a
        // missing path logs and returns false.
        boolean result = false;
        if (file.exists()) {
            if (file.isFile()) {
                result = file.delete();
            } else if (file.isDirectory()) {
                boolean allChildDeleted = true;
                // listFiles can return null on an I/O error, and that case is treated as having no
                // children.
                File[] childFiles = file.listFiles();
                if (childFiles != null) {
                    for (int j = 0; j < childFiles.length; ++j) {
                        // Deletion stops at the first child that fails, leaving the remaining
                        // children and the directory itself in place.
                        if (!deleteRecursively(childFiles[j])) {
                            allChildDeleted = false;
                            break;
                        }
                    }
                }

                if (allChildDeleted) {
                    result = file.delete();
                }
            }
        } else {
            MediaLog.logInfo("FileHelper", "Cannot delete " + file.getAbsolutePath() + ", which not found");
        }
        return result;
    }

    public static boolean ensureDirectory(String directory) {
        try {
            File dir = new File(directory);
            // A regular file at the path is deleted so the directory can be created in its place.
            if (dir.exists() && !dir.isDirectory()) {
                dir.delete();
            }
            if (!dir.exists()) {
                dir.mkdirs();
                // A ".temp" file is created and scanned. When that scan completes, the file is
                // deleted and the same path is scanned again.
                File tempFile = new File(directory + File.separator + ".temp");
                tempFile.createNewFile();
                scanFileWithListener(tempFile.getAbsolutePath(), new OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        tempFile.delete();
                        scanFile(tempFile.getAbsolutePath());
                    }
                });
            }
            // This returns true even if mkdirs fails; only an exception returns false.
            return true;
        } catch (Exception e) {
            MediaLog.logError("Utilities", "ensureDirectory - " + e);
            return false;
        }
    }

    public static void scanFile(String fileName) {
        scanFiles(new String[]{fileName}, null);
    }

    public static void scanFileWithListener(String fileName, OnScanCompletedListener listener) {
        scanFiles(new String[]{fileName}, listener);
    }

    public static void scanFiles(String[] paths, OnScanCompletedListener listener) {
        try {
            // Passing null mime types leaves the scanner to infer them from the paths; listener
            // may be null.
            MediaScannerConnection.scanFile(MediaInitializer.getAppContext(), paths,
                    null, listener);
        } catch (Exception e) {
        }

    }

    public static boolean renameFile(String oldName, String newName) {
        File mFile = new File(oldName);
        if (mFile.exists() && mFile.renameTo(new File(newName))) {
            // Both paths are scanned so the media store can update the old and the new entry.
            scanFiles(new String[]{oldName, newName}, null);
            return true;
        }
        return false;
    }

}
