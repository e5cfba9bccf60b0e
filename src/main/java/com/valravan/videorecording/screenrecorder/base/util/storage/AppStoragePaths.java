/*
 * Builds directory paths under a "/ScreenRecoderMaster" folder on primary or removable storage,
 * using roots that StorageLocator finds. Each nested class picks a subfolder name and calls one of
 * two helpers. buildPaths returns a two-element array of candidate paths without touching the
 * disk. buildPrimaryPath resolves the base through getBaseDir, creates the directory, and returns
 * null on failure. The byte-count helpers return 0 when their storage can't be resolved.
 */
package com.valravan.videorecording.screenrecorder.base.util.storage;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;

import java.io.File;

/** 目录获取逻辑 */
public class AppStoragePaths {

    /**
     * 录屏相关目录
     */
    public static class ScreenRecorderPaths{
        public static String[] getRecorderDirs() {
            // Returns [primary, removable] candidates. Either entry may be null, and neither
            // directory is created.
            return buildPaths("/ScreenRecoder");
        }

        public static String getRecorderDir() {
            // Returns one path on the storage that getBaseDir chooses, created if missing, or
            // null.
            return buildPrimaryPath("/ScreenRecoder");
        }

        public static String[] getScreenShotDirs() {
            return buildPaths("/ScreenShot");
        }

        public static String getScreenShotDir() {
            return buildPrimaryPath("/ScreenShot");
        }

        public static String[] getGifDirs() {
            return buildPaths("/GIF");
        }

        public static String getGifDir() {
            return buildPrimaryPath("/GIF");
        }

        public static String getLiveVideoCoverDir() {
            // Unlike the other paths, this always uses primary storage and a separate
            // "/recordmaster" folder, whatever the storage preference says.
            String rtmpPath = StorageLocator.getPrimaryStoragePath(DuRecorderApplication.getAppContext())+"/recordmaster/LiveVideoCover";
            if(FileHelper.ensureDirectory(rtmpPath)){
                return rtmpPath;
            }
            return null;
        }

        public static String getLiveVideoCoverFile() {
            // Returns null when the cover directory can't be created. Otherwise the directory is
            // resolved again to build the file path.
            if(getLiveVideoCoverDir()==null){
                return null;
            }
            return getLiveVideoCoverDir()+"/liveVideoCover.recorder";
        }

        public static String getLiveVideoPauseFile() {
            if(getLiveVideoCoverDir()==null){
                return null;
            }
            return getLiveVideoCoverDir()+"/liveVideoPause.recorder";
        }
    }

    /**
     * 在线背景图片下载
     */
    public static class BackgroundPicturePaths{
        public static String[] getBackgroundPictureDirs() {
            return buildPaths("/BackgroundPicture");
        }

        public static String getBackgroundPictureDir() {
            return buildPrimaryPath("/BackgroundPicture");
        }
    }

    /**
     * 在线配乐下载
     */
    public static class AudioDownloadPaths{
        public static String[] getAudioDownloadDirs() {
            return buildPaths("/AudioDownload");
        }

        public static String getAudioDownloadDir() {
            return buildPrimaryPath("/AudioDownload");
        }
    }

    /**
     * 自定义目录
     */
    public static class CustomDirPaths{
        public static String[] getCustomDirs(String name) {
            // The name is appended directly after "/ScreenRecoderMaster". So "/Clips" gives
            // ".../ScreenRecoderMaster/Clips", while "Clips" would give
            // ".../ScreenRecoderMasterClips".
            return buildPaths(name);
        }

        public static String getCustomDir(String name) {
            return buildPrimaryPath(name);
        }
    }

    /**
     * 下载字体
     */
    public static class FontPaths {
        public static String[] getFontDirs() {
            return buildPaths("/Font");
        }

        public static String getFontDir() {
            return buildPrimaryPath("/Font");
        }
    }

    /**
     * 根录制目录
     */
    public static class RecorderRootPaths{

        public static String[] getRecorderDirs() {
            return buildPaths("/ScreenRecoder");
        }

        public static String getRecorderDir() {
            return buildPrimaryPath("/ScreenRecoder");
        }

