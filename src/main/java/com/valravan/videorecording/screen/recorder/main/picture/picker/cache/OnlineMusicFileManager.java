/*
 * Tracks downloaded audio files in the app's audio download directories and looks them up by file
 * name. getFileMap scans every download directory once and caches a map from each entry's name to
 * its absolute path until clear discards it. getLocalPath answers lookups from that cache, and
 * buildSavePath gives the path a new download should be written to. Nothing here adds entries
 * after the scan, so files saved later appear only after clear forces a rescan.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.cache;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OnlineMusicFileManager {

    private static OnlineMusicFileManager instance;

    public static OnlineMusicFileManager getInstance() {
        synchronized (OnlineMusicFileManager.class) {
            if (instance == null) {
                instance = new OnlineMusicFileManager();
            }
        }

        return instance;
    }

    private Map<String, String> fileMap;

    public Map<String, String> getFileMap() {
        if (fileMap == null) {
            fileMap = scanSavedFiles();
        }
        return fileMap;
    }

    /**
     * For name a.mp3 and download directory /d, the result is /d/a.mp3; a null name or a missing
     * download directory gives null.
     */
    public String buildSavePath(String fileName) {
        String filePath = null;

        if (fileName != null) {
            Logger.info("OnlineMusicFileManager", "saved file name:" + fileName);
            String savedDir = AppStoragePaths.AudioDownloadPaths.getAudioDownloadDir();
            if (savedDir == null) {
                return null;
            }

            filePath = savedDir + "/" + fileName;

            Logger.info("OnlineMusicFileManager", "saved file path:" + fileName);
        }
        return filePath;
    }

    public String getLocalPath(String link) {
        String filePath = null;
        try {
            if (!TextUtils.isEmpty(link)) {
                Logger.info("OnlineMusicFileManager", "audio file link:" + link);
                Map<String, String> fileMap = getFileMap();
                // Keys are file names, so a link matches only when it equals a stored entry's name
                // exactly, such as a.mp3.
                if (fileMap.keySet().contains(link)) {
                    filePath = fileMap.get(link);

                    Logger.info("OnlineMusicFileManager", "audio filePath:" + filePath);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        return filePath;
    }

    public Map<String, String> scanSavedFiles() {
        // Subdirectories are kept as entries too, and names keep their extensions.
        Map<String, String> fileMap = new HashMap<>();

        for (String savedDir : AppStoragePaths.AudioDownloadPaths.getAudioDownloadDirs()) {
            if (TextUtils.isEmpty(savedDir)) {
                continue;
            }
            Logger.info("OnlineMusicFileManager", "savedDir:" + savedDir);
            File dir = new File(savedDir);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String filePath = file.getAbsolutePath();
                    // A name found in a later directory overwrites the same name from an earlier
                    // one.
                    String key = fileNameOf(filePath);
                    Logger.info("OnlineMusicFileManager", "key:" + key);
                    if (key != null) {
                        fileMap.put(key, filePath);
                    }
                }
            }
        }
        return fileMap;
    }

    public String fileNameOf(String path) {
        String key = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                // Without a slash, lastIndexOf gives -1 and start becomes 0, so the whole path is
                // the name; /d/a.mp3 gives a.mp3.
                int start = path.lastIndexOf("/") + 1;
                key = path.substring(start);
                Logger.info("OnlineMusicFileManager", "saved audio file name:" + key);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return key;
    }

    public long getFileSize(String path) {
        if (!TextUtils.isEmpty(path)) {
            String fileName = fileNameOf(path);
            if (fileName == null) {
                return 0;
            }
            // The value comes from a preference lookup keyed by the file name, not from the file
            // on disk; an empty path gives 0.
            return AppPrefs.getAdShownTime(fileName);
        }
        return 0;
    }

    public void clear() {
        if (fileMap != null) {
            // Nulling the field makes the next getFileMap rescan, and clear empties any map a
            // caller already holds.
            fileMap.clear();
            fileMap = null;
        }
    }
}
