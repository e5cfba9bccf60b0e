/*
 * Handler selected when SystemUtils.isMiui returns true. Opening settings walks a chain: the
 * vendor permission-editor action, then explicit activities inside the security app, then
 * launching that app, then the base screens. Overlay handling follows the base class except below
 * API 23, where getOpCode prefers the alert type and gates the toast type on a model and version
 * test. The guide opens its own activity.
 */
package com.valravan.videorecording.screen.recorder.main.rom;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowPermissionLogger;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.MiuiFloatWindowGuideActivity;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.RequestDrawOverlayPermissionActivity;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

class MiuiPermissionHandler extends CommonPermissionHandler {

    /**
     * The first element is the package; the rest are activity class names, tried in order inside
     * it.
     */
    private static final String[] miuiTargets = new String[]{
            "com.miui.securitycenter",
            "com.miui.permcenter.permissions.PermissionsEditorActivity",
            "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
            "com.miui.permcenter.MainAcitivty"
    };
    MiuiPermissionHandler(String brand) {
        super(brand);
    }

    @Override
    public boolean isSupported() {
        return SystemUtils.isMiui();
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_pkgname", context.getPackageName());
        if (tryStartActivity(context, intent)) {
            return true;
        }

        // Clearing the action turns the reused intent into an explicit component call; the
        // extra_pkgname extra stays.
        intent.setAction(null);
        String packageName = null;
        if (miuiTargets.length > 0) {
            packageName = miuiTargets[0];
        }

        if (packageName != null && PackageUtils.isPackageInstalled(context, packageName)) {
            // The loop starts at 1 because index 0 holds the package, so the first attempt targets
            // the PermissionsEditorActivity entry.
            for (int i = 1; i < miuiTargets.length; i++) {
                String cls = miuiTargets[i];
                intent.setClassName(packageName, cls);
                if (tryStartActivity(context, intent)) {
                    return true;
                }
            }


        }

        // Launching the app is tried even when isPackageInstalled returned false.
        if (packageName != null) {

            if (PackageUtils.launchApp(context, packageName)) {
                return true;
            }

        }

        if (super.openPermissionSettings(context)) {
            return true;
        }

        return false;
    }

    @Override
    public int getOpCode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // Below 6.0 the alert type is kept when the draw-overlays check passes. The toast type is
        // tried only after that, and only when isNotRedmiOnMiui8 returns true.
        if (checkOverlayOpsInt(context)) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }


        if (isNotRedmiOnMiui8()) {
            if (checkOverlayOpsLegacy(context)) {
                return WindowManager.LayoutParams.TYPE_TOAST;
            }
        }

        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    @Override
    public boolean checkOverlayOp(Context context) {
        return super.checkOverlayOp(context);

    }

    @Override
    public boolean needsOverlayGuide(Context context) {

        // A guide needs both a failed overlay check and this handler's stored preference. Logging
        // happens only then.
        boolean needGuide = !checkOverlayOp(context) && AppPrefs.isMiuiFloatWindowGuide();
        if (needGuide) {
            FloatingWindowPermissionLogger.logNoAlertPerm();
        }
        return needGuide;
    }

    /**
     * Returns false only when the model contains Redmi and the incremental version contains the
     * character 8 anywhere. A null model or version counts as no match, so the result is true. For
     * example, a version such as V10.8 also matches.
     */
    private boolean isNotRedmiOnMiui8() {
        String version = SystemUtils.getMiuiVersionIncremental();
        String model = Build.MODEL;
        return !(model != null && model.trim().contains("Redmi") && version != null && version.trim().contains("8"));
    }


    @Override
    public void openOverlayGuide(Context context) {
        // Opens a guide activity of its own instead of the base one.
        MiuiFloatWindowGuideActivity.start(context);
    }

    @Override
    public void openOverlayRequest(Context context, String from) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        RequestDrawOverlayPermissionActivity.start(context, bundle);
    }
}
