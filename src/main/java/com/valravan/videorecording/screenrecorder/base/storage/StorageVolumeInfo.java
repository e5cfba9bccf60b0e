/*
 * Immutable pair of a volume's absolute path and its removable flag, set once in the constructor
 * and only read afterwards.
 */
package com.valravan.videorecording.screenrecorder.base.storage;

/**
 * One mounted storage volume: where it is and whether it can be taken out.
 */
public class StorageVolumeInfo {
    private final String path;
    private final boolean removable;

    public StorageVolumeInfo(String path, boolean removable) {
        this.path = path;
        this.removable = removable;
    }

    public String getPath() {
        return path;
    }

    public boolean isRemovable() {
        return removable;
    }
}
