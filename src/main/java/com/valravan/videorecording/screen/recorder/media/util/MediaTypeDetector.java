/*
 * Guesses an audio file's container from its first 12 bytes: the header is read once, then tested
 * against DASH, AAC and MP3 signatures in that order, and the first match wins. Any read failure
 * or no match gives "unknown".
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MediaTypeDetector {

    private static final String TYPE_DASH = "dash";
    private static final String TYPE_MP3 = "mp3";
    private static final String TYPE_AAC = "aac";

    public static String detectAudioType(String filePath) {
        String typeStr = "unknown";

        // Twelve bytes covers the longest check, the DASH brand at offsets 4 to 11.
        byte[] header = new byte[12];
        if (readFileHeader(filePath, header)) {
            if (MediaTypeDetector.isDashHeader(header)) {
                typeStr = TYPE_DASH;
            } else if (MediaTypeDetector.isAacHeader(header)) {
                typeStr = TYPE_AAC;
            } else if (MediaTypeDetector.isMp3Header(header)) {
                typeStr = TYPE_MP3;
            }
        }

        return typeStr;
    }

    /**
     * Bytes 0 to 3 are not checked; only offsets 4 to 11 must spell ftypdash.
     */
    public static boolean isDashHeader(byte[] header) {
        if (header.length < 12)
            return false;

        byte[] dashHeader = "ftypdash".getBytes();
        for (int i = 4; i < 12; ++i) {
            if (dashHeader[i - 4] != header[i])
                return false;
        }
        return true;
    }

    public static boolean isAacHeader(byte[] header) {
        if (header.length < 2)
            return false;

        // The mask ignores two bits of the second byte, so 0xF0, 0xF1, 0xF8 and 0xF9 all match,
        // while the MP3 frame bytes 0xFA and 0xFB mask to 0xF2 and fall through to the MP3 check.
        if ((header[0] & 0xFF) == 0xFF && (header[1] & 0xF6) == 0xF0) {
            return true;
        }

        // aac adif
        if (header.length >= 4 && Arrays.equals(Arrays.copyOf(header, 4), "ADIF".getBytes())) {
            return true;
        }

        return false;
    }

    public static boolean isMp3Header(byte[] header) {
        if (header.length < 3)
            return false;

        // mp3 ID3v2
        if (Arrays.equals(Arrays.copyOf(header, 3), "ID3".getBytes())) {
            return true;
        }

        // mp3 Frame
        {
            // 0xFFFB Layer III, Protect: No
            // 0xFFFA Layer III, Protect: Yes
            if ((header[0] & 0xFF) == 0xFF && (header[1] & 0xFE) == 0xFA) {
                return true;
            }
        }

        return false;
    }

    private static boolean readFileHeader(String filePath, byte[] header) {
        if (!fileExists(filePath) || header == null || header.length == 0)
            return false;

        File file = new File(filePath);

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // A single read must fill the whole buffer; a file under 12 bytes, or any short read,
            // yields false and thus "unknown".
            int ret = in.read(header);
            return (ret == header.length);
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static boolean fileExists(String filePath) {
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }
}
