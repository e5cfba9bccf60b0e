/*
 * Adapts a plain Context to PermissionSource. An Activity starts intents for a result and answers
 * the rationale question itself. Any other context starts intents in a new task and gets the
 * rationale answer by calling shouldShowRequestPermissionRationale on its package manager through
 * reflection.
 */
package com.valravan.videorecording.screenrecorder.base.andpermission.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

public class ContextPermissionSource extends PermissionSource {
    private Context context;

    public ContextPermissionSource(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void startIntent(Intent intent, int requestCode) {
        // Only an Activity can deliver a result back, so requestCode is used only in this branch.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            // Needed when starting an activity from a non-activity context; requestCode is ignored
            // on this path.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        // Below API 23 permissions are granted at install time, so there is never a rationale to
        // show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (context instanceof Activity) {
            return ((Activity) context).shouldShowRequestPermissionRationale(permission);
        } else {
            // Non-activity contexts: look the method up on the package manager by reflection.
            PackageManager packageManager = context.getPackageManager();
            Class<?> packageManagerClass = packageManager.getClass();
            Method method;
            try {
                method = packageManagerClass.getMethod(
                        "shouldShowRequestPermissionRationale",
                        String.class);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                return (boolean) method.invoke(packageManager, permission);
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
