/*
 * Answers whether every one of a set of runtime permissions is granted right now. It checks each
 * one through ContextCompat in order and stops at the first that is not granted.
 */
package com.valravan.videorecording.screenrecorder.module.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    /**
     * True only when every one of the permissions is granted; no permission at all counts as
     * granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
