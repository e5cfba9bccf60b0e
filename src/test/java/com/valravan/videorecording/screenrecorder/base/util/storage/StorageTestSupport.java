/*
 * Gives tests a mounted primary storage and clears the path StorageLocator has cached, so the jobs
 * that keep files there find it again in each test.
 */
package com.valravan.videorecording.screenrecorder.base.util.storage;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The device's primary storage, for the tests whose jobs keep files there. */
public class StorageTestSupport {

    /**
     * Mounts the primary storage, as on a device, and lets the app find it again: the storage path
     * it found in an earlier test is forgotten.
     */
    public static void mount() {
        File root = Environment.getExternalStorageDirectory();
        // The root directory is created before it is marked mounted, so file writes under it
        // succeed.
        root.mkdirs();
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        StorageLocator.resetCache();
    }
}
