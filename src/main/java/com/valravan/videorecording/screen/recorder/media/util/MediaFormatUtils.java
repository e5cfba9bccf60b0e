/*
 * Null-safe readers for MediaFormat entries: each returns a caller-supplied or fixed fallback when
 * the format is null or lacks the key, instead of letting the lookup fail.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class MediaFormatUtils {
    /**
     * Uses -1 as the missing-value marker, so a stored -1 cannot be told apart from an absent key.
     */
    public static int getInt(MediaFormat format, String key) {
        return getIntOrDefault(format, key, -1);
    }

    public static int getIntOrDefault(MediaFormat format, String key, int def) {
        if (format != null && format.containsKey(key)) {
            return format.getInteger(key);
        } else
            return def;
    }

    public static long getLongOrDefault(MediaFormat format, String key, long def) {
        if (format != null && format.containsKey(key)) {
            return format.getLong(key);
        } else
            return def;
    }

    public static ByteBuffer getByteBuffer(MediaFormat format, String key) {
        ByteBuffer buffer = null;
        if (format != null && format.containsKey(key)) {
            buffer = format.getByteBuffer(key);
        }
        return buffer;
    }
}
