/*
 * Wraps one AudioRecord and keeps a count, shared by all instances, of wrappers built and not yet
 * released; the count is logged after each change. After release the inner record is null, and
 * each method returns a fixed fallback instead of failing. The fallbacks are -1 for rate and
 * channels, uninitialized or stopped states, 16-bit PCM and ERROR_DEAD_OBJECT from read.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioRecordWrapper {
    /**
     * Static and atomic, so wrappers built and released on different threads update one consistent
     * total.
     */
    private static AtomicInteger instanceCount = new AtomicInteger();
    private AudioRecord audioRecord;

    public static int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat) {
        return AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    }

    public AudioRecordWrapper(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        // The count rises even when the new AudioRecord ends up uninitialized, so such a wrapper
        // still needs release to bring the count back down.
        incrementInstanceCount();
        MediaLog.logInfo("ARWrapper", "after create instance count ar:" + instanceCount.get());
    }

    private static void incrementInstanceCount() {
        instanceCount.incrementAndGet();
    }

    private static void decrementInstanceCount() {
        instanceCount.decrementAndGet();
    }

    public int getSampleRate() {
        return audioRecord != null ? audioRecord.getSampleRate() : -1;
    }

    public int getChannelCount() {
        return audioRecord != null ? audioRecord.getChannelCount() : -1;
    }

    public int getState() {
        return audioRecord != null ? audioRecord.getState() : AudioRecord.STATE_UNINITIALIZED;
    }

    public int getAudioFormat() {
        return audioRecord != null ? audioRecord.getAudioFormat() : AudioFormat.ENCODING_PCM_16BIT;
    }

    public int getRecordingState() {
        return audioRecord != null ? audioRecord.getRecordingState() : AudioRecord.RECORDSTATE_STOPPED;
    }

    public int read(ByteBuffer audioBuffer, int sizeInBytes) {
        return audioRecord != null ? audioRecord.read(audioBuffer, sizeInBytes) : AudioRecord.ERROR_DEAD_OBJECT;
    }

    public void startRecording() {
        if (null != audioRecord) {
            audioRecord.startRecording();
        }
    }

    public void stop() {
        if (null != audioRecord) {
            audioRecord.stop();
        }
    }

    /**
     * A second call does nothing, because the record is null after the first one. The positive
     * check keeps the count from dropping below zero.
     */
    public void release() {
        if (null != audioRecord) {
            audioRecord.release();
            if (instanceCount.get() > 0) {
                decrementInstanceCount();
                MediaLog.logInfo("ARWrapper", "after release instance count ar:" + instanceCount.get());
            }
        }
        audioRecord = null;
    }
}
