/*
 * Keeps one lazily built set of directory observers, one per recording directory under each
 * non-empty storage root, and starts or stops them together. The set is built on the first
 * startAll or stopAll call, which creates each recording directory so it can be observed. When a
 * watched directory reports that an entry, or the directory itself, was moved out or deleted, its
 * observer deletes the file at the encoded form of that path.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.os.FileObserver;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.RecordingPaths;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FileWatcher {

    private static FileWatcher instance;

    private Set<FileObserver> observers;

    /**
     * Builds the instance on first use, checking again under the class lock before creating it.
     */
    private static FileWatcher getInstance() {
        if (instance == null) {
            synchronized(FileWatcher.class) {
                if (instance == null) {
                    instance = new FileWatcher();
                }
            }
        }

        return instance;
    }

    private FileWatcher() {
        String[] rootDirs = AppStoragePaths.RecorderRootPaths.getRootDirs();
        observers = new HashSet<>(rootDirs.length);
        for (String root : rootDirs) {
            if (TextUtils.isEmpty(root)) {
                continue;
            }
            String path = RecordingPaths.getRecordingDir(root);
            File rootFile = new File(path);
            // Creates the directory before the check below, so a missing directory is still
            // watched unless creation fails.
            FileHelper.ensureDirectory(rootFile.getAbsolutePath());
            if (rootFile.exists() && rootFile.isDirectory()) {
                observers.add(new DirObserver(path));
            }
        }
    }

    public static void startAll() {
        Set<FileObserver> all = getInstance().observers;
        for (FileObserver observer : all) {
            observer.startWatching();
        }
    }


    public static void stopAll() {
        Set<FileObserver> all = getInstance().observers;
        for (FileObserver observer : all) {
            observer.stopWatching();
        }
    }

    private class DirObserver extends FileObserver {
        String watchedPath;

        DirObserver(String path) {
            super(path,
                    FileObserver.MOVED_FROM | FileObserver.DELETE
                            | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
            watchedPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Drops flag bits outside the event mask, such as the directory flag, so only the
            // event type is logged.
            event &= FileObserver.ALL_EVENTS;
            MediaLog.logInfo("rfdo", "event:" + event + " path:" + path);
            File target = new File(RecordingPaths.encodePath(watchedPath
                    + File.separator + path));
            FileHelper.deleteFile(target, false);
        }
    }

}
