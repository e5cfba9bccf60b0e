/*
 * Keeps one process-wide instance bound to the application context and builds a fresh list of
 * mounted volumes from StorageManager on each getVolumes call. Before Android 11 the list is
 * always empty, because a volume's directory is only read through StorageVolume.getDirectory. The
 * list is also empty when the storage service is missing.
 */
package com.valravan.videorecording.screenrecorder.base.storage;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the storage volumes that the system reports.
 */
public class StorageVolumes {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile StorageVolumes instance;

    private final Context context;

    private StorageVolumes(Context context) {
        // Only the application context is kept, so the singleton never holds on to an activity
        // that passed itself in.
        this.context = context.getApplicationContext();
    }

    public static StorageVolumes getInstance(Context context) {
        if (instance == null) {
            synchronized (StorageVolumes.class) {
                if (instance == null) {
                    instance = new StorageVolumes(context);
                }
            }
        }
        return instance;
    }

    /**
     * Read anew on each call, since removable media come and go. A volume with no directory (not
     * mounted) is left out.
     */
    public List<StorageVolumeInfo> getVolumes() {
        List<StorageVolumeInfo> volumes = new ArrayList<>();
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return volumes;
        }
        for (StorageVolume volume : manager.getStorageVolumes()) {
            File dir = volume.getDirectory();
            if (dir != null) {
                volumes.add(new StorageVolumeInfo(dir.getAbsolutePath(), volume.isRemovable()));
            }
        }
        return volumes;
    }
}
