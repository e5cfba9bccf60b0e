/*
 * Wraps one RTMP connection and routes encoded samples to it by track. addTrack maps a format to a
 * fixed index, start connects, writeSampleData copies each sample out and publishes it as video or
 * audio, and stop closes. Every connection method is synchronized on the muxer, so writes from
 * encoder threads never interleave with connecting or closing.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.live.rtmp.client.RtmpEventHandler;
import com.live.rtmp.client.RtmpStreamInfo;
import com.live.rtmp.client.connection.RtmpConnection;

import java.nio.ByteBuffer;

/**
 * Hands LivePublisher's encoded samples to the RTMP connection: one video track (index 100) and
 * one audio track (index 101), written once start has connected.
 */
public class FlvMuxer {
    private static final int VIDEO_TRACK = 100;
    private static final int AUDIO_TRACK = 101;
    /**
     * The sample rates the live's microphone is opened at: the stream's audio is 44.1 kHz.
     */
    static final int[] audioSampleRates = {44100};

    private final RtmpConnection connection;
    private int width;
    private int height;

    public FlvMuxer(RtmpEventHandler handler) {
        connection = new RtmpConnection(handler);
    }

    public void setVideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A MIME type starting with "video" is the video track; any other is audio.
     */
    public int addTrack(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME).startsWith("video") ? VIDEO_TRACK : AUDIO_TRACK;
    }

    public synchronized void start(RtmpStreamInfo stream) {
        connection.connect(stream);
    }

    public synchronized boolean isStarted() {
        return connection.isConnected();
    }

    public synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Samples that arrive before start has connected, or after stop, are dropped rather than
        // queued.
        if (!connection.isConnected()) {
            return;
        }
        byte[] frame = new byte[info.size];
        // A duplicate is read so the codec buffer's own position and limit stay as the encoder
        // left them; the frame is copied from offset for size bytes.
        ByteBuffer sample = data.duplicate();
        sample.position(info.offset);
        sample.get(frame, 0, info.size);
        if (trackIndex == VIDEO_TRACK) {
            connection.publishVideoData(frame, info.size);
        } else {
            connection.publishAudioData(frame, info.size);
        }
    }

    public synchronized void stop() {
        connection.close();
    }
}
