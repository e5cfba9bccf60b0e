/*
 * Encodes 16-bit PCM to AAC on top of AbstractEncoder. prepareCodec asks EncoderSelector for an
 * AAC codec and starts it. With a recorder, onStarted starts capture and a read thread that wraps
 * each read in a MediaBuffer with a computed time and passes it to readSample. Stopping clears the
 * reading flag, joins the thread, then stops the recorder. Release frees the recorder under
 * stateLock, which it shares with the output thread.
 */
package com.valravan.videorecording.screen.recorder.media.encoder.audio;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.codec.encoder.AbstractEncoder;
import com.valravan.videorecording.screen.recorder.media.util.AudioRecordWrapper;
import com.valravan.videorecording.screen.recorder.media.util.CodecInfo;
import com.valravan.videorecording.screen.recorder.media.util.EncoderSelector;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * AAC encoder of 16-bit PCM. Fed either by an AudioRecord, which it reads on its own thread
 * while recording, or through readSample by a caller that decodes or mixes the PCM itself.
 */
public class AudioEncoder extends AbstractEncoder {

    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    // PCM frames per buffer read from the recorder, the frame size of one AAC frame.
    private static final int FRAMES_PER_READ = 1024;

    private final int sampleRate;
    private final int channelCount;
    private final int bitRate;
    /**
     * This is null in the readSample-only mode, and it is set to null once released.
     */
    private AudioRecordWrapper audioRecord;
    /**
     * It is volatile so that the read thread sees the false written by onStopped or onRelease on
     * another thread.
     */
    private volatile boolean reading;
    private Thread readThread;

    /**
     * Encodes what the recorder captures, at its rate and channel count.
     */
    public AudioEncoder(AudioRecordWrapper audioRecord) {
        // In recorder mode, the codec config buffer is not kept with the samples.
        this(audioRecord.getSampleRate(), audioRecord.getChannelCount(), false);
        this.audioRecord = audioRecord;
    }

    /**
     * Encodes the PCM given to readSample.
     *
     * @param keepCodecConfig whether the codec config buffer goes out with the samples
     */
    public AudioEncoder(int sampleRate, int channelCount, boolean keepCodecConfig) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        // 64 kbit/s a channel
        this.bitRate = 64000 * channelCount;
        if (keepCodecConfig) {
            keepCodecConfig();
        }
    }

    @Override
    public boolean isAudio() {
        return true;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    protected boolean prepareCodec() {
        // The end-of-stream flags are cleared before every new codec, so each prepare starts from
        // a clean state.
        inputEos = false;
        outputEos = false;
        Map<String, Object> config = new HashMap<>();
        config.put(MediaFormat.KEY_MIME, MIME);
        config.put(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        config.put(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        config.put(MediaFormat.KEY_BIT_RATE, bitRate);
        config.put(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // The maximum input size is four times one read. For stereo that is 1024 frames × 2 bytes
        // × 2 channels × 4, or 16384 bytes.
        config.put(MediaFormat.KEY_MAX_INPUT_SIZE, FRAMES_PER_READ * 2 * channelCount * 4);
        CodecInfo ci = EncoderSelector.DEFAULT.selectEncoder(config, true);
        // A null result means no encoder accepts this configuration.
        if (ci == null) {
            logMessage("no AAC encoder");
            return false;
        }
        codec = ci.codec;
        format = ci.format;
        try {
            codec.start();
            return true;
        } catch (Exception e) {
            logMessage("start error " + e);
            return false;
        }
    }

    @Override
    protected void onStarted() {
        // Without a recorder there is no thread to start; samples arrive only through readSample.
        if (audioRecord == null) {
            return;
        }
        audioRecord.startRecording();
        reading = true;
        readThread = new Thread(this::readLoop, "audio record thread");
        readThread.start();
    }

    /**
     * Reads the recorder until stopped. Time stamps count the frames read from the start's clock
     * time, the video encoders' time base, so they run on with no gap; frames read while paused
     * are dropped and do not count.
     */
    private void readLoop() {
        // 16-bit PCM takes 2 bytes per channel per frame.
        int bytesPerFrame = 2 * channelCount;
        long startUs = System.nanoTime() / 1000;
        long framesQueued = 0;
        while (reading) {
            // A fresh buffer is allocated on every pass, so a buffer given to readSample is never
            // overwritten by the next read.
            ByteBuffer pcm = ByteBuffer.allocateDirect(FRAMES_PER_READ * bytesPerFrame);
            int read = audioRecord.read(pcm, pcm.capacity());
            // A negative count is an error code from the recorder. It is reported and the loop
            // ends; stopping the recorder is left to onStopped.
            if (read < 0) {
                onError(new Exception("AudioRecord read error " + read));
                break;
            }
            // Paused reads are dropped before framesQueued grows, so the next timestamp continues
            // straight on from the last one queued.
            if (read == 0 || paused) {
                continue;
            }
            pcm.position(0);
            pcm.limit(read);
            // The time uses the frames queued before this read. For example, at 48000 Hz after
            // 2048 frames, the time is startUs + 42666 us.
            long ptsUs = startUs + framesQueued * 1000000L / sampleRate;
            // Bytes left over from a partial frame do not count.
            framesQueued += read / bytesPerFrame;
            readSample(new MediaBuffer(pcm, ptsUs));
        }
    }

    @Override
    protected void onStopped() {
        reading = false;
        // The thread is not joined from itself, because that join would never return.
        if (readThread != null && readThread != Thread.currentThread()) {
            try {
                readThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        readThread = null;
        // The output thread releases the recorder once it has drained (onRelease), maybe while
        // this caller is still here: the lock lets only one of them at it.
        synchronized (stateLock) {
            if (audioRecord != null) {
                audioRecord.stop();
            }
        }
    }

    @Override
    protected void onRelease() {
        // Clearing the flag stops the read loop even when onStopped was never called.
        reading = false;
        super.onRelease();
        synchronized (stateLock) {
            if (audioRecord != null) {
                audioRecord.release();
                // Setting the field to null lets onStopped's null check skip a recorder that is
                // already released.
                audioRecord = null;
            }
        }
    }
}
