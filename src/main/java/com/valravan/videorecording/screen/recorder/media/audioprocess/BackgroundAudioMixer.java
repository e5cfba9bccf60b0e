/*
 * Mixes a time-ordered list of background tracks into a stream of PCM buffers from the video. The
 * constructor sorts tracks by start time in the video; mix is called once per input buffer, uses
 * the earliest remaining track whose video range covers the buffer's timestamp, starts a
 * LoopingAudioSource for that track's file range, volume and loop flag, and combines the decoded
 * PCM with the input into the output buffer. Decoder callbacks fill pendingFrames from another
 * thread and block when five buffers are queued until mix drains them. start must be called before
 * mix produces anything, and stop ends the mixer for good.
 */
package com.valravan.videorecording.screen.recorder.media.audioprocess;

import android.media.MediaFormat;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.media.pipeline.BaseProcessor;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.RangeUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BackgroundAudioMixer {
    /**
     * The caller's list is kept by reference, so it is sorted and trimmed in place as tracks end
     * or fail.
     */
    private List<AudioMixTrack> tracks;
    private LoopingAudioSource decoder;
    private LoopingAudioSource.PcmProcessFormat decoderConfig;

    private boolean started = false;
    private boolean released = false;
    private final List<MediaBuffer> pendingFrames = new ArrayList<>();
    /**
     * Set when the current decoder ends or fails; once the queue is drained it marks the track as
     * finished.
     */
    private boolean decoderEnded = false;
    private BaseProcessor.ProcessorListener decoderListener = new BaseProcessor.ProcessorListener() {
        @Override
        public void onBufferReady(BaseProcessor processor, MediaBuffer buffer, boolean disposable) {
            synchronized (BackgroundAudioMixer.this) {
                if (!started) {
                    buffer.release();
                    return;
                }
                if (processor != decoder) return;
                try {
                    // Back-pressure: the decoder thread waits while five buffers are queued, until
                    // mix consumes one, the mixer stops or the decoder is replaced, since each of
                    // those calls notifyAll.
                    while (started && processor == decoder && pendingFrames.size() >= 5) {
                        BackgroundAudioMixer.this.wait();
                    }
                } catch (InterruptedException e) {}
                // Rechecked after waking, because a stop or track switch may have happened while
                // waiting.
                if (!started || processor != decoder) {
                    buffer.release();
                } else {
                    pendingFrames.add(buffer);
                    BackgroundAudioMixer.this.notifyAll();
                }
            }
        }

        @Override
        public void onStarted(BaseProcessor processor, boolean disposable) {
        }

        @Override
        public void onEnded(BaseProcessor processor, boolean disposable) {
            synchronized (BackgroundAudioMixer.this) {
                if (processor == decoder) {
                    decoderEnded = true;
                }
            }
        }

        @Override
        public void onError(BaseProcessor processor, Exception e, boolean disposable) {
            if (processor == decoder) {
                decoderEnded = true;
            }
        }

        @Override
        public void onFormatChanged(BaseProcessor processor, MediaFormat format, boolean disposable) {
        }
    };

    private AudioMixTrack currentTrack;
    private ByteBuffer mixBuffer;
    private final ByteBuffer[] mixInputs = new ByteBuffer[2];
    private boolean trackFinished = false;

    public BackgroundAudioMixer(List<AudioMixTrack> tracks, int sampleRate, int channels) {
        this.tracks = tracks;
        Collections.sort(this.tracks, new Comparator<AudioMixTrack>() {
            @Override
            public int compare(AudioMixTrack o1, AudioMixTrack o2) {
                // The start difference is clamped to -1..1 before the int cast so large
                // microsecond gaps cannot overflow, for example starts of 5,000,000 and 2,000,000
                // give 1.
                return (int) Math.max(Math.min((RangeUtils.getStart(o1.rangeInVideo) - RangeUtils.getStart(o2.rangeInVideo)), 1), -1);
            }
        });

        // Sample rate and channels are fixed for every track; the per-track fields are overwritten
        // by startTrack.
        decoderConfig = new LoopingAudioSource.PcmProcessFormat();
        decoderConfig.sampleRate = sampleRate;
        decoderConfig.channels = channels;
    }

    public boolean start() {
        if (released) {
            throw new IllegalStateException("BackgroundAudioMixer has been released!");
        }
        started = true;
        return true;
    }

    public synchronized void stop() {
        // Marks the mixer released, so any later start throws.
        released = true;
        started = false;
        closeDecoder();
    }

    public int getSampleRate() {
        return decoderConfig.sampleRate;
    }

    public int getChannelCount() {
        return decoderConfig.channels;
    }

    private synchronized boolean startTrack(AudioMixTrack track) {
        if (!started) return false;

        Pair<Long, Long> rangeMusic = track.rangeInMusic;
        // A track with no music range passes -1 for both ends.
        decoderConfig.rangeStartUs = rangeMusic == null ? -1 : rangeMusic.first;
        decoderConfig.rangeEndUs = rangeMusic == null ? -1 : rangeMusic.second;
        decoderConfig.volume = track.volume;
        decoderConfig.loop = track.loop;

        // The old decoder and its queued buffers go first; resetting the flags and notifying wakes
        // any thread waiting on the old track.
        closeDecoder();
        decoder = new LoopingAudioSource(track.path, decoderConfig, false);
        decoder.setListener(decoderListener);
        trackFinished = false;
        decoderEnded = false;
        notifyAll();
        if (!decoder.start()) {
            decoder.release();
            decoder = null;
            return false;
        }
        return true;
    }

    private synchronized void closeDecoder() {
        if (decoder != null) {
            decoder.setListener(null);
            decoder.release();
            decoder = null;
        }
        for (MediaBuffer buffer : pendingFrames) {
            buffer.release();
        }
        pendingFrames.clear();
        notifyAll();
    }

    public int mix(MediaBuffer inputBuffer, MediaBuffer outputBuffer) {
        // The current track is dropped once the input timestamp passes its range in the video.
        if (currentTrack != null) {
            if (RangeUtils.isAfterEnd(inputBuffer.timestampUs, currentTrack.rangeInVideo)) {
                tracks.remove(currentTrack);
                currentTrack = null;
            }
        }

        if (tracks.isEmpty()) return -1;

        // The earliest remaining track is discarded if its range already passed, and waited for,
        // without removal, if it has not begun yet.
        if (currentTrack == null) {
            AudioMixTrack track = tracks.get(0);
            if (RangeUtils.isAfterEnd(inputBuffer.timestampUs, track.rangeInVideo)) {
                tracks.remove(track);
                return -1;
            }
            if (!RangeUtils.isInRange(inputBuffer.timestampUs, track.rangeInVideo)) {
                return -1;
            }
            if (!startTrack(track)) {
                tracks.remove(track);
                return -1;
            }
            currentTrack = track;
        }

        // A finished track adds nothing until its range in the video ends.
        if (trackFinished) return -1;
        synchronized (BackgroundAudioMixer.this) {
            // mixBuffer is a heap buffer so array() works; it is zero-filled and limited to the
            // input's remaining bytes, so any part the decoder does not supply mixes as silence.
            if (mixBuffer == null || mixBuffer.capacity() < inputBuffer.buffer.remaining()) {
                mixBuffer = ByteBuffer.allocate(inputBuffer.buffer.capacity());
            }
            mixBuffer.clear();
            mixBuffer.position(0);
            mixBuffer.limit(inputBuffer.buffer.remaining());
            Arrays.fill(mixBuffer.array(), (byte) 0);

            while (started) {
                try {
                    // Waits in 10 ms steps, releasing the monitor so the decoder thread can add
                    // frames.
                    while (started && pendingFrames.isEmpty() && !decoderEnded) {
                        wait(10);
                    }
                } catch (InterruptedException e) {}

                // Returns 0 once the mixer has been stopped.
                if (!started || (!decoderEnded && pendingFrames.isEmpty())) return 0;

                boolean notEnoughLength = false;
                if (!pendingFrames.isEmpty()) {
                    MediaBuffer mediaBuffer = pendingFrames.get(0);
                    // Copies from the head frame into mixBuffer; a fully consumed frame is
                    // released and the decoder thread is woken to queue more.
                    notEnoughLength = AudioBufferUtils.transferTo(mediaBuffer.buffer, mixBuffer);
                    if (mediaBuffer.buffer.remaining() <= 0) {
                        mediaBuffer.release();
                        pendingFrames.remove(mediaBuffer);
                        BackgroundAudioMixer.this.notifyAll();
                    }
                }
                // With the decoder ended and no frames left, the track is finished, and the bytes
                // already copied plus the zero padding are mixed.
                if (!notEnoughLength && decoderEnded && pendingFrames.isEmpty()) {
                    trackFinished = true;
                    mixBuffer.clear();
                    mixBuffer.limit(inputBuffer.buffer.remaining());
                    notEnoughLength = true;
                }
                // The background and the input are combined into the output, and mixBuffers'
                // result is returned as is.
                if (notEnoughLength) {
                    mixInputs[0] = mixBuffer;
                    mixInputs[1] = inputBuffer.buffer;
                    return AudioBufferUtils.mixBuffers(mixInputs, outputBuffer.buffer);
                }
            }

            return 0;
        }
    }
}
