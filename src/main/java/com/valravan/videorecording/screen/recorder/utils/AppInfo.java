/*
 * Holds a package's name, uid and system flag together with a weakly held PackageInfo. The
 * PackageInfo is loaded again through AppManager when the garbage collector has cleared it. Each
 * reload runs updateInfo again, so uid and isSystemApp follow the latest data. The label is loaded
 * once from the package manager and then cached.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.pm.PackageInfo;

import java.lang.ref.WeakReference;

public class AppInfo {
    public final String packageName;
    public boolean isSystemApp;
    public int uid = -1;
    private String label;
    private WeakReference<PackageInfo> packageInfoRef;

    AppInfo(PackageInfo packageInfo) {
        this.packageName = packageInfo.packageName;
        this.updateInfo(packageInfo);
    }

    /**
     * Flag bit 1 is ApplicationInfo.FLAG_SYSTEM and bit 128 is FLAG_UPDATED_SYSTEM_APP, so an
     * updated system app also counts as a system app.
     */
    private synchronized void updateInfo(PackageInfo packageInfo) {
        this.packageInfoRef = new WeakReference<>(packageInfo);
        int flags = packageInfo.applicationInfo.flags;
        this.uid = packageInfo.applicationInfo.uid;
        this.isSystemApp = (flags & 1) == 1 || (flags & 128) == 128;
    }

    /**
     * Returns null when the package can no longer be found; the old reference and field values are
     * then kept.
     */
    public synchronized PackageInfo getPackageInfo() {
        PackageInfo info;
        if (this.packageInfoRef != null) {
            info = this.packageInfoRef.get();
            if (info != null) {
                return info;
            }
        }

        info = AppManager.getPackageInfo(this.packageName);
        if (info == null) {
            return null;
        } else {
            this.updateInfo(info);
            return info;
        }
    }


    private static String trimLeadingWhitespace(String src) {
        final int length = src.length();
        int st = 0;
        // Skips control characters, spaces and the no-break space (code 160), which String.trim
        // would not remove.
        while (st < length && (src.charAt(st) <= ' ' || src.charAt(st) == 160)) {
            st++;
        }
        return (st > 0) ? src.substring(st) : src;
    }

    /**
     * <p>Getter for label property.</p>
     */
    public String getLabel() {
        // When no PackageInfo is available, the package name is returned but not cached, so a
        // later call tries again to load the real label.
        if (this.label == null) {
            final PackageInfo info = getPackageInfo();
            if (info == null) {
                return this.packageName;
            }
            this.label = trimLeadingWhitespace(info.applicationInfo.loadLabel(AppManager.packageManager).toString());
        }
        return this.label;
    }
}
