/*
 * Picks and configures an encoder for a config map keyed by MediaFormat keys. chooseEncoder routes
 * by mime prefix; both paths list every encoder that claims the mime and try them in list order,
 * returning the first whose configure call succeeds, paired with the format it accepted. For
 * video, the map is normalized in place before each attempt. A failed attempt then falls back in
 * turn: it drops profile/level, lowers the frame rate, then clamps size, bitrate and frame rate to
 * the codec's capabilities. The returned codec is configured but not started, and the caller must
 * release it.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Range;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodecSelector {
    /**
     * Select a suitable encoder for specified mime type and encoding params.
     * </br>Contract:</br>
     * - config must be not null</br>
     * - mime must be set and start with "video/" or "audio/"</br>
     * @param config encoding params keyed by MediaFormat keys
     * @return the configured encoder with its format, or null if none fits
     */
    public static CodecInfo chooseEncoder(Map<String, Object> config) {
        String mime = (String) config.get("mime");
        // A null or empty mime throws here. Any prefix other than "video/" or "audio/" (e.g.
        // "image/") is rejected by the final branch.
        if (TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("mime is null");
        } else if (mime.startsWith("video/")) {
            return chooseVideoEncoder(config);
        } else if (mime.startsWith("audio/")) {
            return chooseAudioEncoder(config);
        } else {
            throw new IllegalArgumentException("Unsupported mime " + mime);
        }
    }

    private static CodecInfo chooseVideoEncoder(Map<String, Object> config) {
        String mime = (String) config.get("mime");
        // Candidates come in MediaCodecList order. When none is found, that is logged and null is
        // returned rather than throwing.
        List<MediaCodecInfo> infos = findCodecs(mime, true);
        if (infos.isEmpty()) {
            MediaLog.logError(TAG, "Unable to find an appropriate codec for " + mime);
            return null;
        }
        CodecInfo codecInfo;
        // Every candidate gets the same config map, and tryVideoEncoder mutates it, so aligned
        // sizes and a removed profile/level carry over to later candidates.
        for (MediaCodecInfo info : infos) {
            codecInfo = tryVideoEncoder(info, config);
            if (codecInfo != null) {
                log("got available video encoder");
                logCodecCapabilities(info, codecInfo.format);
                return codecInfo;
            }
        }
        return null;
    }

    private static CodecInfo tryVideoEncoder(MediaCodecInfo info, Map<String, Object> config) {
        // This runs on every attempt and writes the aligned size and defaults back into the shared
        // map.
        normalizeVideoConfig(config);
        MediaFormat format = toMediaFormat(config);
        MediaCodecWrapper codec = tryCreateCodec(info.getName(), format);
        if (codec == null) {
            if (config.containsKey("profile") || config.containsKey("level")) {
                //1:如果设置了编码的profile或者level，移除这部分信息，再编码一次试试
                config.remove("profile");
                config.remove("level");
                // The format is rebuilt from the map, so it no longer carries profile or level.
                format = toMediaFormat(config);
                codec = tryCreateCodec(info.getName(), format);
            }
            if (codec == null) {
                //2:按编码器在该尺寸下支持的最大帧率再试一次
                int expectedFrameRate = format.getInteger("frame-rate");
                int maxFrameRate = computeFrameRate(info, format);
                // This retries only when the codec reports a lower rate; e.g. 60 requested at
                // 1920x1080 with a per-size upper bound of 30 retries at 30.
                if (maxFrameRate != expectedFrameRate) {
                    format.setInteger("frame-rate", maxFrameRate);
                    codec = tryCreateCodec(info.getName(), format);
                }
                if (codec == null) {
                    //3:将宽高、码率和帧率都调整到编码器支持的范围
                    format.setInteger("frame-rate", expectedFrameRate);//revert回期望的帧率
                    // adjustVideoFormat edits the format in place, but leaves it untouched if any
                    // capability query throws, so the last try may repeat an unchanged format.
                    adjustVideoFormat(info, format);
                    codec = tryCreateCodec(info.getName(), format);
                }
            }
        }
        // format is whatever the successful attempt used, so its size, bitrate and frame rate can
        // differ from what the caller asked for.
        return codec != null ? new CodecInfo(codec, format) : null;
    }

    /**
     * 按帧率和分辨率估算码率
     */
    private static int estimateBitrate(int frameRate, int width, int height) {
        // This is computed in float and then cast, so a product beyond int range clamps to
        // Integer.MAX_VALUE. E.g. 24 fps at 1280x720 gives 0.25*24*921600 = 5,529,600 bps, logged
        // as 5.27 Mbps.
        int bitrate = (int) (0.25f * frameRate * width * height);
        log(String.format("bitrate=%5.2f[Mbps]", bitrate / 1024f / 1024f));
        return bitrate;
    }

    private static final int DEFAULT_FRAME_RATE = 24;

    /**
     * 对齐宽高并补全缺省的编码参数
     * @param config
     */
    private static void normalizeVideoConfig(Map<String, Object> config) {
        // width and height must be present as Integers; a missing key throws NullPointerException
        // on unboxing.
        int width = (Integer) config.get("width");
        int height = (Integer) config.get("height");
        // Missing optional keys become -1, so the checks below treat them like nonpositive values.
        int bitrate = config.containsKey("bitrate") ? (int) config.get("bitrate") : -1;
        int frameRate = config.containsKey("frame-rate") ? (int) config.get("frame-rate") : -1;
        int iFrameInterval = config.containsKey("i-frame-interval") ? (int) config.get("i-frame-interval") : -1;
        int colorFormat = config.containsKey("color-format") ? (int) config.get("color-format") : -1;
        int profile = config.containsKey("profile") ? (int) config.get("profile") : -1;
        int level = config.containsKey("level") ? (int) config.get("level") : -1;

        //make simple align of width and height
        width += 15;
        // This rounds up to a multiple of 16: 1080 + 15 = 1095, masked to 1088; already aligned
        // values stay the same.
        width &= ~15;
        height += 15;
        height &= ~15;

        // A non-null pair replaces the aligned size; null keeps it.
        int[] maxValues = EncoderCapabilityUtil.fitSizeToMaxResolution(width, height);
        if (maxValues != null) {
            width = maxValues[0];
            height = maxValues[1];
        }
        if (frameRate <= 0) {
            frameRate = DEFAULT_FRAME_RATE;
        }
        if (bitrate <= 0) {
            // The estimate uses the aligned size, not the requested one.
            bitrate = estimateBitrate(frameRate, width, height);
        }
        // Only negative values get the default of 5; an explicit 0 is kept.
        if (iFrameInterval < 0) {
            // 0 means each frame is key frame in fact
            iFrameInterval = 5;
        }
        // profile <= 0 drops both keys. A set profile with level <= 0 drops only the level.
        if (profile <= 0) {
            // level and profile are configured at once
            config.remove("profile");
            config.remove("level");
        } else if (level <= 0) {
            config.remove("level");
        }
        if (colorFormat <= 0) {
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        }

        // Everything is written back into the caller's map, so the caller sees the normalized
        // config.
        config.put("width", width);
        config.put("height", height);
        config.put("bitrate", bitrate);
        config.put("frame-rate", frameRate);
        config.put("i-frame-interval", iFrameInterval);
        config.put("color-format", colorFormat);
    }

    /**
     * 1. clamp the size to the maximum supported width and height,
     * 2. look up the frame rate supported for that size
     * @return maximum frame rate supported
     */
    private static int computeFrameRate(MediaCodecInfo info,  MediaFormat format) {
        // The value starts at the requested rate, so any failure below returns it unchanged.
        int maxFrameRate = format.getInteger("frame-rate");
        int w = format.getInteger("width");
        int h = format.getInteger("height");
        String mime = format.getString("mime");
        try {
            MediaCodecInfo.VideoCapabilities vCaps =
                    (info.getCapabilitiesForType(mime)).getVideoCapabilities();
            int maxW = vCaps.getSupportedWidths().getUpper();
            int maxH = vCaps.getSupportedHeights().getUpper();
            // The long side is bounded by the max width and the short side by the max height. E.g.
            // a 1088x1920 portrait request against caps of 1920 by 1088 is looked up as 1920x1088.
            maxW = Math.min(maxW, Math.max(w, h));
            maxH = Math.min(maxH, Math.min(w, h));
            Range<Double> supportedFrameRateForSize =
                    vCaps.getSupportedFrameRatesFor(maxW, maxH);
            // The result never exceeds the requested rate.
            maxFrameRate = Math.min(maxFrameRate, supportedFrameRateForSize.getUpper().intValue());
        } catch (Exception e) {
        }
        return maxFrameRate;
    }

    /**
     * clamp size, bitrate and frame rate of the video configuration to the codec's capabilities
     */
    private static void adjustVideoFormat(MediaCodecInfo info,  MediaFormat format) {
        try {
            String mime = format.getString("mime");
            int frameRate = format.getInteger("frame-rate");
            int bitrate = format.getInteger("bitrate");
            int width = format.getInteger("width");
            int height = format.getInteger("height");
            MediaCodecInfo.VideoCapabilities vCaps =
                    (info.getCapabilitiesForType(mime)).getVideoCapabilities();

            // The frame rate is clamped first to the codec's overall upper bound, then again below
            // for the final size.
            int fpsUpper = vCaps.getSupportedFrameRates().getUpper();
            frameRate = Math.min(frameRate, fpsUpper);

            int bitrateUpper = vCaps.getBitrateRange().getUpper();
            // A bitrate at or above the upper bound drops to two thirds of it, e.g. an upper bound
            // of 20,000,000 gives 13,333,333; lower values are kept.
            if (bitrate >= bitrateUpper) {
                bitrate = bitrateUpper * 2 /3;
            }
            Size size = EncoderCapabilityUtil.clampToCapabilities(vCaps, width, height);
            width = size.getWidth();
            height = size.getHeight();

            // getSupportedFrameRatesFor throws for a size the codec rejects. That lands in the
            // catch before any setInteger call, so the format is updated all at once or not at
            // all.
            Range<Double> supportedFrameRateForSize = vCaps.getSupportedFrameRatesFor(width, height);
            frameRate = Math.min(frameRate, supportedFrameRateForSize.getUpper().intValue());

            format.setInteger("width", width);
            format.setInteger("height", height);
            format.setInteger("bitrate", bitrate);
            format.setInteger("frame-rate", frameRate);
        } catch (Exception e) {
        }
    }

    private static MediaCodecWrapper tryCreateCodec(String name, MediaFormat format) {
        MediaCodecWrapper codec = null;
        try {
            // A failed configure releases the wrapper, which also decrements its instance count,
            // and null tells the caller to fall back.
            codec = MediaCodecWrapper.createByCodecName(name);
            // No surface or crypto is passed; the codec ends up configured as an encoder but not
            // started.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            MediaLog.logInfo(TAG, "selected codec: " + name);
            return codec;
        } catch (Exception e) {
            if (codec != null) codec.release();
            return null;
        }
    }

    private static CodecInfo chooseAudioEncoder(Map<String, Object> config) {
        String mime = (String) config.get("mime");
        List<MediaCodecInfo> infos = findCodecs(mime, true);
        if (infos.isEmpty()) {
            MediaLog.logError(TAG, "Unable to find an appropriate codec for " + mime);
            return null;
        }
        MediaCodecWrapper codec;
        // Audio config is used as given, without normalization, and one format is shared by all
        // candidates.
        MediaFormat format = toMediaFormat(config);
        for (MediaCodecInfo info : infos) {
            codec = tryCreateCodec(info.getName(), format);
            if (codec != null) {
                return new CodecInfo(codec, format);
            }
        }
        return null;
    }

    private static final String TAG = "mcut";

    /**
     * Only codecs whose encoder flag equals the argument are kept, and the mime compare ignores
     * case.
     */
    private static List<MediaCodecInfo> findCodecs(String mime, boolean encoder) {
        log("selectCodecs:");
        int numCodecs = MediaCodecList.getCodecCount();
        List<MediaCodecInfo> matchingCodecInfos = new ArrayList<MediaCodecInfo>();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder() == encoder) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(mime)) {
                        log("codec:" + codecInfo.getName() + ",MIME=" + type);
                        matchingCodecInfos.add(codecInfo);
                    }
                }
            }
        }
        return matchingCodecInfos;
    }

    /**
     * Only video capabilities are read; any failure, such as a missing key, just skips the log.
     */
    private static void logCodecCapabilities(MediaCodecInfo info, MediaFormat format) {
        try {
            String mime = format.getString("mime");
            int width = format.getInteger("width");
            int height = format.getInteger("height");
            int frameRate = format.getInteger("frame-rate");
            int bitrate = format.getInteger("bitrate");

            MediaCodecInfo.VideoCapabilities vCaps =
                    (info.getCapabilitiesForType(mime)).getVideoCapabilities();

            log("codec name:" + info.getName()
                    + "\nbitrate range:" + vCaps.getBitrateRange().toString()
                    + " <" + bitrate + ">"
                    + "\nsupported widths:" + vCaps.getSupportedWidths().toString()
                    + "\nsupported heights:" + vCaps.getSupportedHeights().toString()
                    + "\nsupported frs:" + vCaps.getSupportedFrameRates().toString()
                    + "\nsupported width alignment:" + vCaps.getWidthAlignment()
                    + "\nsupported height alignment:" + vCaps.getHeightAlignment()
                    + "\nareSizeAndRateSupported:" + vCaps.areSizeAndRateSupported(width, height, frameRate)
                    + " <" + width + "x" + height + ", " + frameRate + ">"
                    + "\nisSizeSupported:" + vCaps.isSizeSupported(width, height)
                    + " <" + width + "x" + height + ">");
        } catch (Exception ignore) {
        }
    }

    /**
     * Integer, String, Long, Float and ByteBuffer values are copied. Null keys or values and other
     * types such as Double are skipped, so a value of the wrong type silently drops that setting.
     */
    private static MediaFormat toMediaFormat(Map<String, Object> config) {
        MediaFormat format = new MediaFormat();
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null || value == null) continue;

            if (value instanceof Integer) {
                format.setInteger(key, (Integer) value);
            } else if (value instanceof String) {
                format.setString(key, (String) value);
            } else if (value instanceof Long) {
                format.setLong(key, (Long) value);
            } else if (value instanceof Float) {
                format.setFloat(key, (Float) value);
            } else if (value instanceof ByteBuffer) {
                format.setByteBuffer(key, (ByteBuffer) value);
            }
        }

        return format;
    }

    /**
     * Every argument is stored as given, including zero or negative ones. normalizeVideoConfig
     * later treats nonpositive frame rate, bitrate, color format, profile and level, and a
     * negative i-frame interval, as unset.
     */
    public static Map<String, Object> buildVideoConfig(String mime, int width, int height, int frameRate, int bitrate,
                                                       int iFrameInterval, int colorFormat,
                                                       int profile, int level) {
        Map<String, Object> config = new HashMap<String, Object>(10);
        config.put("mime", mime);
        config.put("width", width);
        config.put("height", height);
        config.put("frame-rate", frameRate);
        config.put("bitrate", bitrate);
        config.put("i-frame-interval", iFrameInterval);
        config.put("color-format", colorFormat);
        config.put("profile", profile);
        config.put("level", level);
        return config;
    }

    private static void log(String msg) {
        MediaLog.logInfo(TAG, msg);
    }
}
