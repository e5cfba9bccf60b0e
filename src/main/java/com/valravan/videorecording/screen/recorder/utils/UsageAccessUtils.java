/*
 * Wraps Android's usage access: it checks and opens the usage access permission screen and reads
 * which packages or activities came to the foreground in a time window. Each query walks the
 * UsageEvents stream, keeps MOVE_TO_FOREGROUND entries in the order they are read and logs every
 * event. The "last used" methods return the final entry. The UsageStatsManager is fetched once
 * from the application context and kept in a static field.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UsageAccessUtils {
    private static UsageStatsManager usageStatsManager;

    /**
     * Any failure to start the settings screen, such as no activity to handle the intent, is
     * rethrown as UsageAccessException.
     */
    public static void openUsageAccessSettings(android.support.v4.app.Fragment fragment, int requestCode) throws UsageAccessException {
        try {
            fragment.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode);
        } catch (Exception e) {
            throw new UsageAccessException();
        }
    }

    public static boolean hasUsageAccess(Context context) {
        // Grants only on MODE_ALLOWED. Other modes, a missing AppOpsManager or any thrown error
        // all give false.
        AppOpsManager opsManager = (AppOpsManager) context.getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
        boolean isGranted = false;
        if (opsManager == null)
            return isGranted;
        try {
            int mode = opsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                    context.getPackageName());
            if (mode == AppOpsManager.MODE_ALLOWED)
                isGranted = true;
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return isGranted;
    }

    public static boolean isUsageAccessSettingsAvailable(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Only activities that match the default category are counted, so true means the settings
        // intent can be started.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static String getLastUsedPackage(Context context, int delay) {
        long currentTime = System.currentTimeMillis();
        // delay is a window in milliseconds that ends at the current time.
        return getLastUsedPackageInRange(context, currentTime - delay, currentTime);
    }

    public static String getLastUsedPackageInRange(Context context, long start, long end) {
        List<String> packages = getUsedPackagesInRange(context, start, end);
        // Null when no foreground event falls in the window.
        if (packages != null && packages.size() > 0)
            return packages.get(packages.size() - 1);
        return null;
    }

    public static List<String> getUsedPackages(Context context, int delay) {
        long currentTime = System.currentTimeMillis();
        return getUsedPackagesInRange(context, currentTime - delay, currentTime);
    }

    public static List<String> getUsedPackagesInRange(Context context, long start, long end) {
        ensureUsageStatsManager(context);
        List<String> pkgNameSet = new ArrayList<>();
        UsageEvents events;
        try {
            // A failing query gives an empty list, not an exception.
            events = usageStatsManager.queryEvents(start, end);
        } catch (Exception e) {
            return pkgNameSet;
        }
        // One Event object is reused and refilled by getNextEvent on each pass, so only values
        // copied out of it, here the package name, stay valid.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            int type = event.getEventType();
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // A package is added once for every time it comes to the foreground, so it can
                // appear more than once.
                pkgNameSet.add(event.getPackageName());
            }

            Logger.info("UsageAccessUtils", "event type:" + type + ", package:" + event.getPackageName()
                    + ", className:" + event.getClassName() + ",timeStamp: " + new Date(event.getTimeStamp()).toGMTString());
        } // while

        return pkgNameSet;
    }

    public static String getLastUsedActivity(Context context, int delay) {
        List<String> activities = getUsedActivities(context, delay);
        // Returns the class name of the last foreground event, or null when there is none.
        if (activities.size() > 0)
            return activities.get(activities.size() - 1);
        return null;
    }

    public static List<String> getUsedActivities(Context context, int delay) {
        ensureUsageStatsManager(context);
        long currentTime = System.currentTimeMillis();
        // Unlike getUsedPackagesInRange, an exception from queryEvents is not caught here and
        // reaches the caller.
        UsageEvents events = usageStatsManager.queryEvents(currentTime - delay, currentTime);
        UsageEvents.Event event = new UsageEvents.Event();
        List<String> activities = new ArrayList<>();

        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            int type = event.getEventType();

            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // Collects class names instead of package names, with the same duplicates and
                // order.
                activities.add(event.getClassName());
            }

            Logger.info("UsageAccessUtils", "event type:" + type+ ", package:" + event.getPackageName()
                    + ", className:" + event.getClassName() + ",timeStamp: " + new Date(event.getTimeStamp()).toGMTString());
        } // while

        return activities;
    }

    private static void ensureUsageStatsManager(Context context) {
        // The first context passed in decides the manager; later calls reuse it whatever context
        // they receive.
        if (usageStatsManager == null) {
            usageStatsManager = (UsageStatsManager) context.getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
            hasUsageAccess(context);
        }
    }

    /**
     * The message is fixed, and the original exception is not attached as its cause.
     */
    public static class UsageAccessException extends Exception {
        public UsageAccessException() {
            super("start up failed due to unknown reason");
        }
    }
}
