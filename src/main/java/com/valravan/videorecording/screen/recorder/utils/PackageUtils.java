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
        int lastUpdateVideoCount = AppPrefs.getLastUploadVideoCount();
        int backupUploadVideoCount = AppPrefs.getBackupUploadVideoCount();
        Logger.info(TAG, "current version code:" + versionCode + ", latest version code:" + lastUpdateVideoCount + ",current version code in SP:" + backupUploadVideoCount);
        // An update counts only when the update time is later than the install time and the stored
        // value is below the current versionCode.
        if (firstInstallTime >= lastUpdateTime || lastUpdateVideoCount >= versionCode) {
            return false;
        }
        // The stored current value moves to the previous slot only when it is older. The current
        // versionCode is then saved, so a second call with the same package returns false.
        if (versionCode != 0 && backupUploadVideoCount < versionCode) {
            AppPrefs.setLastUploadVideoCount(backupUploadVideoCount);
        }
        AppPrefs.setBackupUploadVideoCount(versionCode);
        return true;
    }
}
