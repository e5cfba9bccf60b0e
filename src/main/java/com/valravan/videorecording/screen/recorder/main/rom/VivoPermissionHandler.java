/*
 * Handler selected when SystemUtils.isVivo returns true. Runtime permissions go through a vendor
 * permission manager found by reflection, and settings open through a single security app. Overlay
 * handling uses the draw-overlays check, with the request screen standing in for the guide.
 */
package com.valravan.videorecording.screen.recorder.main.rom;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowPermissionLogger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

import java.lang.reflect.Method;

class VivoPermissionHandler extends CommonPermissionHandler {

    VivoPermissionHandler(String brand) {
        super(brand);
    }

    @Override
    public boolean isSupported() {
        return SystemUtils.isVivo();
    }

    @Override
    public boolean checkPermission(Context context, String op) {
        // invoke gets the Class object as its receiver, so only a static method works. The op
        // string is passed as is.
        try {
            Class<?> clazz = Class.forName("com.vivo.services.security.client.VivoPermissionManager");
            Method m = clazz.getMethod("checkCallingVivoPermission", String.class);
            return (boolean) m.invoke(clazz, op);
        } catch (Exception e) {

        }

        // Any reflection failure counts as granted, the opposite of MeizuPermissionHandler, which
        // returns false.
        return true;
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Tries the app's main activity, then a plain launch. There is no base-class fallback, so
        // a missing package returns false.
        String packageName = "com.iqoo.secure";
        if (PackageUtils.isPackageInstalled(context, packageName)) {
            intent.setClassName(packageName, "com.iqoo.secure.MainActivity");
            if (tryStartActivity(context, intent)) {
                return true;
            }

            if (PackageUtils.launchApp(context, packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getOpCode(Context context) {

        // Below API 26 the alert type is returned with no toast check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    @Override
    public boolean checkOverlayOp(Context context) {

        return checkOverlayOpsInt(context);
    }

    @Override
    public boolean needsOverlayGuide(Context context) {
        // No preference is consulted: a failed draw-overlays check alone asks for a guide.
        boolean needGuide = !checkOverlayOp(context);

        if (needGuide) {
            FloatingWindowPermissionLogger.logNoAlertPerm();
        }
        return needGuide;
    }

    @Override
    public void openOverlayGuide(Context context) {
        openOverlayRequest(context, null);
    }

    @Override
    public void openOverlayRequest(Context context, String from) {
        super.openOverlayRequest(context, from);
    }
}
