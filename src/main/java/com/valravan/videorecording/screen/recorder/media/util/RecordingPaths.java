/*
 * Derives a hidden .recording folder beside a recording and forwards path encoding to
 * FileNameUtil.getMoovPath.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import java.io.File;

import com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov.FileNameUtil;

public class RecordingPaths {

    public static String getRecordingDir(String filePath) {
        File dir = new File(filePath);
        String dirPath = filePath;
        // 如果filePath是文件，就用父目录作为dir
        if (!dir.isDirectory())
            dirPath = dir.getParent();

        return dirPath + File.separator + ".recording";
    }

    public static String encodePath(String path) {
        return FileNameUtil.getMoovPath(path);
    }
}
