package com.live.rtmp.client.connection;

import com.live.rtmp.client.RtmpEventHandler;
import com.live.rtmp.client.RtmpStreamInfo;

/**
 * Stand-in for the RTMP client library's connection, with no network: it accepts the encoded
 * frames it is handed and counts them, and reports connecting, streaming and stopping to the
 * event handler as a real connection would.
 */
public class RtmpConnection {
    private final RtmpEventHandler handler;
    private RtmpStreamInfo stream;
    private long videoFrames;
    private long audioFrames;
    private long bytes;

    public RtmpConnection(RtmpEventHandler handler) {
        this.handler = handler;
    }

    /** Returns false for an address that is no rtmp url. */
    public boolean connect(RtmpStreamInfo stream) {
        handler.notifyRtmpConnecting(stream == null ? null : stream.getUrl());
        if (stream == null || RtmpStreamInfo.create(stream.getUrl()) == null) {
            handler.notifyRtmpConnectFailed();
            return false;
        }
        this.stream = stream;
        handler.notifyRtmpConnected(stream.getUrl());
        return true;
    }

    public boolean isConnected() {
        return stream != null;
    }

    public void publishVideoData(byte[] data, int size) {
        if (stream == null) {
            throw new IllegalStateException("Not connected");
        }
        if (videoFrames++ == 0) {
            handler.notifyRtmpVideoStreaming();
        }
        bytes += size;
    }

    public void publishAudioData(byte[] data, int size) {
        if (stream == null) {
            throw new IllegalStateException("Not connected");
        }
        if (audioFrames++ == 0) {
            handler.notifyRtmpAudioStreaming();
        }
        bytes += size;
    }

    public long getVideoFrameCount() {
        return videoFrames;
    }

    public long getAudioFrameCount() {
        return audioFrames;
    }

    public long getTotalBytes() {
        return bytes;
    }

    /** Stops the stream; the next frame needs a new connect. */
    public void close() {
        if (stream != null) {
            stream = null;
            handler.notifyRtmpStopped();
        }
    }

    public void shutdown() {
        close();
        handler.notifyRtmpDisconnected();
    }
}
