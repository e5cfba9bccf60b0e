/*
 * Holds the result of reading one MP4 track. Mp4BoxParser.parseTrack fills the header fields and
 * the format, and parseSampleTable builds the Batch.
 */
package com.valravan.videorecording.screen.recorder.media.e.b;

/**
 * One audio or video track of an MP4 file, as MediaAnalyzer reads it from moov: its format and
 * its sample table.
 */
public class AnalysisResult {

    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;

    /**
     * The track ID read from tkhd; it stays 0 when the track has no tkhd.
     */
    public int id;
    public int type;
    /**
     * Ticks per second of the track's media times, from mdhd.
     */
    public long timescale;
    /**
     * The mdhd duration converted to microseconds; it is 0 when the timescale is 0.
     */
    public long durationUs;
    public final Format format = new Format();
    /**
     * parseTrack leaves this null; it is filled from what parseSampleTable returns.
     */
    public Batch sampleTable;

    public static class Format {
        public String mimeType;
        public int width;
        public int height;
        /**
         * Only 0, 90, 180 or 270, as parseTkhd sets it.
         */
        public int rotation;
        public int channelCount;
        public int sampleRate;
        public int bitrate;

        @Override
        public String toString() {
            // The fields joined by underscores, for example "video/avc_1920x1080_90_0_0_0" for a
            // rotated video track.
            return mimeType + "_" + width + "x" + height + "_" + rotation + "_" + channelCount
                    + "_" + sampleRate + "_" + bitrate;
        }
    }

    /**
     * Samples in decode order. timestamps are presentation times in microseconds; a flag of 1
     * marks a sync sample, whose times syncTimestamps also holds in ascending order.
     */
    public static class Batch {
        public int sampleCount;
        /**
         * The sum of all sample sizes, kept as a long so that large files do not overflow.
         */
        public long totalSize;
        /**
         * Each sample's byte position, computed as its chunk offset plus the sizes of the samples
         * before it in that chunk.
         */
        public long[] offsets;
        public int[] sizes;
        public long[] timestamps;
        public int[] flags;
        public long[] syncTimestamps;
    }
}
