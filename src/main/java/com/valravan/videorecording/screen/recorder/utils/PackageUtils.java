package com.valravan.videorecording.screen.recorder.utils;

import android.content.pm.PackageInfo;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;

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
}
