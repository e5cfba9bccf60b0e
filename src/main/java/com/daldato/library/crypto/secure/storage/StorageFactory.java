/*
 * Maps a config name and a store name to root/configName/storeName without touching the disk, so
 * the same pair always gives the same directory.
 */
package com.daldato.library.crypto.secure.storage;

import java.io.File;

/**
 * Places the stores of every preferences config under one root directory.
 */
public class StorageFactory {

    private final File root;

    public StorageFactory(File root) {
        this.root = root;
    }

    public File getStoreDir(String configName, String storeName) {
        return new File(new File(root, configName), storeName);
    }
}
