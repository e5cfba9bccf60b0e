/*
 * Keeps a lazily built, process-wide map from font file keys to their paths in the app's font
 * directories. getFileMap scans all font directories on first use and keeps the result until clear
 * drops it. putFileEntry adds files saved later, and buildFilePath gives the path a new font
 * should be written to. When the extension passed to buildFilePath begins with a dot, the scan
 * later finds that file under the bare name, because the key drops everything from the last dot.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.cache;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontFileManager {

    private static FontFileManager instance;

    public static FontFileManager getInstance(){
        // Creation runs under the class lock so concurrent first calls share one instance.
        synchronized (FontFileManager.class){
            if(instance == null){
                instance = new FontFileManager();
            }
        }
        return instance;
    }

    private Map<String, String> fileMap;

    public Map<String, String> getFileMap(){
        if(fileMap == null){
            fileMap = scanSavedFiles();
        }
        return fileMap;
    }

    public void putFileEntry(String file, String filePath){
        // Going through getFileMap means a put made before any read lands in the scanned map
        // rather than on a null field.
        if(fileMap == null){
            fileMap = getFileMap();
        }
        fileMap.put(file, filePath);
    }

    public String buildFilePath(String fileName, String extension){
        String filePath = null;
        try{
            if(fileName != null){
                Logger.info("FontFileManager", "saved file name:" + fileName);
                String savedDir = AppStoragePaths.FontPaths.getFontDir();
                if(savedDir == null){
                    return null;
                }

                // For name Sans, extension .ttf and directory /x/fonts, the path is
                // /x/fonts/Sans.ttf.
                filePath = savedDir + "/" + fileName + extension;

                Logger.info("FontFileManager", "saved file path:" + fileName);
            }
        }catch(IndexOutOfBoundsException e){
            return null;
        }

        return filePath;
    }

    public Map<String, String> scanSavedFiles(){
        return scanDirectories(AppStoragePaths.FontPaths.getFontDirs(), true);
    }

    // Maps each file's key (its name, without the extension when saveExtension is true) to its path.
    public Map<String, String> scanDirectories(String[] directories, boolean saveExtension){
        // ConcurrentHashMap rejects null keys and values, which is why the key is checked for null
        // before each put.
        Map<String, String> fileMap = new ConcurrentHashMap<String, String>();

        for(String savedDir : directories){
            // Empty entries in the directory list are skipped; a missing or unreadable directory
            // makes listFiles return null and is skipped as well.
            if(TextUtils.isEmpty(savedDir)){
                continue;
            }
            Logger.info("FontFileManager", "savedDir:" + savedDir);
            File dir = new File(savedDir);
            File[] files = dir.listFiles();
            if(files != null){
                for(File file : files){
                    if(!file.isDirectory()){
                        String filePath = file.getAbsolutePath();
                        // When two files share a key, the one scanned later overwrites the earlier
                        // entry.
                        String key = extractFileKey(filePath, saveExtension);
                        Logger.info("FontFileManager", "key:" + filePath);
                        if(key != null){
                            fileMap.put(key, filePath);
                        }
                    }
                }
            }
        }

        return fileMap;
    }

    public String extractFileKey(String path, boolean saveExtension){
        String key = null;
        if(!TextUtils.isEmpty(path)){
            try{
                // For /f/Sans.ttf, start is 3 and end is 7, so with saveExtension true the key is
                // Sans. A path without a dot, or with its last dot before the last slash, makes
                // end smaller than start, substring throws, and null is returned.
                int start = path.lastIndexOf("/") + 1;
                int end = path.lastIndexOf(".");
                Logger.info("FontFileManager", "get file path:" + path + "start " + start + "end " + end);
                if(saveExtension){
                    key = path.substring(start, end);
                }else{
                    key = path.substring(start);
                }

            }catch(IndexOutOfBoundsException e){
                return null;
            }
        }

        return key;
    }

    public void clear(){
        // Clearing also empties any map a caller got earlier, and the null field makes the next
        // getFileMap rescan the directories.
        if(fileMap != null){
            fileMap.clear();
            fileMap = null;
        }
    }
}
