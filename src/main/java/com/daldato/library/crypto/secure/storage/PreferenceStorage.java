/*
 * Keeps a store as one file per entry in a directory from StorageFactory, with reads and writes
 * sharing the instance lock. Each write goes to a ".tmp" sibling that is synced and then renamed,
 * so a reader sees either the old complete file or the new one.
 */
package com.daldato.library.crypto.secure.storage;

import com.daldato.library.crypto.secure.cache.PendingEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One store on disk: a directory holding a file per entry, named by the hashed key and holding
 * the encrypted value.
 */
public class PreferenceStorage {

    private final File dir;

    public PreferenceStorage(StorageFactory factory, String configName, String storeName) {
        this.dir = factory.getStoreDir(configName, storeName);
    }

    public boolean exists() {
        return dir.isDirectory();
    }

    public boolean create() {
        // mkdirs returns false when the directory already exists, so the second test makes an
        // existing directory count as success.
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Returns null for a missing or unreadable entry.
     */
    public synchronized byte[] read(String key) {
        File file = new File(dir, key);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the number of bytes written, or -1 when writing failed.
     */
    public synchronized int write(String key, byte[] value) {
        File file = new File(dir, key);
        File temp = new File(dir, key + ".tmp");
        // The directory may have been removed while the store was open, as by clearing app data.
        create();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(value);
            // Syncing before the rename puts the bytes on disk before the name points at them.
            out.getFD().sync();
        } catch (IOException e) {
            // A failed write removes the partial temp file and leaves any earlier value in place.
            temp.delete();
            return -1;
        }
        return temp.renameTo(file) ? value.length : -1;
    }

    /**
     * Writes the first count entries; an entry without an encrypted value is deleted.
     */
    public synchronized void writeBatch(PendingEntry[] entries, int count) {
        for (int i = 0; i < count; i++) {
            PendingEntry entry = entries[i];
            if (entry.encryptedValue == null) {
                // Deleting a file that isn't there returns false and changes nothing.
                new File(dir, entry.hashedKey).delete();
            } else {
                write(entry.hashedKey, entry.encryptedValue);
            }
        }
    }
}
