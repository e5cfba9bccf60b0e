/*
 * Holds a codec and the format chosen for it in final fields; toString calls into both, so it
 * needs neither to be null.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.MediaFormat;

/**
 * An encoder information
 */
public class CodecInfo {
    public final MediaCodecWrapper codec;
    public final MediaFormat format;

    public CodecInfo(MediaCodecWrapper codec, MediaFormat format) {
        this.codec = codec;
        this.format = format;
    }
    @Override
    public String toString() {
        return "CodecInfo: " + codec.getName() + " " + format.toString();
    }
}
