/*
 * Publishes a screen broadcast over RTMP by pairing a LiveEncoder with an FlvMuxer and passing
 * their events on to a PublishListener. checkAudioPermission runs the audio prompt and then the
 * screen-capture prompt, and reports the result through onPublishPrepareEnd. startPublish then
 * starts the muxer and, on a background thread, the encoder; encoded samples go to muxer tracks
 * registered through onFormatRequested. RTMP failures lead to timed reconnects, with a handler on
 * the main looper reporting network quality, and fps and bandwidth reports move the encoder
 * bitrate within the configured bounds. The publishing flag gates each stage, onConnected is the
 * stop that clears it, and setConfig has to run before startPublish.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.live.rtmp.client.RtmpEventHandler;
import com.live.rtmp.client.RtmpStreamInfo;
import com.live.rtmp.client.connection.RtmpConnection;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaSource;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.status.Status;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.AudioPermissionRequester;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class LivePublisher {

    /**
     * Null-checked at every use, so setting it to null silences all callbacks.
     */
    private PublishListener publishListener;
    private LatencyListener latencyListener;
    /**
     * True while a reconnect thread is sleeping. It blocks further reconnect attempts until that
     * thread finishes.
     */
    private boolean reconnecting = false;
    /**
     * Wall-clock time of the first reconnect attempt in a run, used to report how long recovery
     * took.
     */
    private long connectStartTime = 0;
    private FlvMuxer muxer;
    private LiveEncoder liveEncoder;
    /**
     * Set by startPublish and cleared by onConnected or stopInternal. It is checked by the
     * permission flow, the start of encoding, reconnects and the network status messages.
     */
    private boolean publishing = false;
    private RtmpStreamInfo stream;
    /**
     * Number of reconnects completed since video last streamed. It selects the retry delay, and
     * retrying stops once it reaches 9.
     */
    private int reconnectCount;
    private int videoTrackIndex;
    private int audioTrackIndex;
    private LiveCategory config;
    /**
     * Current target video bitrate. It starts at the config maximum and is changed by the fps
     * scoring.
     */
    private int bitrate;
    /**
     * Set by recordBitrate from the video samples written. currentBitrate is in bits per second.
     */
    private double videoFps;
    private double currentBitrate;


    // Reports the network as bad while reconnecting and as good again once reconnected.
    private class NetworkCheckHandler extends Handler {
        /**
         * Records that BAD was reported, so GOOD is sent only after a BAD.
         */
        private boolean badNetwork = false;

        NetworkCheckHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NETWORK_BAD:
                    if (!publishing) {
                        return;
                    }
                    badNetwork = true;
                    if (publishListener != null) {
                        publishListener.onNetworkStatus(Status.BAD, null);
                    }
                    // Sends BAD again every 10 seconds until cancelNetworkCheck removes the
                    // pending message.
                    this.sendEmptyMessageDelayed(MSG_NETWORK_BAD, 10 * 1000);
                    break;
                case MSG_NETWORK_GOOD:
                    if (!publishing) {
                        return;
                    }
                    if (publishListener != null && badNetwork) {
                        badNetwork = false;
                        publishListener.onNetworkStatus(Status.GOOD, null);
                    }
                    break;
                default:
                    break;
            }

        }
    }


    /**
     * Holds a process-wide flag and an RTMP connection. Changing the flag from true to false shuts
     * the connection down.
     */
    public static class PublisherHolder {
        private static boolean active;
        private static RtmpConnection publisher;

        public static boolean isActive() {
            return active;
        }

        public static void setActive(boolean active) {
            // Only a change from true to false releases the connection. Setting false twice, or
            // setting true, does not.
            if (PublisherHolder.active && !active) {
                release();
            }
            PublisherHolder.active = active;
        }

        public static void release() {
            if (PublisherHolder.publisher != null) {
                publisher.shutdown();
                PublisherHolder.publisher = null;
            }
        }

    }

    public interface PublishListener {

        void onConnected();

        void onPublishPrepare(LivePublisher publisher);

        void onPublishPrepareEnd(LivePublisher publisher, int result);

        void onPublishEncodeStart(LivePublisher publisher);

        void onReconnected();

        void onReconnecting();

        void onConnectionTime(long time);

        void onNetworkStatus(Status status, String message);

        void onPublishStop(LivePublisher publisher, int code, long duration);

        void onPublishError(LivePublisher publisher, String what, Exception e);

        void onNetError(String tag, Exception e);

    }

    public interface LatencyListener {
        void onReport(long latency);
    }

    static void log(String s) {
        writeLog(s);
    }

    private static final int MSG_NETWORK_BAD = 255;
    private static final int MSG_NETWORK_GOOD = 254;

    /**
     * Schedules a BAD network report after the given number of milliseconds. reconnect passes 30
     * seconds, so BAD appears only if recovery takes that long.
     */
    private void onConnectionTime(long time) {
        handler.sendMessageDelayed(handler.obtainMessage(MSG_NETWORK_BAD), time);
    }

    /**
     * Removes every pending message, including a queued BAD, then sends GOOD. GOOD reaches the
     * listener only if BAD had been reported.
     */
    private void cancelNetworkCheck() {
        handler.removeCallbacksAndMessages(null);
        handler.sendMessage(handler.obtainMessage(MSG_NETWORK_GOOD));
    }

    private LiveEncoder.LiveEncoderCallback encoderCallback = new LiveEncoder.LiveEncoderCallback() {
        private int framesTotalBytes = 0;
        private int currentFrames;
        private long startTimestamp;

        @Override
        public void onStarted() {
            if (publishListener != null) {
                publishListener.onPublishEncodeStart(LivePublisher.this);
            }
        }

        @Override
        public void onStopped() {
            log("Exception,cancel to publish.");
        }

        // Each time the encoder finishes, this becomes onPublishStop with code 0. startEncoding
        // also calls it directly, with duration 0, when publishing was cancelled before encoding
        // began.
        @Override
        public void onFinished(long duration) {
            if (publishListener != null) {
                publishListener.onPublishStop(LivePublisher.this, 0, duration);
            }
        }

        // Only video timestamps are passed to the latency listener.
        @Override
        public void onElapsedUpdate(long t, boolean isAudio) {
            if (latencyListener != null) {
                if (!isAudio) {
                    latencyListener.onReport(t);
                }
            }
        }

        // These errors carry a null detail, so the session's detail-guarded report skips them.
        @Override
        public void onError(Exception e) {
            if (publishListener != null) {
                publishListener.onPublishError(LivePublisher.this, null, e);
            }
        }

        @Override
        public void onSample(boolean isAudio, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
            // Samples are dropped whenever the muxer reports that it has not started.
            if (muxer.isStarted()) {
                if (isAudio) {
                    muxer.writeSampleData(audioTrackIndex, encodedData, bufferInfo);
                } else {
                    muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
                    recordBitrate(bufferInfo.size);
                }
            }
        }

        // Measures the video frame rate and output bitrate over every 48 frames.
        private void recordBitrate(int size) {
            // Example: if frame 1 arrives at 0 ms and frame 48 at 1600 ms with 240000 bytes in
            // total, videoFps = 48*1000/1600 = 30 and currentBitrate = 240000*8*1000/1600 =
            // 1200000. The first frame's bytes count toward the window, and its arrival time
            // starts the window.
            framesTotalBytes += size;
            if (currentFrames == 0) {
                startTimestamp = (System.nanoTime()) / 1000000L;
                currentFrames++;
            } else {
                currentFrames++;
                if (currentFrames >= 48) {
                    long timeDuration = (System.nanoTime()) / 1000000L - startTimestamp;
                    videoFps = currentFrames * 1000.0 / timeDuration;
                    currentBitrate = framesTotalBytes * 8.0 * 1000.0 / timeDuration;
                    currentFrames = 0;
                    framesTotalBytes = 0;
                }
            }
        }

        @Override
        public int onFormatRequested(MediaSource encoder, boolean isVideo, MediaFormat format) {
            // Each announced format registers a muxer track. The method returns 0 in every case.
            addTrack(format);
            return 0;
        }
    };

    /**
     * The scores and counters kept here last as long as the publisher. Reconnects do not reset
     * them.
     */
    private RtmpEventHandler.Callback rtmpCallback = new RtmpEventHandler.Callback() {
        private double lastBandwidth;
        private int _res_bad = 0;
        private int _res_very_good = 0;
        private int _res_ok = 0;
        private int _outbps_notenoughscore = 0;

        @Override
        public void onRtmpConnecting(String url) {
            log("rtmp connecting.");
        }

        @Override
        public void onRtmpConnected(String url) {
            log("rtmp connected.");
        }

        @Override
        public void onRtmpVideoStreaming() {
            // Video streaming after one or more reconnects ends a recovery. The elapsed time is
            // measured from the first attempt, the pending BAD check is cancelled and the counter
            // is reset, so the next failure starts again with a 2 second delay.
            if (reconnectCount > 0) {
                long timeDuration = System.currentTimeMillis() - connectStartTime;
                connectStartTime = 0;
                cancelNetworkCheck();
                reconnectCount = 0;
                if (publishListener != null) {
                    publishListener.onConnectionTime(timeDuration);
                }
            }
            if (publishListener != null) {
                publishListener.onConnected();
            }
        }

        @Override
        public void onRtmpAudioStreaming() {

        }

        @Override
        public void onRtmpStopped() {
            log("rtmp stopped.");
        }

        @Override
        public void onRtmpDisconnected() {
            log("rtmp disconnected");
            // Disconnects, connect and stream-creation failures, and socket, IO, argument and
            // state exceptions all go to onConnectError.
            onConnectError(new Exception("server disconnected."));
        }

        @Override
        public void onRtmpConnectFailed() {
            onConnectError(new Exception("Failed to connect."));
        }

        @Override
        public void onRtmpCreateStreamFailed() {
            onConnectError(new Exception("Failed to create stream."));
        }

        // Scores the reported fps and adjusts the encoder bitrate once a score passes 3.
        @Override
        public void onRtmpVideoFpsChanged(double fps) {
            DebugLog.log("LivePublish", "video fps:" + fps);
            // Below 10 fps adds 4, so a single report already passes the threshold. From 10 to 20
            // fps adds 1, so four reports in a row are needed. The 20 to 30 band and the
            // 30-and-above band each count up by 1 and clear the other scores.
            if (fps < 10) {
                _res_ok = 0;
                _res_very_good = 0;
                _res_bad += 4;
            } else if (fps < 20) {
                _res_ok = 0;
                _res_very_good = 0;
                _res_bad += 1;
            } else if (fps < 30) {
                _res_very_good = 0;
                _res_bad = 0;
                _res_ok += 1;
            } else {
                _res_ok = 0;
                _res_bad = 0;
                _res_very_good += 1;
            }
            if (_res_bad > 3) {
                // Lowers the bitrate only while it is above the minimum, and sets it to the last
                // bandwidth but never below the minimum. Example: with min 800, bitrate 1500 and
                // lastBandwidth 600 the result is 800. With lastBandwidth 2000 the same step
                // raises it to 2000.
                if (bitrate > config.bitrates.min) {
                    bitrate = Math.max(config.bitrates.min, (int) lastBandwidth);
                    DebugLog.log("LivePublish", "update bitrate:" + bitrate);
                    liveEncoder.setVideoBitrate(bitrate);
                }
                _res_bad = 0;
            }
            if (_res_very_good > 3) {
                // Only brings a bitrate above the maximum back down to the maximum.
                if (bitrate > config.bitrates.max) {
                    bitrate = config.bitrates.max;
                    DebugLog.log("LivePublish", "update bitrate:" + bitrate);
                    liveEncoder.setVideoBitrate(bitrate);
                }
                _res_very_good = 0;
            }
            if (_res_ok > 3) {
                // Unlike the branch above, this also raises a reduced bitrate back up to the
                // maximum.
                if (bitrate != config.bitrates.max) {
                    bitrate = config.bitrates.max;
                    DebugLog.log("LivePublish", "update bitrate:" + bitrate);
                    liveEncoder.setVideoBitrate(bitrate);
                }
                _res_ok = 0;
            }
        }

        @Override
        public void onRtmpVideoBitrateChanged(double video_kbps) {

        }

        @Override
        public void onRtmpBandwidthChanged(double bandwidth) {
            // Stored for the bad-fps branch of the fps scoring.
            lastBandwidth = bandwidth;
            // Counts consecutive reports that are below both the measured output bitrate and half
            // the minimum. From the seventh such report in a row, each further one shows a
            // poor-network toast.
            if (bandwidth < currentBitrate *1.0 && bandwidth < config.bitrates.min / 2.0f) {
                _outbps_notenoughscore++;
            } else {
                _outbps_notenoughscore = 0;
            }
            if (_outbps_notenoughscore > 6) {
                ThreadUtils.runOnUiThread(() -> ToastUtil.showToastRes(R.string.durec_network_status_poor));
            }
        }

        @Override
        public void onRtmpSocketException(SocketException e) {
            log("onRtmpSocketException:");
            onConnectError(new Exception("RtmpSocketException", e));
        }

        @Override
        public void onRtmpIOException(IOException e) {
            log("onRtmpIOException:");
            onConnectError(new Exception("RtmpIOException", e));
        }

        @Override
        public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
            onConnectError(new Exception("RtmpIllegalArgumentException", e));
        }

        @Override
        public void onRtmpIllegalStateException(IllegalStateException e) {
            onConnectError(new Exception("onRtmpIllegalStateException", e));
        }

    };

    private Handler handler;

    public LivePublisher() {
        // Connects the callbacks to a new muxer and a new encoder. The callback fields are already
        // initialized when this body runs.
        muxer = new FlvMuxer(new RtmpEventHandler(rtmpCallback));
        liveEncoder = new LiveEncoder(encoderCallback);
        handler = new NetworkCheckHandler();
    }

    public void checkAudioPermission(Context context) {
        // Ignored while publishing. A dismissed audio prompt ends the flow with result 1; every
        // other path goes on to the screen-capture request.
        if (publishing) {
            return;
        }
        if (publishListener != null) {
            publishListener.onPublishPrepare(LivePublisher.this);
        }
        AudioPermissionRequester.requestPermission(
                FlvMuxer.audioSampleRates,
                context,
                new AudioPermissionRequester.AudioPermissionCallback() {
                    @Override
                    public void onGranted() {
                        requestScreenCapture(context);
                    }

                    @Override
                    public void onFailed(int resultCode) {
                        // A failed audio permission only shows a toast. Screen capture is still
                        // requested afterwards.
                        if (resultCode == 2) {
                            ToastUtil.showLongToastRes(
                                    R.string.durec_cannot_goto_audio_perm_activity);
                        } else if (resultCode == 1) {
                            ToastUtil.showLongToastRes(
                                    R.string.durec_access_record_audio_permission_fail_toast);
                        }

                        requestScreenCapture(context);
                    }

                    @Override
                    public void onDismissed() {
                        if (publishListener != null) {
                            publishListener.onPublishPrepareEnd(LivePublisher.this, 1);
                        }

                    }
                },
                "live_audio"
        );
    }

    private void requestScreenCapture(Context context) {
        ScreenRecordPermissionManager.requestProjection(
                context,
                new ScreenRecordPermissionManager.ProjectionCallback() {
                    @Override
                    public void onProjectionReady(ScreenRecordPermissionManager.ProjectionHolder projectionHolder) {
                        // A null projection means screen capture was refused. In that case the
                        // audio recorder is released and the result is 2; otherwise the result is
                        // 0.
                        boolean isMediaProjectionPermitted = projectionHolder.projection != null;
                        if (!isMediaProjectionPermitted) {
                            AudioPermissionRequester.releaseRecorder();
                        }
                        if (publishListener != null) {
                            publishListener.onPublishPrepareEnd(
                                    LivePublisher.this, isMediaProjectionPermitted ? 0 : 2);
                        }
                    }
                }
        );
    }

    private synchronized void startEncoding(Context context) {
        // Takes turns with onConnected, so a stop during the prepare releases the encoder once it
        // has started. A stop that came first had no encoder to end the live: its end is told here.
        if (!publishing) {
            encoderCallback.onFinished(0);
            return;
        }
        writeLog("start encode.");
        // Releases any earlier encoder before preparing, so each start begins with a fresh one.
        liveEncoder.release();

        boolean result = liveEncoder.prepare(context);
        if (result) {
            liveEncoder.startEncoding();
        } else {
            // A failed prepare is reported as a publish error, which the session turns into a
            // stop.
            writeLog("live encoder prepared failed");
            AudioPermissionRequester.releaseRecorder();
            if (publishListener != null) {
                publishListener.onPublishError(LivePublisher.this, null, new RuntimeException("Prepare LiveEncoder failed!"));
            }
        }

    }

    public void setAudioEnabled(boolean enable) {
        liveEncoder.setAudioEnabled(enable);
    }

    public void startPublish(RtmpStreamInfo stream, Context context) {
        // Ignored while already publishing. The flag is set before the muxer starts. Encoding
        // begins on a separate thread after a 100 ms sleep, and startEncoding's publishing check
        // catches a stop that happened during that wait.
        if (publishing) {
            return;
        }
        publishing = true;
        this.stream = stream;
        muxer.start(stream);
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            startEncoding(context);
        }, "Live Publisher").start();
    }

    // 2s, 4s and 8s for the first three attempts, 8s afterwards.
    private long getReconnectDelay(int s) {
        // Across the nine allowed attempts the waits add up to 2+4+8+6*8 = 62 seconds.
        if (s < 3) {
            return (long) Math.pow(2, s+1) * 1000;
        } else {
            return 8*1000;
        }
    }

    private void reconnect() {
        writeLog("reconnect,publishing:" + publishing + ", waiting for reconnect:" + reconnecting + ",reconnect nums:" + reconnectCount);
        // Runs only while publishing, when no reconnect is already waiting and fewer than 9 have
        // been done; otherwise the failure is ignored here. The first attempt records the start
        // time and schedules a BAD report 30 seconds later. The muxer is stopped now and restarted
        // on a new thread after the delay.
        if (publishing && !reconnecting && reconnectCount < 9) {
            if (reconnectCount == 0) {
                connectStartTime = System.currentTimeMillis();
                onConnectionTime(30 * 1000);
            }
            muxer.stop();
            reconnecting = true;
            if (publishListener != null) {
                publishListener.onReconnecting();
            }
            new Thread(() -> {
                try {
                    long interval = getReconnectDelay(reconnectCount);
                    writeLog("reconnect interval:" + interval);
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                }
                // If publishing stopped during the wait, the muxer stays stopped and the counters
                // are reset instead of reconnecting.
                if (publishing) {
                    muxer.start(stream);
                    // The count grows only after a restart, so the delay for the next failure
                    // follows the number of completed attempts.
                    reconnectCount++;
                    reconnecting = false;
                    if (publishListener != null) {
                        publishListener.onReconnected();
                    }
                } else {
                    reconnectCount = 0;
                    reconnecting = false;
                }
            }, "reconnect_" + reconnectCount).start();
        }
    }

    /**
     * Called only when reconnects have run out. Unlike onConnected, it stops the encoder instead
     * of releasing it, and only when publishing is still true.
     */
    private void stopInternal() {
        writeLog("publishing:" + publishing + ",waiting for reconnect:" + reconnecting);
        if (publishing) {
            liveEncoder.stopEncoding();
            muxer.stop();
            publishing = false;
        }

    }

    /**
     * Stops publishing in any state: releases the encoder, stops the muxer and clears the flag. It
     * shares a lock with startEncoding.
     */
    public synchronized void onConnected(){
        liveEncoder.release();
        muxer.stop();
        publishing = false;
    }

    /**
     * Pauses only the encoder and leaves the muxer as it is. BaseLiveSession.pauseLive relies on
     * this.
     */
    public void onReconnecting(){
        if(publishing){
            liveEncoder.pause();
        }
    }
    /**
     * Applies the current adaptive bitrate again before resuming the encoder.
     */
    public void resume(){
        if(publishing){
            liveEncoder.setVideoBitrate(bitrate);
            liveEncoder.resume();
        }
    }

    private synchronized void addTrack(MediaFormat format) {
        if (videoTrackIndex == 100 && audioTrackIndex == 101)
            throw new IllegalStateException("FlvMuxer has started.");
        // A format counts as video when its MIME type starts with "video"; every other format
        // becomes the audio track.
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video")) {
            videoTrackIndex = muxer.addTrack(format);
            writeLog("trackIx=[" + videoTrackIndex + "],format=" + format);
        } else {
            audioTrackIndex = muxer.addTrack(format);
            writeLog("trackIx=[" + audioTrackIndex + "],format=" + format);
        }
    }

    /**
     * Resets the target bitrate to the maximum. This has to run before startPublish, because the
     * fps and bandwidth callbacks read config without a null check.
     */
    public void setConfig(LiveCategory config) {
        this.config = config;
        this.bitrate = config.bitrates.max;
        muxer.setVideoResolution(config.resolution.width, config.resolution.height);
        liveEncoder.setConfig(config);
    }

    public void setPublishListener(PublishListener publishListener) {
        this.publishListener = publishListener;
    }

    public void setLatencyListener(LatencyListener latencyListener) {
        this.latencyListener = latencyListener;
    }

    private void onConnectError(Exception e) {
        DebugLog.log("LivePublish", "handle connect exception, reconnect nums:" + reconnectCount);
        // After 9 completed reconnects, the next failure stops publishing; before that, another
        // reconnect is attempted. The listener gets onNetError either way, even when reconnect
        // ignores the failure.
        if (reconnectCount >= 9) {
            onDisconnect(e);
        } else {
            reconnect();
        }
        if (publishListener != null) {
            publishListener.onNetError("NetConnect", e);
        }
    }

    private void onDisconnect(Exception e) {
        // Takes effect only once, because stopInternal clears publishing and later failures then
        // do nothing here. The "disconnect" detail lets the session report this failure.
        if (publishing) {
            stopInternal();
            if (publishListener != null) {
                publishListener.onPublishError(this, "disconnect", e);
            }
        }

    }

    private static void writeLog(String log) {
        Logger.info("LivePublish", "====================" + log);
    }
}
