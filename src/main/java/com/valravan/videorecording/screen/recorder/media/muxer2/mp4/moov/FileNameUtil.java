/*
 * Builds the path of a recording's side file, e.g. /a/b/v.mp4 becomes /a/b/.moov/v.mp4.moov, and
 * formats an XML closing tag.
 */
package com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov;

import java.io.File;

public class FileNameUtil {
    public static String toCloseTag(String tag) {
        return String.format("</%s>", tag);
    }

    public static String getMoovPath(String videoPath) {
        File file = new File(videoPath);
        String folderPath = file.getParent() + File.separator + ".moov";
        return folderPath + File.separator + file.getName() + ".moov";
    }
}
