/*
 * Recursive file helpers: an empty-directory test, a depth-first delete and a copy that mirrors a
 * directory tree.
 */
package com.daldato.library.notify.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    public static boolean isEmptyDirectory(File dir) {
        String[] names = dir.list();
        // list is null for a non-directory or on an I/O error, so both read as not empty.
        return names != null && names.length == 0;
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean delete(File file) {
        // listFiles is null for a plain file, which ends the recursion. Children go first because
        // File.delete only removes an empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Only the top-level result is returned; a child left behind makes its parent's delete
        // return false.
        return file.delete();
    }

    /**
     * Copies a file or a whole directory; an existing target file is kept unless overwrite.
     */
    public static void copy(File source, File target, boolean overwrite) throws IOException {
        if (source.isDirectory()) {
            // An existing directory at target is reused.
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            String[] names = source.list();
            if (names != null) {
                for (String name : names) {
                    copy(new File(source, name), new File(target, name), overwrite);
                }
            }
        } else if (overwrite) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (!target.exists()) {
            // Without overwrite, an existing target file is skipped without error.
            Files.copy(source.toPath(), target.toPath());
        }
    }
}
