/*
 * A notification listener that ignores posted and removed notifications. Its role is to exist as
 * an enabled listener and to signal a callback when the system creates it. NotificationAccess
 * checks whether the system screen for listener access exists and whether this package is already
 * enabled. It opens that screen only when access is still missing. A callback stored through
 * setListener before the service is created is invoked from onCreate.
 */
package com.valravan.videorecording.screen.recorder;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

import java.util.List;

public class DuNotificationListenerService extends NotificationListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
        // The static listener is read once per service creation. A listener set later is not told
        // about an instance that already exists.
        if (listener != null) {
            listener.onReady();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    public static class NotificationAccess {
        public static boolean isAccessSettingsAvailable(Context context) {
            // Asks the application context's PackageManager which activities answer the
            // listener-settings action. An empty list means the device has no such screen.
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }

        public static void openAccessSettings(Context context) {
            // The screen opens only when it exists and this package is not yet enabled, so an
            // already enabled listener causes no action. When no screen exists, the error is
            // logged with a null exception.
            if (isAccessSettingsAvailable(context)) {
                if (!isListenerEnabled(context)) {
                    try {
                        SystemUtils.openNotificationListenerSettings(context);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        ReportUtils.logError("读取通知授权页面无法打开", e);
                    } catch (Exception e) {
                        ReportUtils.logError("读取通知授权页面无法打开", e);
                    }
                }
            } else {
                ReportUtils.logError("读取通知授权页面无法打开", null);
            }
        }

        public static boolean isListenerEnabled(Context context) {
            String pkgName = context.getPackageName();
            // The secure setting lists enabled listeners as flattened component names joined by
            // ':'. For example, "com.a/com.a.L:com.b/.M" splits into two names that are checked
            // one by one. An empty or null value returns false straight away.
            final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (int i = 0; i < names.length; i++) {
                    final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                    if (cn != null) {
                        // Only the package is compared, so any listener component of this package
                        // counts as enabled. Entries that fail to parse are skipped.
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    public static void setListener(ListenerCallback listener) {
        DuNotificationListenerService.listener = listener;
    }

    public interface ListenerCallback {
        void onReady();
    }

    /**
     * There is a single static slot: setListener replaces any earlier callback, and nothing in
     * this class clears it.
     */
    private static ListenerCallback listener;
}
