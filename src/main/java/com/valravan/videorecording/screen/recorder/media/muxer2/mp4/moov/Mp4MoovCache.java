/*
 * Holds what MoovParser read from a side file: one MediaFormat per track and two lists of sample
 * entries. The format setters check for required keys and store null when any is missing, so a
 * non-null getter result always has them. The table setters copy the entries into this object's
 * own lists, while the getters return those live lists. hasTrackData reports whether at least one
 * track has both a valid format and at least one sample.
 */
package com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov;

import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;

//mp4文件中moov所需要的解析后的数据
public class Mp4MoovCache {

    /**
     * One sample as rebuilt by MoovParser: offset is the total size of all earlier samples of both
     * tracks, and time is the running sum of deltas within its own track.
     */
    public static class SampleEntry {
        public boolean sync;//是否关键帧
        public long offset;//相对文件offset，这个值需要循环计算
        public int size;
        public long time;//相对第一帧的时间，这个值也要循环计算
    }

    private MediaFormat audioFormat;
    private MediaFormat videoFormat;
    private final List<SampleEntry> audioSampleTable = new ArrayList<>();
    private final List<SampleEntry> videoSampleTable = new ArrayList<>();

    public MediaFormat getAudioFormat() {
        return audioFormat;
    }

    public Mp4MoovCache setAudioFormat(MediaFormat audioFormat) {
        if (isAudioFormatValid(audioFormat)) {
            this.audioFormat = audioFormat;
        } else {
            this.audioFormat = null;
        }
        return this;
    }

    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    public Mp4MoovCache setVideoFormat(MediaFormat videoFormat) {
        if (isVideoFormatValid(videoFormat)) {
            this.videoFormat = videoFormat;
        } else {
            this.videoFormat = null;
        }
        return this;
    }

    public List<SampleEntry> getAudioSampleTable() {
        return audioSampleTable;
    }

    public Mp4MoovCache setAudioSampleTable(
            List<SampleEntry> audioSampleTable) {
        // Clearing first means a null or empty argument leaves the table empty.
        this.audioSampleTable.clear();
        if (audioSampleTable != null && audioSampleTable.size() > 0) {
            this.audioSampleTable.addAll(audioSampleTable);
        }
        return this;
    }

    public List<SampleEntry> getVideoSampleTable() {
        return videoSampleTable;
    }

    public Mp4MoovCache setVideoSampleTable(
            List<SampleEntry> videoSampleTable) {
        this.videoSampleTable.clear();
        if (videoSampleTable != null && videoSampleTable.size() > 0) {
            this.videoSampleTable.addAll(videoSampleTable);
        }
        return this;
    }

    /**
     * && binds tighter than ||, so this is true when audio has a valid format and samples, or
     * video does.
     */
    public boolean hasTrackData() {
        return isAudioFormatValid(audioFormat) && !audioSampleTable.isEmpty() ||
                isVideoFormatValid(videoFormat) && !videoSampleTable.isEmpty();
    }

    /**
     * Audio needs only csd-0, while video also needs csd-1.
     */
    private static boolean isAudioFormatValid(MediaFormat audioFormat) {
        return audioFormat != null &&
                audioFormat.containsKey(MediaFormat.KEY_MIME) &&
                audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) &&
                audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) &&
                audioFormat.containsKey("csd-0");
    }

    private static boolean isVideoFormatValid(MediaFormat videoFormat) {
        return videoFormat != null &&
                videoFormat.containsKey(MediaFormat.KEY_MIME) &&
                videoFormat.containsKey(MediaFormat.KEY_WIDTH) &&
                videoFormat.containsKey(MediaFormat.KEY_HEIGHT) &&
                videoFormat.containsKey("csd-0") &&
                videoFormat.containsKey("csd-1");
    }

    @Override
    public String toString() {
        // Shows only the number of entries in each table, not the entries themselves.
        return "Mp4MoovCache[" +
                "audioFormat:" + audioFormat +
                ", videoFormat:" + videoFormat +
                ", audioSampleTable:" + audioSampleTable.size() +
                ", videoSampleTable:" + videoSampleTable.size() +
                ']';
    }
}
