package com.valravan.videorecording.screen.recorder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;

import java.util.List;

/**
 * Package queries of this app and others, and opening apps and links.
 */
public class PackageUtils {
    private static final String TAG = "DuPackageUtils";

    public static boolean isUpdatedSinceInstall(PackageInfo packageInfo) {
        long lastUpdateTime = packageInfo.lastUpdateTime;
        long firstInstallTime = packageInfo.firstInstallTime;
        Logger.info(TAG, "lastUpdateTime:" + lastUpdateTime + ",installTime:" + firstInstallTime);
        int versionCode = packageInfo.versionCode;
        int previousVersionCode = AppPrefs.getPreviousVersionCode();
        int savedVersionCode = AppPrefs.getSavedVersionCode();
        Logger.info(TAG, "current version code:" + versionCode + ", latest version code:" + previousVersionCode + ",current version code in SP:" + savedVersionCode);
        // An update counts only when the update time is later than the install time and the stored
        // value is below the current versionCode.
        if (firstInstallTime >= lastUpdateTime || previousVersionCode >= versionCode) {
            return false;
        }
        // The stored current value moves to the previous slot only when it is older. The current
        // versionCode is then saved, so a second call with the same package returns false.
        if (versionCode != 0 && savedVersionCode < versionCode) {
            AppPrefs.setPreviousVersionCode(savedVersionCode);
        }
        AppPrefs.setSavedVersionCode(versionCode);
        return true;
    }

    /** Thrown when no app can open a link. */
    public static class LaunchException extends Exception {
        public LaunchException(String message) {
            super(message);
        }
    }

    /** This app's package info, or null when the package manager fails. */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static long getFirstInstallTime(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.firstInstallTime;
    }

    public static long getLastUpdateTime(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.lastUpdateTime;
    }

    /** The store or tool that installed this app; "unknown" for a side-loaded install. */
    public static String getChannel(Context context) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            // The package is always there for the app itself; any failure reads as unknown.
        }
        return TextUtils.isEmpty(installer) ? "unknown" : installer;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app's label, or the package name itself when it is not installed. */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /** Whether some exported activity answers the intent. */
    public static boolean hasExportedActivity(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list != null) {
            for (ResolveInfo info : list) {
                if (info.activityInfo != null && info.activityInfo.exported) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the activity that the intent starts by default is exported; it must take the
     * default category, as startActivityForResult needs.
     */
    public static boolean hasExportedLauncher(Context context, Intent intent) {
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ActivityInfo activity = info == null ? null : info.activityInfo;
        return activity != null && activity.exported;
    }

    /** Starts the app's launcher activity; false when the app has none or is not installed. */
    public static boolean launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    public static void openUrl(Context context, String url) throws LaunchException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            throw new LaunchException("No app opens " + url + ": " + e.getMessage());
        }
    }

    /** Opens the link and ignores a failure. */
    public static void openUrlQuietly(Context context, String url) {
        try {
            openUrl(context, url);
        } catch (LaunchException e) {
            Logger.warn("PackageUtils2", e.getMessage());
        }
    }

    /** Opens the link in the given app when it is installed, else in any app that takes it. */
    public static void openUrlWithPackage(Context context, String packageName, String url) {
        if (isPackageInstalled(context, packageName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // Falls through to any app that opens the link.
            }
        }
        openUrlQuietly(context, url);
    }
}
