/*
 * Wraps one fixed MediaFormat as an audio or video MediaSource and passes caller-supplied encoded
 * buffers straight to its listener. start requests the track synchronously and stores the index,
 * and readSample stamps that index on each buffer before forwarding it.
 */
package com.valravan.videorecording.screen.recorder.media.muxer;

import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;

public class MediaSimpleSource extends MediaSource {
    private MediaFormat format;
    private boolean audio;
    private boolean started = false;

    public MediaSimpleSource(MediaFormat format) {
        this.format = format;
        // The source counts as audio when the MIME type starts with "audio/"; every other MIME
        // type counts as video.
        audio = format.getString(MediaFormat.KEY_MIME).startsWith("audio/");
    }

    @Override
    public void start() {
        notifyStarted();
        MediaSourceListener listener = getListener();
        if (listener != null) {
            // The listener is called directly here, so the index returns synchronously; without a
            // listener trackIndex keeps its default.
            trackIndex = listener.onFormatRequested(this, audio, format);
        }
        started = true;
    }

    @Override
    public void stop() {
        super.stop();
        notifyStopped();
    }

    @Override
    public boolean prepare() {
        super.prepare();
        MediaSourceListener listener = getListener();
        if (listener != null) {
            listener.onFormatChanged(this, audio, format);
        }
        return true;
    }

    @Override
    public void readSample(MediaBuffer buffer) {
        // Samples are accepted only after start, so each buffer gets a valid track index.
        if (!started) {
            throw new IllegalStateException("MediaSimpleSource has not been started!");
        }
        buffer.trackIndex = trackIndex;
        // Without a listener nobody takes ownership of the buffer, so it is released here.
        if (!notifySample(buffer)) {
            buffer.release();
        }
    }

    @Override
    public boolean isAudio() {
        return audio;
    }

    /**
     * Each size or rate getter returns 0 when the format lacks the key.
     */
    @Override
    public int getWidth() {
        return MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_WIDTH, 0);
    }

    @Override
    public int getHeight() {
        return MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_HEIGHT, 0);
    }

    @Override
    public int getFrameRate() {
        return MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_FRAME_RATE, 0);
    }

    @Override
    public int getSampleRate() {
        return MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_SAMPLE_RATE, 0);
    }

    @Override
    public int getChannelCount() {
        return MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
    }
}
