/*
 * Decides whether the app really holds a permission by stacking checks: hasPermission requires the
 * runtime grant, then the app-op mode, then the system permission controller, and
 * hasPermissionOnDevice adds the channel handler's check on top. The op and controller layers
 * reach hidden APIs by reflection, so only a definite refusal from them yields false. Every check
 * except permissionToOpCode throws IllegalArgumentException for a null name.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class PermissionChecker{

    /**
     * Returns at the first failing layer and logs which one, so a revoked runtime grant returns
     * false before any reflection runs.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (permission != null) {
            if (!isRuntimeGranted(context, permission)) {
                Logger.info("permchk", "Permission <" + permission + "> is denied");
                return false;
            }
            Logger.info("permchk", "Permission <" + permission + "> is granted");
            if (!isOpGranted(context, permission)) {
                Logger.info("permchk", "Permission <" + permission + "> is denied by op manager");
                return false;
            }
            Logger.info("permchk", "Permission <" + permission + "> is granted by op manager");
            if (isGrantedBySystem(permission)) {
                Logger.info("permchk", "Permission <" + permission + "> is granted by permission controller");
                return true;
            }
            Logger.info("permchk", "Permission <" + permission + "> is denied by permission controller");
            return false;
        }
        throw new IllegalArgumentException("permission is null");
    }

    /**
     * The channel handler's model-specific verdict is consulted only after hasPermission passes.
     */
    public static boolean hasPermissionOnDevice(Context context, String permission) {
        if (permission != null) {
            if (!hasPermission(context, permission)) {
                return false;
            }
            if (ChannelManager.getHandler().checkPermission(context, permission)) {
                Logger.info("permchk", "Permission <" + permission + "> is granted by special device model");
                return true;
            }
            Logger.info("permchk", "Permission <" + permission + "> is denied by special device model");
            return false;
        }
        throw new IllegalArgumentException("permission is null");
    }

    /**
     * An op code of 0 or less means no op guards the permission, so this layer passes. Otherwise
     * checkOp is called with the calling uid and package name, and only MODE_ALLOWED passes.
     */
    public static boolean isOpGranted(Context context, String permission) {
        if (permission != null) {
            Object systemService = context.getSystemService("appops");
            Class<?> cls = systemService.getClass();
            int permissionToOpCode = permissionToOpCode(permission);
            if (permissionToOpCode <= 0) {
                return true;
            }
            try {
                // If the reflective call throws, the permission is treated as granted.
                if (((Integer) cls.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(systemService, new Object[]{Integer.valueOf(permissionToOpCode), Integer.valueOf(Binder.getCallingUid()), context.getPackageName()})).intValue() != AppOpsManager.MODE_ALLOWED) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return true;
            }
        } else {
            throw new IllegalArgumentException("permission is null");
        }
    }

    /**
     * Asks AppOpsManager.permissionToOpCode reflectively on API 23 and up; a negative result, a
     * reflection failure, or any call below API 23 falls back to the fixed table.
     */
    public static int permissionToOpCode(String permission) {
        int opCode = -1;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                opCode = ((Integer) AppOpsManager.class.getMethod("permissionToOpCode", new Class[]{String.class}).invoke(AppOpsManager.class, new Object[]{permission})).intValue();
            } catch (Exception e) {
            }
        }
        if (opCode < 0) {
            return fallbackOpCode(permission);
        }
        return opCode;
    }

    /**
     * Covers only the microphone and camera permissions; anything else gives -1, which isOpGranted
     * treats as unguarded.
     */
    private static int fallbackOpCode(String permission) {
        if (TextUtils.equals(permission, "android.permission.RECORD_AUDIO")) {
            return 27;
        }
        if (TextUtils.equals(permission, "android.permission.CAMERA")) {
            return 26;
        }
        return -1;
    }

    /**
     * Queries the permission controller service through ServiceManager and IPermissionController
     * with this process's pid and uid; any failure along that chain, such as a missing class or
     * method, returns true.
     */
    public static boolean isGrantedBySystem(String permission) {
        if (permission != null) {
            try {
                Class<?> cls = Class.forName("android.os.ServiceManager");
                IBinder iBinder = (IBinder) cls.getMethod("getService", new Class[]{String.class}).invoke(cls, new Object[]{"permission"});
                Class<?> stubClass = Class.forName("android.os.IPermissionController$Stub");
                Object controller = stubClass.getMethod("asInterface", new Class[]{IBinder.class}).invoke(stubClass, new Object[]{iBinder});
                return ((Boolean) controller.getClass().getDeclaredMethod("checkPermission", new Class[]{String.class, Integer.TYPE, Integer.TYPE}).invoke(controller, new Object[]{permission, Integer.valueOf(Process.myPid()), Integer.valueOf(Process.myUid())})).booleanValue();
            } catch (Exception e) {
                return true;
            }
        } else {
            throw new IllegalArgumentException("permission is null");
        }
    }

    /**
     * From API 23 the answer is checkSelfPermission compared with PERMISSION_GRANTED.
     */
    public static boolean isRuntimeGranted(Context context, String permission) {
        if (permission != null) {
            boolean granted = true;
            if (Build.VERSION.SDK_INT >= 23) {
                // Below API 23, install-time grants are assumed.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
                return granted;
            }
            return true;
        }
        throw new IllegalArgumentException("permission is null");
    }
}
