/*
 * Probes the device's video and audio encoders to pick sizes, frame rates, bitrates and color
 * formats that configure and actually produce output, and reads format and metadata details from
 * media files. Most size decisions go through selectCodec for reported capabilities, then
 * clampToCapabilities or tryEncodeVideo, whose success is judged by tryEncode seeing an
 * output-format change. detectMaxResolution runs once on a background thread, stores
 * per-orientation maximum sizes in SizePreferences, and fitSizeToMaxResolution and
 * selectEncoderSize later read them back. The chosen color format is cached in a static field
 * shared by all callers.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Range;

import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.report.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

public class EncoderCapabilityUtil {

    /**
     * Multiplies rate by time and divides by 8 and by 1000, so 8,000,000 and 10 give 80,000,000 /
     * 8,000 = 10,000.
     */
    public static long estimateFileSize(long bitRate, int seconds) {
        return (bitRate * seconds) / (8 * 1000);
    }

    /**
     * Inverse of estimateFileSize: 1,000,000 and 10,000 give 8,000,000,000 / 10,000 = 800,000. A
     * zero or negative duration yields 0 instead of dividing by zero.
     */
    public static long calculateBitrate(long totalFileSize, int duration) {
        return duration > 0 ? totalFileSize * 8 * 1000 / duration : 0;
    }

    private static void logMessage(String msg) {
        MediaLog.logInfo("mut", msg);
    }

    static void logDebug(String msg) {
        logMessage(msg);
    }

    /**
     * Cached result of selectColorFormat; -1 means no format has passed yet, so the probe runs
     * again on the next call.
     */
    private static int selectedColorFormat = -1;
    /**
     * Candidates in priority order; the first one that both a decoder and an encoder accept is
     * kept.
     */
    private static int[] candidateColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
    };

    /**
     * The cache ignores mimeType, so whichever type the first successful call probed decides the
     * format returned for every later call, whatever its type.
     */
    public static int selectColorFormat(String mimeType) {
        if (selectedColorFormat >= 0) {
            return selectedColorFormat;
        }
        // Checked again under the class lock so that two threads racing past the first check do
        // not both run the slow codec probes.
        synchronized (EncoderCapabilityUtil.class) {
            if (selectedColorFormat >= 0) {
                return selectedColorFormat;
            }
            for (int i = 0; i < candidateColorFormats.length; i++) {
                logMessage("selectColorFormat " + candidateColorFormats[i]);
                // The decoder is checked first; the encoder probe only runs for a format the
                // decoder accepted.
                if (canDecodeWithColorFormat(mimeType, candidateColorFormats[i])
                        && canEncodeWithColorFormat(mimeType, candidateColorFormats[i])) {
                    selectedColorFormat = candidateColorFormats[i];
                    break;
                }
            }
        }
        return selectedColorFormat;
    }

    /**
     * Success means only that configure() did not throw for a 1280x720, 1 Mbit/s, 24 fps, 5-second
     * key-frame format; no frame is encoded.
     */
    protected static boolean canEncodeWithColorFormat(String mimeType, int colorFormat) {
        MediaCodecWrapper encoder = null;

        // buildVideoFormat may shrink these values to the codec's reported limits, and returns
        // null when no encoder exists, in which case setInteger below throws and the inner catch
        // returns false.
        MediaFormat encodeFormat = buildVideoFormat(mimeType, 1280, 720, 1000000, 24, 5);
        try {
            encoder = MediaCodecWrapper.createEncoder(mimeType);
            try {
                // A zero or negative color format is replaced by the flexible YUV 4:2:0 format
                // rather than being set as is.
                if (colorFormat > 0) {
                    encodeFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                } else {
                    encodeFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                }
                encoder.configure(encodeFormat, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                return true;
            } catch (Exception e1) {

            }
            return false;
        } catch (Exception bigException) {

            return false;
        } finally {
            // The encoder is released on every path, including the early returns inside the try
            // blocks.
            logMessage("release enc " + (encoder != null));
            if (encoder != null) {
                encoder.release();
            }
        }
    }

    /**
     * Like the encoder check, success means configure() accepted a 1280x720, 24 fps decoder format
     * with this color format; nothing is decoded.
     */
    private static boolean canDecodeWithColorFormat(String mimeType, int colorFormat) {
        MediaCodecWrapper decoder = null;
        MediaFormat decodeFormat = MediaFormat.createVideoFormat(mimeType, 1280, 720);
        decodeFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
        try {
            decoder = MediaCodecWrapper.createDecoder(mimeType);
            decodeFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            decoder.configure(decodeFormat, null, null, 0);
            return true;
        } catch (Exception bigException) {
        } finally {
            if (decoder != null) {
                decoder.release();
            }
        }
        return false;
    }

    /**
     * Returns the first codec in the system list whose direction matches and which lists mimeType,
     * compared ignoring case, or null when none does. Later codecs supporting the same type are
     * never considered.
     */
    public static MediaCodecInfo selectCodec(String mimeType, boolean encoder) {
        logMessage("selectCodec:");
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder() != encoder) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();

            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    logMessage("codec:" + codecInfo.getName() + ",MIME=" + type);
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Returns a size for the encoder, each side first rounded up to a multiple of 16, for example
     * 1080 becomes 1095 & ~15 = 1088.
     */
    public static Size selectEncoderSize(String mimeType, int videoWidth, int videoHeight) {
        videoWidth = (videoWidth + 15) & ~15; // align to 16
        videoHeight = (videoHeight + 15) & ~15;

        // A stored maximum resolution takes precedence and skips all encoder probing.
        final int[] fitSize = fitSizeToMaxResolution(videoWidth, videoHeight);
        if (fitSize != null) {
            videoWidth = fitSize[0];
            videoHeight = fitSize[1];
        } else if (tryEncodeVideo(mimeType, -1, -1, videoWidth, videoHeight, 24) == null) {
            // fall back to the size allowed by the encoder's reported capabilities
            MediaCodecInfo codec = selectCodec(mimeType, true);
            if (codec != null) {
                try {
                    MediaCodecInfo.VideoCapabilities cap = codec.getCapabilitiesForType(mimeType)
                            .getVideoCapabilities();
                    logMessage("before check:");
                    logMessage("isSizeSupported:"
                            + cap.isSizeSupported(videoWidth, videoHeight)
                            + " <" + videoWidth + "x" + videoHeight + ">");
                    final Size checkedSize = clampToCapabilities(cap, videoWidth, videoHeight);
                    videoWidth = checkedSize.getWidth();
                    videoHeight = checkedSize.getHeight();
                    logMessage("after check:");
                    logMessage("isSizeSupported:"
                            + cap.isSizeSupported(videoWidth, videoHeight)
                            + " <" + videoWidth + "x" + videoHeight + ">");
                } catch (Exception ignored) {
                }
            }
        }

        return new Size(videoWidth, videoHeight);
    }

    /**
     * Already supported aligned sizes are returned at once; otherwise two candidates keeping the
     * aspect ratio are built and the one with the larger area wins, with ties going to the first.
     */
    public static Size clampToCapabilities(MediaCodecInfo.VideoCapabilities cap, int width, int height) {
        width = (width + 15) & ~15; // align to 16
        height = (height + 15) & ~15;
        if (cap.isSizeSupported(width, height)) {
            return new Size(width, height);
        }

        // Ratio of the aligned size, used to derive the second side whenever one side is clamped.
        float whRatio = width * 1.0f / height;

        // first candidate: fit the width, then the height for that width
        int halfWidth1 = width;
        int halfHeight1 = height;
        // Sides clamped to a codec limit are rounded down to a multiple of 16 so they stay within
        // the limit, while sides derived from the ratio are rounded up.
        if (!cap.getSupportedWidths().contains(width)) {
            halfWidth1 = cap.getSupportedWidths().getUpper();
            halfWidth1 = halfWidth1 & ~15;
            halfHeight1 = (int) (halfWidth1 / whRatio);
            halfHeight1 = (halfHeight1 + 15) & ~15;
        }
        // Example: if widths stop at 1920 and request 2560x1440 gives 1920 and 1920/1.778 = 1080,
        // rounded to 1088, and heights for 1920 stop at 1080, the height becomes 1080 & ~15 = 1072
        // and the width 1072*1.778, rounded up to 1920, then capped by the widths allowed for
        // 1072.
        Range<Integer> supportedHeightsFor = cap.getSupportedHeightsFor(halfWidth1);
        if (!supportedHeightsFor.contains(halfHeight1)) {
            halfHeight1 = supportedHeightsFor.getUpper();
            halfHeight1 = halfHeight1 & ~15;
            halfWidth1 = (int) (halfHeight1 * whRatio);
            halfWidth1 = (halfWidth1 + 15) & ~15;

            Range<Integer> supportedWidthsFor = cap.getSupportedWidthsFor(halfHeight1);
            // The ratio-derived width is capped again because rounding up may push it past what
            // the codec allows at this height.
            halfWidth1 = Math.min(halfWidth1, supportedWidthsFor.getUpper());
            halfWidth1 = halfWidth1 & ~15;
        }
        Size size1 = new Size(halfWidth1, halfHeight1);

        long area1 = halfWidth1 * halfHeight1;

        int halfWidth2 = width;
        int halfHeight2 = height;
        // second candidate: fit the height, then the width for that height
        if (!cap.getSupportedHeights().contains(height)) {
            halfHeight2 = cap.getSupportedHeights().getUpper();
            halfHeight2 = halfHeight2 & ~15;
            halfWidth2 = (int) (halfHeight2 * whRatio);
            halfWidth2 = (halfWidth2 + 15) & ~15;
        }
        Range<Integer> supportedWidthsFor = cap.getSupportedWidthsFor(halfHeight2);
        if (!supportedWidthsFor.contains(halfWidth2)) {
            halfWidth2 = supportedWidthsFor.getUpper();
            halfWidth2 = halfWidth2 & ~15;
            halfHeight2 = (int) (halfWidth2 / whRatio);
            halfHeight2 = (halfHeight2 + 15) & ~15;

            Range<Integer> supportedHeightsFor2 = cap.getSupportedHeightsFor(halfWidth2);
            // The derived height is capped against the heights allowed for the chosen width, as in
            // the first candidate.
            halfHeight2 = Math.min(halfHeight2, supportedHeightsFor2.getUpper());
            halfHeight2 = halfHeight2 & ~15;
        }
        Size size2 = new Size(halfWidth2, halfHeight2);

        long area2 = halfWidth2 * halfHeight2;
        logMessage(width + "x" + height + " [1] " + size1.toString() + " " + area1 + " [2] " + size2.toString() + " " + area2);
        if (area1 >= area2) {
            return size1;
        } else {
            return size2;
        }
    }

    /**
     * Builds an encoder format with the requested values adjusted to the first matching encoder's
     * reported limits; returns null when no encoder supports mimeType.
     */
    private static MediaFormat buildVideoFormat(String mimeType,
                                                int videoWidth, int videoHeight, int videoBitrate,
                                                int videoFrameRate, int iframeInterval) {
        MediaCodecInfo codec = selectCodec(mimeType, true);
        if (codec != null) {
            try {
                MediaCodecInfo.VideoCapabilities cap = codec.getCapabilitiesForType(mimeType)
                        .getVideoCapabilities();

                // if report not supported, try adjust config based on codec capabilities
                logMessage("codec name:" + codec.getName());
                logMessage("bitrate range:" + cap.getBitrateRange().toString());
                logMessage("supported widths:" + cap.getSupportedWidths().toString());
                logMessage("supported heights:" + cap.getSupportedHeights().toString());
                logMessage("supported frs:" + cap.getSupportedFrameRates().toString());
                logMessage("supported width alignment:" + cap.getWidthAlignment());
                logMessage("supported height alignment:" + cap.getHeightAlignment());
                logMessage("before check:");
                logMessage("areSizeAndRateSupported:"
                        + cap.areSizeAndRateSupported(videoWidth, videoHeight, videoFrameRate)
                        + " <" + videoWidth + "x" + videoHeight + "," + videoFrameRate + ">");
                logMessage("isSizeSupported:"
                        + cap.isSizeSupported(videoWidth, videoHeight)
                        + " <" + videoWidth + "x" + videoHeight + ">");
                // The frame rate is capped twice: first by the codec's overall range, then below
                // by the range for the clamped size.
                videoFrameRate = Math.min(videoFrameRate, cap.getSupportedFrameRates().getUpper());
                // A bitrate at or above the codec maximum drops to two thirds of it, so a
                // 20,000,000 maximum gives 13,333,333.
                if (videoBitrate >= cap.getBitrateRange().getUpper()) {
                    videoBitrate = cap.getBitrateRange().getUpper() * 2 / 3;
                }

                final Size checkedSize = clampToCapabilities(cap, videoWidth, videoHeight);
                videoWidth = checkedSize.getWidth();
                videoHeight = checkedSize.getHeight();

                videoFrameRate = Math.min(videoFrameRate,
                        cap.getSupportedFrameRatesFor(videoWidth, videoHeight).getUpper().intValue());
                logMessage("after check:");
                logMessage("areSizeAndRateSupported:"
                        + cap.areSizeAndRateSupported(videoWidth, videoHeight, videoFrameRate)
                        + " <" + videoWidth + "x" + videoHeight + "," + videoFrameRate + ">");
                logMessage("isSizeSupported:"
                        + cap.isSizeSupported(videoWidth, videoHeight)
                        + " <" + videoWidth + "x" + videoHeight + ">");
            } catch (Exception ignored) {
            }

            final MediaFormat result = MediaFormat.createVideoFormat(mimeType, videoWidth, videoHeight);
            result.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
            result.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
            result.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);

            return result;
        } else {
            return null;
        }
    }

    // formats of the first audio track and the first video track
    public static MediaFormat[] getAudioVideoFormats(String path) {
        MediaFormat[] formats = new MediaFormat[2];
        MediaExtractor extractor = new MediaExtractor();
        boolean audioFound = false;
        boolean videoFound = false;
        try {
            extractor.setDataSource(path);

            // Scanning stops as soon as both kinds are found; later tracks of the same kind never
            // replace the first.
            for (int i = 0, N = extractor.getTrackCount(); i < N; i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (!audioFound && mime.startsWith("audio/")) {
                    formats[0] = format;
                    audioFound = true;
                } else if (!videoFound && mime.startsWith("video/")) {
                    formats[1] = format;
                    videoFound = true;
                }
                if (audioFound && videoFound) {
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            // The extractor is released whether or not the scan threw.
            extractor.release();
        }
        return formats;
    }

    public static Map<String, String> getVideoMetadata(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // setDataSource is called outside any catch, so an unreadable path throws to the caller. The
        // retriever is released in either case.
        final String type;
        // Bitrate and fps come from MediaAnalyzer, not the retriever, and stay empty when analysis
        // finds no usable video track.
        String bitrate = "";
        final String date;
        final String duration;
        final String width;
        final String height;
        try {
            retriever.setDataSource(path);
            type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        // Only MediaAnalyzerException is caught here; any other exception from the analyzer
        // reaches the caller.
        String fps = "";
        MediaAnalyzer parser = new MediaAnalyzer();
        try {
            final AnalysisResult result;
            parser.start(path);
            result = parser.getVideoTrack();
            if (result != null && result.sampleTable.sizes != null) {
                bitrate = "" + result.format.bitrate;
                // Frames per second is sample count times one million over the duration in
                // microseconds, so 900 samples over 30,000,000 us give 30; a zero duration leaves
                // fps empty.
                if (result.durationUs != 0L) {// unit is micro second
                    fps = "" + result.sampleTable.sampleCount * 1000000L / result.durationUs;
                }
            } else {
                bitrate = "";
            }
        } catch (MediaAnalyzer.MediaAnalyzerException e) {
            e.printStackTrace();
        }

        Map<String, String> meta = new HashMap<>();
        // Keeps only the part after the slash, so a type of video/mp4 is stored as mp4; duration,
        // width, height and date may be null when the retriever has no value.
        meta.put("type", TextUtils.isEmpty(type) ? "" : type.split("/")[1]);
        meta.put("bitrate", bitrate);
        meta.put("duration", duration);
        meta.put("width", width);
        meta.put("height", height);
        meta.put("date", date);
        meta.put("fps", fps);
        return meta;
    }

    /**
     * Creates an encoder for the format's MIME type, configures it and runs one trial encode;
     * returns the encoder's output format, or null if creation, configuration or encoding fails.
     * The encoder is always released afterwards.
     */
    private static MediaFormat tryEncodeWithFormat(MediaFormat format,
                                                   int maxInputSize, long frameDurationUs) {
        MediaCodecWrapper encoder = null;
        try {
            encoder = MediaCodecWrapper.createEncoder(format.getString(MediaFormat.KEY_MIME));
            encoder.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            return tryEncode(encoder, maxInputSize, frameDurationUs);
        } catch (Exception e) {
            return null;
        } finally {
            logMessage("release enc " + (encoder != null));
            if (encoder != null) {
                encoder.release();
            }
        }
    }

    /**
     * The caller must pass a configured encoder; this method starts it but never stops or releases
     * it. Up to 10 rounds each queue one input buffer and wait for the output format to change;
     * worst case is about 10 rounds of 20 polls at 10 ms.
     */
    public static MediaFormat tryEncode(MediaCodecWrapper encoder,
                                        int maxInputSize, long frameDurationUs) {
        try {
            encoder.start();
            long pts = 0;
            int tries = 0;
            // try encode any frame successfully
            do {
                int t = 0;
                int inputBufIndex;
                // try to get an input buffer for a frame.
                do {
                    // Waits up to 10 ms per poll and gives up on this round after 10 polls without
                    // a free input buffer.
                    inputBufIndex = encoder.dequeueInputBuffer(1000 * 10);
                } while (inputBufIndex < 0 && ++t != 10);
                if (inputBufIndex >= 0) {
                    // if enc is wrong, this will be throw.
                    // so initial size will be largest.
                    maxInputSize = Math.min(maxInputSize, encoder.getInputBuffer(inputBufIndex).capacity());

                    // just make fake input
                    encoder.queueInputBuffer(inputBufIndex, 0,
                            maxInputSize, pts, 0);
                    // Timestamps advance by one frame duration per queued buffer so the encoder
                    // sees increasing presentation times.
                    pts += frameDurationUs;

                    MediaCodec.BufferInfo m = new MediaCodec.BufferInfo();
                    int status;
                    t = 0;
                    do {
                        status = encoder.dequeueOutputBuffer(m, 10 * 1000);
                    } while (status != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && ++t != 10);
                    if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        logMessage("tryEncode success!");
                        // The format reported after the first change is the result, which carries
                        // the size and settings the encoder really chose.
                        return encoder.getOutputFormat();
                    }
                }
            } while (++tries != 10);
        } catch (Exception e) {
        }
        logMessage("tryEncode failed!");
        return null;
    }


    /**
     * Returns null without touching any codec when the type is empty or any numeric argument is
     * zero or negative.
     */
    public static MediaFormat tryEncodeAudio(String type, int sampleRate, int channelCount, int bitRate) {
        logMessage("tryEncode " + sampleRate + " " + channelCount);
        if (TextUtils.isEmpty(type) || sampleRate <= 0 || channelCount <= 0 || bitRate <= 0) {
            return null;
        }

        final MediaFormat format = MediaFormat.createAudioFormat(type, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // A channel count of 1 maps to mono; every other count gets the stereo mask.
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelCount == 1 ?
                AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        final int bufferSize = 1024 * 2;
        // Integer division of the 2048-byte buffer by bytes per second of 16-bit samples: 44100 Hz
        // stereo gives 2048 / 176400 = 0, so each trial buffer keeps timestamp 0.
        final long frameDurationUs = bufferSize / (sampleRate * channelCount * 2);
        return tryEncodeWithFormat(format, bufferSize, frameDurationUs);
    }

    /**
     * Trial-encodes one frame at the 16-aligned size with a 1 Mbit/s bitrate and the flexible YUV
     * 4:2:0 color format, returning the encoder's output format or null.
     */
    public static MediaFormat tryEncodeVideo(String videoType, int profile, int level,
                                             int videoWidth, int videoHeight, int videoFrameRate) {
        if (TextUtils.isEmpty(videoType) || videoWidth <= 0 || videoHeight <= 0 || videoFrameRate <= 0) {
            return null;
        }

        logMessage("tryEncode " + videoWidth + " " + videoHeight);

        videoHeight = (videoHeight + 15) & ~15; // align to 16
        videoWidth = (videoWidth + 15) & ~15;
        final MediaFormat videoFormat;
        // The frame rate is first lowered to what the encoder reports for this size so an
        // unsupported rate does not fail the probe.
        videoFrameRate = getMaxFrameRate(videoType, videoWidth, videoHeight, videoFrameRate);
        videoFormat = MediaFormat.createVideoFormat(videoType, videoWidth, videoHeight);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        final int sampleCount = videoWidth * videoHeight;
        // One YUV 4:2:0 frame: 1280x720 gives 921,600 samples and 1,382,400 bytes.
        final int bufferSize = sampleCount * 3 / 2;
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5); // 5 seconds
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // The level is set only when a profile is given.
        if (profile > 0) {
            videoFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
            if (level > 0) {
                videoFormat.setInteger(MediaFormat.KEY_LEVEL, level);
            }
        }
        // One frame in microseconds, so 24 fps gives 41,666.
        final long frameDurationUs = 1000000L / videoFrameRate;
        return tryEncodeWithFormat(videoFormat, bufferSize, frameDurationUs);
    }

    /**
     * Looks the rate up as landscape, long side as width and short side as height, each clamped to
     * the codec maximum; 720x1280 is queried as 1280x720. Any failure returns the requested rate
     * unchanged.
     */
    private static int getMaxFrameRate(String mimeType, int videoWidth, int videoHeight, int videoFrameRate) {
        MediaCodecInfo codec = selectCodec(mimeType, true);
        if (codec != null) {
            try {
                MediaCodecInfo.VideoCapabilities cap = codec.getCapabilitiesForType(mimeType)
                        .getVideoCapabilities();
                int maxWidth = cap.getSupportedWidths().getUpper();
                int maxHeight = cap.getSupportedHeights().getUpper();
                videoFrameRate = Math.min(videoFrameRate,
                        cap.getSupportedFrameRatesFor(Math.min(maxWidth, Math.max(videoWidth, videoHeight)),
                                Math.min(maxHeight, Math.min(videoWidth, videoHeight))).getUpper().intValue());
            } catch (Exception ignored) {
            }
        }
        return videoFrameRate;
    }

    /**
     * Returns the aligned size scaled down to fit the stored maximum for its orientation, or null
     * when that maximum is missing or not positive. Example: 2560x1440 with a stored 1920x1080
     * gives factor 0.75, 1920x1080, aligned 1920x1088, then capped to 1920x1080.
     */
    public static int[] fitSizeToMaxResolution(int videoWidth, int videoHeight) {
        int fitWidth = (videoWidth + 15) & ~15;
        int fitHeight = (videoHeight + 15) & ~15;
        // A square size counts as landscape.
        final boolean conditionWidthBigger = fitWidth >= fitHeight;
        final int[] maxSize = conditionWidthBigger ?
                SizePreferences.getLandscapeSize() : SizePreferences.getPortraitSize();

        if (maxSize != null && maxSize[0] > 0 && maxSize[1] > 0) {
            logMessage("before check:");
            logMessage("max:"+ maxSize[0] + "x" + maxSize[1]
                    + " <" + fitWidth + "x" + fitHeight + ">");
            float widthFactor = maxSize[0] * 1.0f / fitWidth;
            float heightFactor = maxSize[1] * 1.0f / fitHeight;
            // The ratio is capped at 1, so sizes already within the maximum are only aligned,
            // never enlarged.
            float ratio = Math.min(Math.min(widthFactor, heightFactor), 1.0f);
            fitWidth = (int) (fitWidth * ratio);
            fitHeight = (int) (fitHeight * ratio);
            fitWidth = (fitWidth + 15) & ~15;
            fitHeight = (fitHeight + 15) & ~15;
            logMessage("after check:");
            logMessage(fitWidth + "x" + fitHeight);

            // Rounding up to 16 can exceed the maximum, so each side is capped once more.
            return new int[]{Math.min(fitWidth, maxSize[0]), Math.min(fitHeight, maxSize[1])};
        }
        return null;
    }

    /**
     * When one valid size is at least as large as the other in both dimensions, the larger is
     * copied into the smaller array in place; when neither dominates, or either is missing or not
     * positive, both stay as they are.
     */
    private static void unifyMaxResolution(int[] maxSizeLand, int[] maxSizePort) {
        if (maxSizeLand != null && maxSizeLand[0] > 0 && maxSizeLand[1] > 0
                && maxSizePort != null && maxSizePort[0] > 0 && maxSizePort[1] > 0) {
            if (maxSizePort[0] >= maxSizeLand[0] && maxSizePort[1] >= maxSizeLand[1]) {
                maxSizeLand[0] = maxSizePort[0];
                maxSizeLand[1] = maxSizePort[1];
            } else if (maxSizeLand[0] >= maxSizePort[0] && maxSizeLand[1] >= maxSizePort[1]) {
                maxSizePort[0] = maxSizeLand[0];
                maxSizePort[1] = maxSizeLand[1];
            }
        }
    }

    /**
     * Runs the search on a new thread and returns at once; results reach callers only through
     * SizePreferences.
     */
    public static void detectMaxResolution() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                int[] maxSizeLandInitial = SizePreferences.getLandscapeSize();
                int[] maxSizePortInitial = SizePreferences.getPortraitSize();
                // Probing is skipped when both orientations already have a stored value.
                if (maxSizeLandInitial != null && maxSizePortInitial != null) {
                    logDebug("Has got max resolution land:"
                            + maxSizeLandInitial[0] + "x" + maxSizeLandInitial[1]
                            + " port:"
                            + maxSizePortInitial[0] + "x" + maxSizePortInitial[1]);
                    // has got max resolution before
                    return;
                }

                // Standard 16:9 sizes from largest to smallest; the loop stops once both
                // orientations have a result, so smaller sizes are tried only when larger ones
                // fail.
                int[][] testSizes = new int[][]{
                        {2560, 1440},
                        {1920, 1080},
                        {1280, 720},
                        {960, 540}, {854, 480}, {640, 360}, {426, 240}};

                String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
                MediaCodecInfo sysCodec = selectCodec(mimeType, true);
                // Without an AVC encoder both reported maxima are 0, so every test size falls
                // through to probing.
                MediaCodecInfo.VideoCapabilities sysCaps = sysCodec != null ?
                        sysCodec.getCapabilitiesForType(mimeType).getVideoCapabilities() : null;
                int sysMaxWidth = sysCaps != null ? sysCaps.getSupportedWidths().getUpper() : 0;
                int sysMaxHeight = sysCaps != null ? sysCaps.getSupportedHeights().getUpper() : 0;

                logDebug("max xml: " + sysMaxWidth + "x" + sysMaxHeight);
                StringBuilder targetContent = new StringBuilder();
                targetContent
                        .append("xml_" + sysMaxWidth + "x" + sysMaxHeight + "_")
                        .append(sysCodec != null ? sysCodec.getName() : null);

                // an already stored orientation is not tested again
                int[] maxSizeLand = maxSizeLandInitial;
                int[] maxSizePort = maxSizePortInitial;
                long testStartMillis = System.currentTimeMillis();
                for (int i = 0; i < testSizes.length; i++) {
                    int[] testSize = testSizes[i];
                    int testWidth = Math.max(testSize[0], testSize[1]);
                    int testHeight = Math.min(testSize[0], testSize[1]);

                    if (maxSizeLand == null) {
                        // When the codec's reported maximum already covers the test size, no probe
                        // runs and the orientation is marked {-1,-1}, which later fails the
                        // storage check and is stored as -1.
                        if (sysMaxWidth >= testWidth && sysMaxHeight >= testHeight) {
                            logDebug("xml size is bigger than land " + testWidth + "x" + testHeight + ".");
                            targetContent.append("_l_[").append(testWidth).append("x").append(testHeight).append("]");
                            maxSizeLand = new int[]{-1, -1};
                        } else {
                            int quickWidth = sysMaxWidth;
                            int quickHeight = sysMaxHeight;
                            // The reported maximum is passed as a target so findSupportedSize can
                            // try to grow the probed size towards it.
                            maxSizeLand = findSupportedSize(mimeType, testWidth, testHeight, quickWidth, quickHeight);
                            if (maxSizeLand != null) {
                                logDebug("max land: " + maxSizeLand[0] + "x" + maxSizeLand[1]);
                                targetContent.append("_l_").append(maxSizeLand[0]).append("x").append(maxSizeLand[1]);
                                // Copies a dominating size into the other orientation's array; a
                                // {-1,-1} or null partner leaves both unchanged.
                                unifyMaxResolution(maxSizeLand, maxSizePort);
                            }
                        }
                    }

                    if (maxSizePort == null) {
                        if (sysMaxWidth >= testHeight && sysMaxHeight >= testWidth) {
                            logDebug("xml size is bigger than port " + testHeight + "x" + testWidth + ".");
                            targetContent.append("_p_[").append(testHeight).append("x").append(testWidth).append("]");
                            maxSizePort = new int[]{-1, -1};
                        } else {
                            // Portrait swaps the reported maximum so the probe target is tall
                            // rather than wide.
                            int quickWidth = sysMaxHeight;
                            int quickHeight = sysMaxWidth;
                            maxSizePort = findSupportedSize(mimeType, testHeight, testWidth, quickWidth, quickHeight);
                            if (maxSizePort != null) {
                                logDebug("max port: " + maxSizePort[0] + "x" + maxSizePort[1]);
                                targetContent.append("_p_").append(maxSizePort[0]).append("x").append(maxSizePort[1]);
                                unifyMaxResolution(maxSizeLand, maxSizePort);
                            }
                        }
                    }

                    if (maxSizeLand != null && maxSizePort != null) {
                        break;
                    }
                }

                targetContent.append("_final");

                // A landscape result is stored only when its short side is at least 720 and it
                // either exceeds the reported maximum in some dimension or equals it exactly;
                // otherwise -1,-1 is stored.
                if (maxSizeLand != null && Math.min(maxSizeLand[0], maxSizeLand[1]) >= 720
                        && (maxSizeLand[0] > sysMaxWidth || maxSizeLand[1] > sysMaxHeight
                        || maxSizeLand[0] == sysMaxWidth && maxSizeLand[1] == sysMaxHeight)) {
                    SizePreferences.setLandscapeSize(maxSizeLand[0], maxSizeLand[1]);
                    targetContent.append("_l_").append(maxSizeLand[0]).append("x").append(maxSizeLand[1]);
                } else {
                    SizePreferences.setLandscapeSize(-1, -1);
                    targetContent.append("_l_").append("null");
                    if (maxSizeLand != null) {
                        targetContent.append("<").append(maxSizeLand[0]).append("x").append(maxSizeLand[1]).append(">");
                    }
                }

                // Same storage rule as landscape, applied to the portrait result.
                if (maxSizePort != null && Math.min(maxSizePort[0], maxSizePort[1]) >= 720
                        && (maxSizePort[0] > sysMaxWidth || maxSizePort[1] > sysMaxHeight
                        || maxSizePort[0] == sysMaxWidth && maxSizePort[1] == sysMaxHeight)) {
                    SizePreferences.setPortraitSize(maxSizePort[0], maxSizePort[1]);
                    targetContent.append("_p_").append(maxSizePort[0]).append("x").append(maxSizePort[1]);
                } else {
                    SizePreferences.setPortraitSize(-1, -1);
                    targetContent.append("_p_").append("null");
                    if (maxSizePort != null) {
                        targetContent.append("<").append(maxSizePort[0]).append("x").append(maxSizePort[1]).append(">");
                    }
                }

                targetContent.append("_");
                targetContent.append(DeviceUtil.getManufacturer()).append("_")
                        .append(DeviceUtil.getModel()).append("_")
                        .append(Build.VERSION.SDK_INT).append("_")
                        .append(Build.VERSION.RELEASE);

                // The full trace of reported limits, probe results, stored values and device
                // details is sent to ErrorReporter.
                ErrorReporter.report("media_sdk", "encode_v_max_resolution_test_821", targetContent.toString());
                logDebug("report " + targetContent.toString());
                logDebug("cost " + (System.currentTimeMillis() - testStartMillis) + "ms");
            }
        }, "tryToGetMaxResolution").start();
    }

    /**
     * Returns the output size of a 25 fps trial encode at width x height, grown towards maxWidth x
     * maxHeight when the first result falls short in either dimension, or null when the first
     * trial fails.
     */
    private static int[] findSupportedSize(String mimeType, int width, int height, int maxWidth, int maxHeight) {
        int[] result = null;
        int videoFrameRate = 25;
        MediaFormat testFormat = tryEncodeVideo(mimeType, -1, -1, width, height, videoFrameRate);
        if (testFormat != null) {
            result = getSize(testFormat);
            if (result[0] < maxWidth || result[1] < maxHeight) {
                // Takes the larger value in each dimension so the second trial never asks for less
                // than the first result.
                int tunedW = Math.max(maxWidth, result[0]);
                int tunedH = Math.max(maxHeight, result[1]);
                testFormat = tryEncodeVideo(mimeType, -1, -1, tunedW, tunedH, videoFrameRate);
                if (testFormat != null) {
                    result = getSize(testFormat);
                } else {
                    if (result[0] < maxWidth) {
                        // When growing both sides fails, the width is widened alone first, and its
                        // success is returned at once without trying the height.
                        testFormat = tryEncodeVideo(mimeType, -1, -1, maxWidth, result[1], videoFrameRate);
                        if (testFormat != null) {
                            return getSize(testFormat);
                        }
                    }
                    // Widening the height alone is tried only after the width-only trial failed or
                    // was not needed; on failure the first result is kept.
                    if (result[1] < maxHeight) {
                        testFormat = tryEncodeVideo(mimeType, -1, -1, result[0], maxHeight, videoFrameRate);
                        if (testFormat != null) {
                            result = getSize(testFormat);
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Reads the width and height the encoder reported in its output format as a two-element array.
     */
    private static int[] getSize(MediaFormat testFormat) {
        return new int[]{testFormat.getInteger(MediaFormat.KEY_WIDTH),
                testFormat.getInteger(MediaFormat.KEY_HEIGHT)};
    }
}
