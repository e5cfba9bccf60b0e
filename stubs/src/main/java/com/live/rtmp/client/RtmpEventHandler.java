package com.live.rtmp.client;

import java.io.IOException;
import java.net.SocketException;

/**
 * Stand-in for the RTMP client library's event handler: it hands the connection's events to the
 * app's callback.
 */
public class RtmpEventHandler {
    private final Callback callback;

    public RtmpEventHandler(Callback callback) {
        this.callback = callback;
    }

    public void notifyRtmpConnecting(String url) {
        callback.onRtmpConnecting(url);
    }

    public void notifyRtmpConnected(String url) {
        callback.onRtmpConnected(url);
    }

    public void notifyRtmpVideoStreaming() {
        callback.onRtmpVideoStreaming();
    }

    public void notifyRtmpAudioStreaming() {
        callback.onRtmpAudioStreaming();
    }

    public void notifyRtmpStopped() {
        callback.onRtmpStopped();
    }

    public void notifyRtmpDisconnected() {
        callback.onRtmpDisconnected();
    }

    public void notifyRtmpConnectFailed() {
        callback.onRtmpConnectFailed();
    }

    /** What the connection reports as it connects, streams and stops. */
    public interface Callback {
        void onRtmpConnecting(String url);

        void onRtmpConnected(String url);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpConnectFailed();

        void onRtmpCreateStreamFailed();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpBandwidthChanged(double bandwidth);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }
}
