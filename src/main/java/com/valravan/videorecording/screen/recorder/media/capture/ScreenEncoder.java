/*
 * Mirrors the screen straight into the codec's input surface through a virtual display, with no GL
 * stage. While encoding runs unpaused, a HandlerThread ticks every frameIntervalMs and calls
 * notifyInputQueued each time. Pausing cancels the ticks and tells the codec to drop input frames.
 * Output timestamps are replaced with wall-clock time minus total paused time, kept from going
 * backwards. The display and surface are released after the base class release.
 */
package com.valravan.videorecording.screen.recorder.media.capture;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.media.encoding.BaseEncoder;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.nio.ByteBuffer;

/**
 * Video encoder with surface input
 */
@TargetApi(21)
public class ScreenEncoder extends BaseEncoder {
    private final int densityDpi;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    private MediaProjection projection;

    private HandlerThread captureThread;
    private CaptureHandler captureHandler;
    private long frameIntervalMs;
    private long lastOutputPtsUs;
    private int prepareWidth = -1;
    private int prepareHeight = -1;

    /**
     * prepareWidth and prepareHeight are passed to configureSurface; the shorter constructor
     * passes -1 for both.
     */
    public ScreenEncoder(MediaProjection projection, int width, int height, int densityDpi, int bitRate, int frameRate, int prepareWidth, int prepareHeight) {
        super(width, height, bitRate, frameRate);
        this.lastOutputPtsUs = 0L;
        this.prepareWidth = prepareWidth;
        this.prepareHeight = prepareHeight;

        this.projection = projection;
        this.densityDpi = densityDpi;
    }

    public ScreenEncoder(MediaProjection projection, int width, int height, int densityDpi, int bitRate, int frameRate) {
        this(projection, width, height, densityDpi, bitRate, frameRate, -1, -1);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (surface != null) {
            surface.release();
        }
    }

    @Override
    protected boolean prepareCodec() {
        logMessage("prepare: ");
        try {
            // A null surface fails preparation before any display is created.
            surface = configureSurface(MediaFormat.MIMETYPE_VIDEO_AVC, prepareWidth, prepareHeight);
            if (surface == null) {
                MediaLog.logInfo("MediaScreenEncoder", "prepare error");
                return false;
            }

            virtualDisplay = projection.createVirtualDisplay(
                    "Capturing Display",
                    width,
                    height,
                    densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface,
                    null,
                    null);

            // The codec starts once the display is attached to its input surface. frameIntervalMs
            // is only set here, for example (long)33.33 = 33 ms at 30 fps, so onStarted relies on
            // a successful prepare.
            codec.start();
            frameIntervalMs = (long) (1000f / frameRate);

            logMessage("prepare finishing");

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            logMessage("prepare error");
            return false;
        }
    }

    @Override
    protected void onStarted() {
        captureThread = new HandlerThread("ScreenCaptureThread");
        captureThread.start();
        captureHandler = new CaptureHandler(captureThread.getLooper());
        captureHandler.removeCallbacksAndMessages(null);
        // The first tick comes one interval after start, and each tick reschedules the next in
        // CaptureHandler.
        captureHandler.sendEmptyMessageDelayed(0, frameIntervalMs);
    }

    @Override
    protected void onStopped() {
        MediaLog.logInfo("MediaScreenEncoder", "stopRecording:");
        captureHandler.removeCallbacksAndMessages(null);
        // quit ends the looper and drops its pending messages, so a later start builds a fresh
        // thread in onStarted.
        captureThread.quit();
    }

    @Override
    protected void onPaused() {
        captureHandler.removeCallbacksAndMessages(null);
        // "drop-input-frames" is MediaCodec's suspend parameter: while it is 1, the codec discards
        // surface input, in addition to the cancelled ticks.
        setParameter("drop-input-frames", 1);
    }

    @Override
    protected void onResumed() {
        // Clearing old ticks before scheduling ensures resume never leaves two tick chains
        // running.
        captureHandler.removeCallbacksAndMessages(null);
        captureHandler.sendEmptyMessageDelayed(0, frameIntervalMs);
        setParameter("drop-input-frames", 0);
    }

    @Override
    protected void queueOutput(int bufferIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // The codec's own timestamp is overwritten; every buffer, config buffers included, gets
        // the next wall-clock pts.
        info.presentationTimeUs = nextOutputPtsUs();

        super.queueOutput(bufferIndex, buffer, info);
    }


    /**
     * Stop encoder
     * <p>
     * Signals end of input to the encoder once.
     * </p>
     */
    @Override
    protected boolean shouldSendEosOnStop() {
        // signal EOS
        if (!inputEos) {
            MediaLog.logInfo("MediaScreenEncoder", "sending EOS to encoder");
            if (codec != null) {
                try {
                    // Surface-input codecs end input with signalEndOfInputStream. An
                    // IllegalStateException is printed and ignored, and inputEos is still set so
                    // the signal is not retried.
                    codec.signalEndOfInputStream();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            inputEos = true;
        }
        return true;
    }


    /**
     * Takes wall-clock microseconds minus total paused time; for example, 10000000 with 2000000
     * paused gives 8000000. A result below the last value is raised to it.
     */
    private long nextOutputPtsUs() {
        long pts;
        synchronized (stateLock) {
            long now = System.nanoTime() / 1000L;
            pts = now - totalPausedTimeUs;
        }
        if (pts < lastOutputPtsUs) {
            pts = lastOutputPtsUs;
        }
        lastOutputPtsUs = pts;

        return pts;
    }

    @Override
    protected boolean hasInputThread() {
        return false;
    }

    private class CaptureHandler extends Handler {
        CaptureHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (stateLock) {
                // Checking under stateLock means a tick that races with stop or pause does nothing
                // and does not reschedule, which ends the chain.
                if (!started || stopped || paused) {
                    return;
                }
                notifyInputQueued();
                sendEmptyMessageDelayed(0, frameIntervalMs);
            }
        }
    }
}
