/*
 * Default permission handler, and the base class for the vendor handlers. It reports itself
 * supported on every device, treats any runtime permission as granted and uses no delay. Overlay
 * checks flow from getOpCode, which picks a window type by SDK level, into checkOverlayOp, which
 * maps that type to the draw-overlays check or the toast-window check. needsOverlayGuide combines
 * that result with a stored preference. The static helpers swallow exceptions and report false,
 * and subclasses reuse them.
 */
package com.valravan.videorecording.screen.recorder.main.rom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowPermissionLogger;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.FloatWindowGuideActivity;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.RequestDrawOverlayPermissionActivity;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

class CommonPermissionHandler implements LaunchStateHandler {

     String brand;

    CommonPermissionHandler(String brand) {
        this.brand = brand;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean checkPermission(Context context, String op) {
        return true;
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        Logger.info(getBrand(), "gotoAppPermissionActivity");

        // Tries the system app-permissions screen first. The same intent is then reused for the
        // details page, keeping the new-task flag and the package extra.
        Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());
        if (tryStartActivity(context, intent)) {
            return true;
        }

        // Falls back to the standard app details page, addressed by a package URI such as
        // package:<own package name>.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        if (tryStartActivity(context, intent)) {
            return true;
        }

        //两种方法都打不开，我也是醉了。
        return false;
    }

    public String getBrand() {
        return brand;
    }

    @Override
    public String getName() {
        return brand;
    }

    // Window type used for the floating window overlay
    @Override
    public int getOpCode(Context context) {
        // On API 26 or later the overlay type is returned with no check. On API 23 to 24, and
        // below 23, the toast type is chosen only when the toast check passes; otherwise the alert
        // type is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkOverlayOpsLegacy(context) ) {
                return WindowManager.LayoutParams.TYPE_TOAST;
            }

            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        if (checkOverlayOpsLegacy(context) ) {
            return WindowManager.LayoutParams.TYPE_TOAST;
        }

        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    @Override
    public boolean checkOverlayOp(Context context) {
        int opCode = getOpCode(context);
        // The overlay and alert types are both governed by the draw-overlays check. The final
        // return true is reached only for some other type, which no getOpCode here returns.
        if (opCode == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY || opCode == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
            return checkOverlayOpsInt(context);
        }

        if (opCode == WindowManager.LayoutParams.TYPE_TOAST) {
            return checkOverlayOpsLegacy(context);
        }

        return true;
    }

    @Override
    public boolean needsOverlayGuide(Context context) {

        // A guide is wanted only when the overlay check fails and the stored preference allows it.
        // The missing permission is logged only in that case.
        boolean needGuide = !checkOverlayOp(context) && AppPrefs.isUnmFloatWindowGuide();

        if (needGuide) {
            FloatingWindowPermissionLogger.logNoAlertPerm();
        }
        return needGuide;
    }

    @Override
    public void openOverlayGuide(Context context) {
        FloatWindowGuideActivity.start(context);
    }

    @Override
    public void openOverlayRequest(Context context, String from) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        RequestDrawOverlayPermissionActivity.start(context, bundle);
    }

    /**
     * Returns true only when an exported activity matches and startActivity did not throw. Any
     * exception is swallowed so the caller can move on to its next fallback.
     */
    public static boolean tryStartActivity(Context context, Intent intent) {
        if (PackageUtils.hasExportedActivity(context.getApplicationContext(), intent)) {
            try {
                context.startActivity(intent);
                return true;

            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * Any exception from the check counts as not allowed.
     */
    public static boolean checkOverlayOpsInt(Context context) {
        try {
            return SystemUtils.canDrawOverlays(context);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean checkOverlayOpsLegacy(Context context) {
        try {
            return SystemUtils.isToastWindowAllowed(context);
        } catch (Exception e) {
            return false;
        }
    }
}
