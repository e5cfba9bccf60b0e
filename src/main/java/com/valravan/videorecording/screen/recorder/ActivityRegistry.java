/*
 * Builds a route table of this app's own activities once, at construction. It reads every activity
 * the package declares from the PackageManager and loads each by class name. It then stores each
 * class in the inherited activityClasses under "/" plus its simple name.
 */
package com.valravan.videorecording.screen.recorder;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valravan.videorecording.screenrecorder.base.router.plugin.AppRouterPlugin;

/**
 * Registers the app's declared activities under "/" plus their simple class names.
 */
public class ActivityRegistry extends AppRouterPlugin {

    public ActivityRegistry(Context context) {
        registerActivities(context);
    }

    private void registerActivities(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Any failure here is swallowed and leaves packageInfo null, so no routes are
            // registered at all.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
        }

        if (packageInfo != null && packageInfo.activities != null
                && packageInfo.activities.length > 0) {
            for (ActivityInfo activityInfo : packageInfo.activities) {
                try {
                    // A class that cannot be loaded is skipped, and the remaining activities are
                    // still registered.
                    Class<?> clazz = Class.forName(activityInfo.name);
                    // Only the simple name is kept, so "com.example.FooActivity" becomes the key
                    // "/FooActivity".
                    activityClasses.put("/" + clazz.getSimpleName(), clazz);
                } catch (Exception e) {
                }
            }
        }
    }
}
