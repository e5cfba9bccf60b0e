/*
 * Handler selected when SystemUtils.isFlyme returns true. Runtime permissions are checked through
 * a vendor permission manager found by reflection. Settings open through the vendor security app,
 * with the base screens as fallback. From API 23 to 25 the window type stays the alert type. The
 * missing permission is logged before the preference is read, and callers get a longer delay than
 * the base handler.
 */
package com.valravan.videorecording.screen.recorder.main.rom;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowPermissionLogger;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.PermissionChecker;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

import java.lang.reflect.Method;

class MeizuPermissionHandler extends CommonPermissionHandler {

    MeizuPermissionHandler(String brand) {
        super(brand);
    }

    @Override
    public boolean isSupported() {
        return SystemUtils.isFlyme();
    }

    @Override
    public boolean checkPermission(Context context, String op) {
        // invoke gets the Class object as its receiver, which works only for a static method. The
        // permission name is first mapped to an op code. Any failure is printed and treated as not
        // granted.
        try {
            Class<?> clazz = Class.forName("meizu.security.FlymePermissionManager");
            Method method = clazz.getMethod("isGranted", int.class, String.class, int.class, int.class);
            int opCode = PermissionChecker.permissionToOpCode(op);
            boolean verify = (boolean) method.invoke(clazz, opCode,
                    context.getPackageName(), Process.myPid(), Process.myUid());
            return verify;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        // 弹出Flyme的权限管理界面

        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("packageName", context.getPackageName());
        if (tryStartActivity(context, intent)) {
            return true;
        }

        // Clearing the action lets the explicit component alone pick the target. The new-task flag
        // and the packageName extra carry over.
        intent.setAction(null);
        intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
        if (tryStartActivity(context, intent)) {
            return true;
        }

        return super.openPermissionSettings(context);
    }


    @Override
    public int getOpCode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // Unlike the base class, API 23 to 25 never tries the toast type here. The toast check is
        // consulted only below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }


        if (checkOverlayOpsLegacy(context)) {
            return WindowManager.LayoutParams.TYPE_TOAST;
        }

        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    @Override
    public boolean checkOverlayOp(Context context) {
            return super.checkOverlayOp(context);
    }

    @Override
    public boolean needsOverlayGuide(Context context) {
        // The log call runs whenever the overlay check fails, even if the preference then returns
        // false and no guide is shown.
        boolean needGuide = !checkOverlayOp(context);

        if (!needGuide) {
            return false;
        }


        FloatingWindowPermissionLogger.logNoAlertPerm();
        return AppPrefs.isMzFloatWindowGuide();
    }

    @Override
    public void openOverlayGuide(Context context) {
        super.openOverlayGuide(context);
    }

    @Override
    public void openOverlayRequest(Context context, String from) {
        super.openOverlayRequest(context, from);
    }

    /**
     * Returns 2 * 1000 = 2000, where the base handler returns 0.
     */
    @Override
    public long getDelay() {
        return 2 * 1000;
    }
}
