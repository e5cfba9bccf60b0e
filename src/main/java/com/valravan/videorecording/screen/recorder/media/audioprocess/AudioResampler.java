/*
 * Runs a background thread that keeps taking a 4 KB direct buffer from a pool, or allocates one
 * when the pool is empty, stamps it with a time computed from the bytes produced so far, and
 * passes it to the listener while holding this object's lock. No sample data is written here. Each
 * buffer is created with this object as its release listener, so released buffers return to the
 * pool. start replaces any running task and stop cancels it.
 */
package com.valravan.videorecording.screen.recorder.media.audioprocess;

import android.media.MediaCodec;

import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.OnBufferReleasedListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Continuously produces fixed-size PCM buffers whose timestamps advance
 * according to the configured sample rate and channel count.
 */
public class AudioResampler implements OnBufferReleasedListener {
    private static final int BUFFER_SIZE = 1024 * 4;

    /**
     * Shared between the producing thread and whoever releases buffers, so every access locks the
     * list itself.
     */
    private final List<MediaBuffer> pool = new ArrayList<>(1);

    private int sampleRate;
    private int channels;
    private long startTimeUs = 0;
    private ProduceTask producer;
    private AudioResamplerListener listener;

    public AudioResampler(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public void start() {
        // Cancelling the old task first keeps a single producer; the new task counts its bytes
        // from zero again.
        if (producer != null) {
            producer.cancel();
        }
        producer = new ProduceTask();
        new Thread(producer, "ProduceTask").start();
    }

    public void stop() {
        if (producer != null) {
            producer.cancel();
            producer = null;
        }
    }

    /**
     * Sets the base timestamp the produced buffers are counted from.
     */
    public void setStartTimeUs(long startTimeUs) {
        this.startTimeUs = startTimeUs;
    }

    /**
     * Called when a MediaBuffer is released; it goes back to the pool.
     *
     * @param buffer to be recycled.
     */
    @Override
    public void onBufferReleased(MediaBuffer buffer, boolean isEnd) {
        recycleBuffer(buffer);
    }

    private void recycleBuffer(MediaBuffer buffer) {
        synchronized (pool) {
            pool.add(buffer);
        }
    }

    /**
     * Get a MediaBuffer from the pool, or a new one if the pool is empty.
     */
    private MediaBuffer acquireBuffer() {
        synchronized (pool) {
            MediaBuffer buffer;
            if (pool.isEmpty()) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.set(0, BUFFER_SIZE, 0, 0);

                buffer = new MediaBuffer(AudioResampler.this, ByteBuffer.allocateDirect(BUFFER_SIZE), bufferInfo);
            } else {
                buffer = pool.remove(0);
                // clear resets position and limit for reuse; the BufferInfo is not reset here, and
                // run overwrites only its timestamp.
                buffer.buffer.clear();
            }
            return buffer;
        }
    }

    public void setListener(AudioResamplerListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    public interface AudioResamplerListener {
        void onBufferReady(MediaBuffer buffer);
    }

    private class ProduceTask implements Runnable {
        private boolean running = true;
        private long bytesProduced = 0;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                MediaBuffer buffer = acquireBuffer();
                buffer.timestampUs = timestampFor(buffer.bufferInfo.size);
                buffer.bufferInfo.presentationTimeUs = buffer.timestampUs;

                // Delivery under the resampler's lock makes setListener block until an in-progress
                // delivery returns, so no callback runs after setListener(null) has returned.
                synchronized (AudioResampler.this) {
                    if (listener != null) {
                        listener.onBufferReady(buffer);
                    }
                }
            }
        }

        // bytes per second = sample rate * channels * bytes per sample (16 bit)
        private long timestampFor(int size) {
            // Guards the division below; with no rate or channels every buffer carries startTimeUs
            // and no bytes are counted.
            if (sampleRate == 0 || channels == 0) {
                return startTimeUs;
            }

            // The count grows before dividing, so the first buffer already carries one buffer's
            // duration: at 44100 Hz stereo, 4096 * 1000000 / 176400 = 23219 us past startTimeUs.
            bytesProduced += size;
            long bytes = bytesProduced;
            return startTimeUs + (bytes * 1000000L) / (sampleRate * channels * 2L);
        }
    }
}
