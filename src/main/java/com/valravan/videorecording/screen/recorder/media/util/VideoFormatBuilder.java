/*
 * Derives an H.264 sequence parameter set for given encoder settings by running a real encoder. A
 * video config map is built and an encoder is selected for it. EncoderCapabilityUtil.tryEncode
 * receives that codec, the byte length of one YUV 4:2:0 frame and one frame's duration, and the
 * csd-0 buffer of the format it returns is parsed. A missing encoder, a missing csd-0 or a parse
 * error all end in null.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.codec.avc.AvcConfigParser;
import com.valravan.videorecording.screen.recorder.media.codec.avc.SeqParamSet;
import com.valravan.videorecording.screen.recorder.media.report.ErrorReporter;

import java.nio.ByteBuffer;
import java.util.Map;

public class VideoFormatBuilder {
    public static SeqParamSet parseAvcConfig(MediaFormat format) {
        // A null format, as when no encoder was selected, and a format without csd-0 both yield
        // null.
        if (null != format && format.containsKey("csd-0")) {
            ByteBuffer buffer = format.getByteBuffer("csd-0");
            SeqParamSet sps = null;
            try {
                sps = AvcConfigParser.parse(buffer);
            } catch (Exception e) {
                // Parser failures are reported instead of thrown, so callers see only a null
                // result.
                ErrorReporter.report(e);
            }
            return sps;
        }
        return null;
    }

    public static SeqParamSet createAvcConfig(String mimeType, int profile, int level, int width, int height, int frameRate) {
        return parseAvcConfig(buildEncoderFormat(mimeType, profile, level, width, height, frameRate));
    }

    private static MediaFormat buildEncoderFormat(String mimeType, int profile, int level, int width, int height, int frameRate) {
        Map<String, Object> argumentMaps = CodecSelector.buildVideoConfig(
                mimeType,
                width,
                height,
                frameRate,
                1000000,
                5,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                profile,
                level
        );
        CodecInfo codecInfo = EncoderSelector.DEFAULT.selectEncoder(argumentMaps, true);
        if (codecInfo != null) {
            MediaFormat finalFormat = codecInfo.format;
            int f_width = finalFormat.getInteger(MediaFormat.KEY_WIDTH);
            int f_height = finalFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int f_frameRate = finalFormat.getInteger(MediaFormat.KEY_FRAME_RATE);

            // One YUV 4:2:0 frame takes 1.5 bytes per pixel, so 1280x720 gives 1382400 bytes. The
            // duration is one frame in microseconds, 33333 at 30 fps.
            final int tryLength = f_width * f_height * 3 / 2;
            final long tryDuration = 1000000L / f_frameRate;

            MediaFormat format = EncoderCapabilityUtil.tryEncode(codecInfo.codec, tryLength, tryDuration);
            // The selected codec is released after tryEncode returns, whatever it returned; only
            // the resulting format is kept.
            codecInfo.codec.release();
            return format;
        }

        return null;
    }
}
