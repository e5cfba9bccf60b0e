/*
 * Reads the device maker and model from Build with an empty-string fallback on failure. It also
 * checks whether the volume holding an existing path has more usable bytes than a required amount,
 * logging the figures in megabytes.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;

public class DeviceUtil {

    public static String getManufacturer() {
        try {
            return Build.MANUFACTURER;
        } catch (Exception e) {
            MediaLog.logThrowable("DeviceUtil", "Failed to get the hw info.", e);
        }
        return "";
    }

    public static String getModel() {
        try {
            return Build.MODEL;
        } catch (Exception e) {
            MediaLog.logThrowable("DeviceUtil", "failed to get the model info.", e);
            return "";
        }
    }

    /**
     * An empty path or one that does not exist gives false, so pass an existing directory rather
     * than a file still to be created. Bytes must strictly exceed minFreeSpace; the megabyte
     * values and the free-space figure only go to the log.
     */
    public static boolean hasEnoughSpace(String filePath, long minFreeSpace) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            return false;
        }
        long availableSpace = targetFile.getUsableSpace();
        float needSpaceM = minFreeSpace / 1024.0f / 1024;
        float availableSpaceM = availableSpace / 1024.0f / 1024;
        float freeSpaceM = targetFile.getFreeSpace() / 1024.0f / 1024;
        MediaLog.logInfo("DeviceUtil", "need space " + needSpaceM + "M");
        MediaLog.logInfo("DeviceUtil", "the available space of " + filePath + " is " + availableSpaceM + "M");
        MediaLog.logInfo("DeviceUtil", "the free space of " + filePath + " is " + freeSpaceM + "M");
        return availableSpace > minFreeSpace;
    }
}