        public static String[] getRootDirs(){
            // An empty name points at the "/ScreenRecoderMaster" folder itself.
            return buildPaths("");
        }

        public static String getRootDir(){
            return buildPrimaryPath("");
        }

        public static String[] getRepairedDirs(){
            return buildPaths("/Repaired");
        }

        public static String getRepairedDir(){
            return buildPrimaryPath("/Repaired");
        }

    }

    public static class WebServicePaths{
        public static String getWebServiceAssetDir() {
            // The "webservice_asset" subdirectory, which the page's assets are copied to.
            return buildPrimaryPath("/webservice_asset");
        }
        public static String getWebServiceRootDir() {
            // The root directory, which the server serves files from.
            return buildPrimaryPath("");
        }
    }

    // ------------------------------------- 内部实现 ------------------------------------------

    private static String buildPrimaryPath(String dirName) {
        // Example: base "/storage/emulated/0" with "/GIF" becomes
        // "/storage/emulated/0/ScreenRecoderMaster/GIF". It is returned only if ensureDirectory
        // succeeds.
        String storagePath = getBaseDir();
        if(storagePath == null){
            return null;
        }
        dirName = "/ScreenRecoderMaster" + dirName;
        dirName = storagePath + dirName;
        if (FileHelper.ensureDirectory(dirName)) {
            return dirName;
        }
        return null;
    }

    private static String[] buildPaths(String dirName) {
        // Index 0 is primary storage and index 1 is removable. The prefix is added only to a
        // non-null root, so an unavailable storage leaves its entry null.
        dirName = "/ScreenRecoderMaster" + dirName;
        String primaryPath = StorageLocator.getPrimaryStoragePath(DuRecorderApplication.getAppContext());
        if (primaryPath != null) {
            primaryPath = primaryPath + dirName;
        }
        String secondaryPath = StorageLocator.getStoragePath(DuRecorderApplication.getAppContext());
        if (secondaryPath != null) {
            secondaryPath = secondaryPath + dirName;
        }
        return new String[]{primaryPath, secondaryPath};
    }

    // 默认录屏路径
    private static String getBaseDir() {
        // A nonzero level means removable storage is preferred.
        int rotateLevel = AppPrefs.getAutoRotateLevel();
        if (rotateLevel != 0) {
            String path = StorageLocator.getStoragePath(DuRecorderApplication.getAppContext());
            if (!TextUtils.isEmpty(path)) {
                return path;
            }
            // Removable storage is missing or unwritable, so the preference is reset to 0 and
            // primary storage is used from now on.
            // 默认情况下都是内置路径，始终认为内置路径是不会被移除的
            AppPrefs.setAutoRotateLevel(0);
        }
        // This can be null when primary storage isn't mounted or can't be written.
        return StorageLocator.getPrimaryStoragePath(DuRecorderApplication.getAppContext());
    }

    /**
     * Because it goes through getBaseDir, this call can also reset the removable-storage
     * preference.
     */
    public static long getBaseFreeBytes() {
        String path = getBaseDir();
        if (path == null) {
            return 0;
        }
        return StorageLocator.getUsableBytes(new File(path));
    }

    /**
     * Returns 0 when primary storage isn't available.
     */
    public static long getPrimaryFreeBytes(){
        final String path = StorageLocator.getPrimaryStoragePath(DuRecorderApplication.getAppContext());
        if(TextUtils.isEmpty(path)){
            return 0;
        }
        return StorageLocator.getUsableBytes(new File(path));
    }

    /**
     * Returns 0 when no usable removable storage is found.
     */
    public static long getSecondaryFreeBytes(){
        final String path = StorageLocator.getStoragePath(DuRecorderApplication.getAppContext());
        if(TextUtils.isEmpty(path)){
            return 0;
        }
        return StorageLocator.getUsableBytes(new File(path));
    }

    /**
     * Returns the total capacity of the storage that getBaseDir chooses, or 0 if none resolves.
     */
    public static long getBaseTotalBytes() {
        String path = getBaseDir();
        if (path == null) {
            return 0;
        }
        return StorageLocator.getTotalBytes(new File(path));
    }

}
