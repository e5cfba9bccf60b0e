/*
 * Handler chosen when SystemUtils.isHuawei returns true. It keeps the base overlay logic and only
 * replaces how the permission settings are opened.
 */
package com.valravan.videorecording.screen.recorder.main.rom;

import android.content.Context;
import android.content.Intent;

import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

class HuaweiPermissionHandler extends CommonPermissionHandler {
    HuaweiPermissionHandler(String brand) {
        super(brand);
    }

    @Override
    public boolean isSupported() {
        return SystemUtils.isHuawei();
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Tries the system manager's permission activity first, then a plain launch of that app.
        // The generic screen is checked only if the package is missing or both attempts fail.
        String packageName = "com.huawei.systemmanager";
        if (PackageUtils.isPackageInstalled(context, packageName)) {
            intent.setClassName(packageName, "com.huawei.permissionmanager.ui.MainActivity");
            if (tryStartActivity(context, intent)) {
                return true;
            }

            if (PackageUtils.launchApp(context, packageName)) {
                return true;
            }
        }

        intent.setAction("android.intent.action.MANAGE_APP_PERMISSIONS");
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());
        // The base method is entered only when the generic screen resolves. It then tries that
        // screen and the details page itself.
        if (PackageUtils.hasExportedActivity(context, intent)) {
            return super.openPermissionSettings(context);
        }

        return false;
    }

}
