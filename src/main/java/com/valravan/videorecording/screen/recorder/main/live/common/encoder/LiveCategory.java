/*
 * Defines fixed live-stream presets, each pairing a 16:9 frame size, a min/target/max bitrate
 * triple and a 30 fps frame rate, and indexes them by resolution name. The static block fills
 * CONFIGS with one instance per name from the factory methods, while every factory call and
 * quality getter builds a new object, so changing a returned preset's public fields leaves the map
 * entries and later calls untouched. The quality getters use only the 240p to 720p factories;
 * 1080p and up come from CONFIGS or their own factories.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.encoder;

import java.util.HashMap;
import java.util.Map;

public class LiveCategory {

    /**
     * Keyed by the same strings as each preset's Resolution.name, e.g. "720p"; any other key,
     * including one in different case, looks up null. Entries are shared instances, so writing to
     * their public fields changes them for every later lookup.
     */
    public static final Map<String, LiveCategory> CONFIGS;
    static {
        CONFIGS = new HashMap<String, LiveCategory>();
        CONFIGS.put("240p", create240p());
        CONFIGS.put("360p", create360p());
        CONFIGS.put("480p", create480p());
        CONFIGS.put("720p", create720p());
        CONFIGS.put("1080p", create1080p());
        CONFIGS.put("1440p", create1440p());
        CONFIGS.put("2160p", create2160p());
    }

    /**
     * Each bitrate triple is min, target and max; for 240p the target 500,000 sits between 300,000
     * and 700,000, and LiveEncoder hands only the target to GlEncoder.
     */
    public static final LiveCategory create240p() {
        return new LiveCategory(
                new Resolution("240p", 426, 240), new Bitrates(300_000, 500_000, 700_000),
                new FrameRate("30fps", 30)
        );
    }

    public static final LiveCategory create360p() {
        return new LiveCategory(
                new Resolution("360p", 640, 360), new Bitrates(400_000, 700_000, 1_000_000),
                new FrameRate("30fps", 30)
        );
    }

    public static final LiveCategory create480p() {
        return new LiveCategory(
                new Resolution("480p", 854, 480), new Bitrates(500_000, 1_250_000, 2_000_000),
                new FrameRate("30fps", 30)
        );
    }

    /**
     * Width and height are landscape, long side first, so 1280 / 720 gives the 16:9 aspect that
     * LiveEncoder's watermark sizing reads back.
     */
    public static final LiveCategory create720p() {
        return new LiveCategory(
                new Resolution("720p", 1280, 720), new Bitrates(1_500_000, 2_500_000, 4_000_000),
                new FrameRate("30fps", 30)
        );
    }

    public static final LiveCategory create1080p() {
        return new LiveCategory(
                new Resolution("1080p", 1920, 1080), new Bitrates(3_000_000, 4_000_000, 6_000_000),
                new FrameRate("30fps", 30)
        );
    }

    public static final LiveCategory create1440p() {
        return new LiveCategory(
                new Resolution("1440p", 2560, 1440), new Bitrates(6_000_000, 10_000_000, 13_000_000),
                new FrameRate("30fps", 30)
        );
    }

    public static final LiveCategory create2160p() {
        return new LiveCategory(
                new Resolution("2160p", 3840, 2160), new Bitrates(13_000_000, 25_000_000, 34_000_000),
                new FrameRate("30fps", 30)
        );
    }
    /**
     * The quality picked for a device by the short side of its screen, from ResolutionHelper:
     * 720 px and over, 480, 360, and below that.
     */
    public static LiveCategory getHighQuality() {
        return create720p();
    }

    public static LiveCategory getMediumQuality() {
        return create480p();
    }

    public static LiveCategory getLowQuality() {
        return create360p();
    }

    public static LiveCategory getLowestQuality() {
        return create240p();
    }

    /**
     * What a session streams when its platform sets no resolution of its own.
     */
    public static LiveCategory getDefault() {
        return getHighQuality();
    }

    //region class  Resolution
    public static final class Resolution {
        /**
         * 240p, 360p, 480p, 720p, 1080p, 1440p, 2160p
         */
        public String name;
        public int width;
        public int height;

        public Resolution(String resolution, int width, int height) {
            this.name = resolution;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "Resolution{" +
                    "resolution='" + name + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }
    //endregion

    //region class  Bitrates
    public static final class Bitrates {
        /**
         * Every preset here keeps min <= bitrate <= max, with bitrate being the value used to
         * start encoding.
         */
        public int min;
        public int bitrate;
        public int max;

        public Bitrates(int min, int bitrate, int max) {
            this.min = min;
            this.bitrate = bitrate;
            this.max = max;
        }

        @Override
        public String toString() {
            return "min bitrate=" + min + ",bitrate=" + bitrate + ",max bitrate=" + max;
        }
    }
    //endregion

    //region class  FrameRate
    public static final class FrameRate {
        public int frameRate;
        public String cdnFrameRate;

        /**
         * Arguments come label first and number second, the reverse of the field order; the label
         * is a text form such as "30fps" kept alongside the numeric rate.
         */
        public FrameRate(String cdnFrameRate, int frameRate) {
            this.frameRate = frameRate;
            this.cdnFrameRate = cdnFrameRate;
        }

        @Override
        public String toString() {
            return "FrameRate{" +
                    "frameRat=" + frameRate +
                    ", cdnFrameFrate='" + cdnFrameRate + '\'' +
                    '}';
        }
    }
    //endregion

    //region LiveCategory

    public Resolution resolution;
    public Bitrates bitrates;
    public FrameRate frameRate;

    public LiveCategory(Resolution resolution, Bitrates bitrates, FrameRate frameRate) {
        this.resolution = resolution;
        this.bitrates = bitrates;
        this.frameRate = frameRate;
    }

    @Override
    public String toString() {
        return "LiveEncoderConfig{" +
                "resolution=" + resolution +
                ", bitrates=" + bitrates +
                ", framerates=" + frameRate +
                '}';
    }
    //endregion
}
