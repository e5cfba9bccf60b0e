/*
 * Handler selected when SystemUtils.isOppoRom returns true. Opening settings scans a table of
 * security apps, each row holding a package followed by activity class names, and stops at the
 * first activity or app launch that succeeds. It never falls back to the base screens and returns
 * false if every row fails. The overlay check is always the draw-overlays check, and the guide is
 * replaced by the overlay request screen. The window type is the alert type at every API level.
 */
package com.valravan.videorecording.screen.recorder.main.rom;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowPermissionLogger;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

class OppoPermissionHandler extends CommonPermissionHandler {

    private static final String[] oppoSafeTarget = new String[]{
            "com.oppo.safe",
            "com.oppo.safe.permission.PermissionSettingsActivity",
    };

    private static final String[] colorSafeTarget = new String[]{
            "com.color.safecenter",
            "com.color.safecenter.permission.PermissionManagerActivity",
    };

    private static final String[] colorOsSafeTarget = new String[]{
            "com.coloros.safecenter",
            "com.coloros.safecenter.permission.singlepage.PermissionSinglePageActivity",
            "com.coloros.safecenter.permission.PermissionManagerActivity",
    };
    private static final String[] securityPermissionTarget = new String[]{
            "com.coloros.securitypermission",
            "com.coloros.securitypermission.permission.singlepage.PermissionTabActivity",
    };

    /**
     * Rows are tried in this order. Within a row, index 0 is the package and the rest are activity
     * classes.
     */
    private static final String[][] permissionTargets = new String[][]{
            oppoSafeTarget,
            colorSafeTarget,
            colorOsSafeTarget,
            securityPermissionTarget,
    };

    OppoPermissionHandler(String brand) {
        super(brand);
    }

    @Override
    public boolean isSupported() {
        return SystemUtils.isOppoRom();
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        Logger.info("oppo-mode", "gotoAppPermissionActivity");

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        for (String[] targets : permissionTargets) {
            // Rows holding only a package are skipped entirely, including the app launch.
            if (targets.length > 1) {
                String packageName = targets[0];
                if (PackageUtils.isPackageInstalled(context, packageName)) {
                    for (int i = 1; i < targets.length; i++) {
                        String cls = targets[i];
                        intent.setClassName(packageName, cls);
                        if (tryStartActivity(context, intent)) {
                            return true;
                        }
                    }

                    // If every listed activity in an installed package fails, launching the app
                    // itself ends the search before later rows are tried.
                    if (PackageUtils.launchApp(context, packageName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean checkOverlayOp(Context context) {
        return checkOverlayOpsInt(context);
    }

    @Override
    public boolean needsOverlayGuide(Context context) {
        // No stored preference is consulted: a failed check alone means a guide is needed.
        boolean needGuide = !checkOverlayOp(context);

        if (needGuide) {
            FloatingWindowPermissionLogger.logNoAlertPerm();
        }
        return needGuide;
    }

    @Override
    public void openOverlayGuide(Context context) {
        // The guide goes straight to the request screen, with a null from value.
        openOverlayRequest(context, null);
    }

    @Override
    public void openOverlayRequest(Context context, String from) {
        super.openOverlayRequest(context, from);
    }

    @Override
    public int getOpCode(Context context) {
        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }
}
