package com.valravan.videorecording.screenrecorder.base.andpermission;

import android.Manifest;

/**
 * Runtime permission groups that the app asks for together.
 */
public class PermissionConstants {
    /** Reading and writing the recordings, screenshots and GIFs on shared storage. */
    public static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
