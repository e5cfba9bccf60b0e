/*
 * Keeps live-streaming settings shared by all platforms in the private preferences file
 * sp_com_live: a cover flag, a saved X/Y position, and whether the default pause image is used.
 * The static preferences object is shared by every subclass. Each subclass says whether live is
 * active and whether pausing is allowed.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.io.File;

/**
 * 管理所有直播平台的共用配置。
 */
public abstract class LiveSettings {
    private static BasePrefs preferences = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext()
                    .getSharedPreferences("sp_com_live", Context.MODE_PRIVATE);
        }
    };

    public void setLiveCoverFlag(boolean flag) {
        preferences.putBoolean("k_lcfp", flag);
    }

    public boolean getLiveCoverFlag() {
        // The cover flag reads true until false is stored.
        return preferences.getBoolean("k_lcfp", true);
    }

    public abstract boolean isLiveActive();

    /**
     * 保存X位置坐标
     */
    public static void setPositionX(int x) {
        preferences.putInt("k_position_x", x);
    }

    /**
     * 保存Y位置坐标
     */
    public static void setPositionY(int y) {
        preferences.putInt("k_position_y", y);
    }

    /**
     * 获取X位置坐标，未保存时为-1
     */
    public static int getPositionX() {
        // -1 marks "no position saved", so callers must check for it before using the value.
        return preferences.getInt("k_position_x", -1);
    }

    /**
     * 获取Y位置坐标，未保存时为-1
     */
    public static int getPositionY() {
        return preferences.getInt("k_position_y", -1);
    }

    /**
     * 未设置时，默认值取决于暂停图片文件是否存在（存在则默认关闭）
     */
    public static boolean isDefaultPauseImageUsed() {
        boolean hasPauseImage = hasPauseImageFile();
        // Until a value is stored, the default follows the pause file on each read: with the file
        // present it reads false, and without it true. Once a value is set, the stored value wins
        // whatever the file state.
        return preferences.getBoolean("k_udp", !hasPauseImage);
    }

    public static void setDefaultPauseImageUsed(boolean used) {
        preferences.putBoolean("k_udp", used);
    }

    public abstract boolean isPauseAllowed();

    private static boolean hasPauseImageFile() {
        String filePath = AppStoragePaths.ScreenRecorderPaths.getLiveVideoPauseFile();
        // A null path counts as no pause image.
        if (filePath == null) {
            return false;
        }
        return new File(filePath).exists();
    }
}
