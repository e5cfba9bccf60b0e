/*
 * Static permission helpers for devices below API 23 too: there, list and array checks report
 * granted, rationale checks report false, and requests do nothing. Single checks use
 * Context.checkPermission with this process's pid and uid.
 */
package com.rentarix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

public class RentaRixCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // A null name is rejected before reaching the platform.
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static boolean isGrantedPermission(Context context, String permission) {
        return checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity,
                                                               String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return activity.shouldShowRequestPermissionRationale(permission);
        } else {
            return false;
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity,
                                                               List<String> permissions) {
        // True only if every permission allows a rationale; a single false makes the result false,
        // and an empty list returns true.
        boolean isNeveAsk = true;
        for (String per : permissions) {
            if (!shouldShowRequestPermissionRationale(activity, per)) {
                isNeveAsk = false;
            }
        }
        return isNeveAsk;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean isGrantedPermission(Context context, List<String> permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            // Every permission is checked without stopping early; an empty list counts as granted.
            boolean isGranted = true;
            for (String permission : permissions) {
                if (!isGrantedPermission(context, permission)) {
                    isGranted = false;
                }
            }
            return isGranted;
        }
    }

    public static boolean isGrantedPermission(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            // Same rule as the list form, applied to an array.
            boolean isGranted = true;
            for (String permission : permissions) {
                if (!isGrantedPermission(context, permission)) {
                    isGranted = false;
                }
            }
            return isGranted;
        }
    }
}
