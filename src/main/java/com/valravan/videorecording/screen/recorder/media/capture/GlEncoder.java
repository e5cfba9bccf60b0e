/*
 * Encodes screen video by drawing into MediaCodec's input surface from a CaptureTask thread. On
 * that thread, the capture callback wraps the surface in a Muxer. For each frame it sets a
 * presentation time from adjustPtsMs, swaps buffers and notifies the base class. The encoder
 * lifecycle hooks forward start, stop, pause, resume and key-frame requests to the task.
 * sourceActive, guarded by stateLock, ties the two threads together: onRelease waits until the
 * callback's onStop or onError clears it. Output buffers feed frame statistics, which are logged
 * and reported at release.
 */
package com.valravan.videorecording.screen.recorder.media.capture;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;

import com.valravan.videorecording.screen.recorder.media.gles.Muxer;
import com.valravan.videorecording.screen.recorder.media.encoding.SurfaceEncoder;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItemList;
import com.valravan.videorecording.screen.recorder.media.report.ErrorReporter;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;
import com.valravan.videorecording.screen.recorder.media.util.DeviceUtil;
import com.valravan.videorecording.screen.recorder.media.util.ExceptionUtil;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.nio.ByteBuffer;

/**
 * Video encoder with surface input
 */
@TargetApi(21)
public class GlEncoder extends SurfaceEncoder {

    public interface Listener {

    }

    private Listener encoderListener;

    /**
     * Statistics gathered in queueOutput from non-config output buffers and reported once in
     * onRelease.
     */
    private long syncFrameCount = 0;
    private long durationMs = 0;
    private long firstPtsUs = -1;
    private long frameCount = 0;
    private long lastOutputPtsUs = -1;
    /**
     * Set by the capture thread's onStart and cleared by its onStop or onError; onRelease waits on
     * it under stateLock.
     */
    private volatile boolean sourceActive = false;
    private final CaptureTask captureTask;
    private final TimingState timing = new TimingState();

    public GlEncoder(MediaProjection projection, int width, int height, int densityDpi, int bitRate, int frameRate) {
        this(projection, width, height, densityDpi, bitRate, frameRate, -1, -1);
    }

    public GlEncoder(MediaProjection projection, int width, int height, int densityDpi, int bitRate, int frameRate, int scaleWidth, int scaleHeight) {
        super(width, height, bitRate, frameRate, scaleWidth, scaleHeight);
        // The task is only built here; its thread starts in onStarted.
        captureTask = new CaptureTask(projection, width, height, densityDpi, frameRate);
        captureTask.setCallback(captureCallback);
    }

    public void setFrameSource(TimelineIndex frameSource) {
        captureTask.setFrameSource(frameSource);
    }

    public void setBackgroundSource(TimedItemList backgroundItems) {
        captureTask.setBackgroundSource(backgroundItems);
    }

    public void setFilterEnabled(boolean enabled) {
        captureTask.setFilterEnabled(enabled);
    }

    public void setVideoBitrate(int vb) {
        // A zero or negative value falls back to the base class bitRate; for example,
        // setVideoBitrate(0) reapplies the constructor bitrate.
        setParameter(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, vb <= 0 ? bitRate : vb);
    }

    @Override
    protected void onRelease() {
        // Stops the capture thread first, then waits for onStop or onError to clear sourceActive.
        // The eglInput that draws into the surface must be gone before the base class releases the
        // surface.
        captureTask.stop();
        synchronized (stateLock) {
            stopped = true;
            stateLock.notifyAll();
            // On interrupt the wait ends and release continues without waiting any further.
            try {
                while (sourceActive) {
                    stateLock.wait();
                }
            } catch (InterruptedException ex) {
            }
        }
        super.onRelease();

        // Builds an underscore-joined label from the frame rate, measured fps, frame count,
        // manufacturer, model, duration in ms and key-frame count. For example, 150 frames over
        // 5000 ms gives 150/5.0 = 30.0 fps; with zero duration the fps slot is -1.
        StringBuffer sb = new StringBuffer();
        sb.append(frameRate).append("_");
        sb.append(durationMs != 0 ? ((frameCount / (durationMs / 1000f))) : -1).append("_");
        sb.append(frameCount).append("_");
        sb.append(DeviceUtil.getManufacturer()).append("_");
        sb.append(DeviceUtil.getModel()).append("_");
        sb.append(durationMs).append("_");
        sb.append(syncFrameCount);
        String tag = "record_v_framerate_test";
        String label = sb.toString();
        MediaLog.logInfo("MediaScreenGLEncoder", "label:" + label);
        ErrorReporter.report("media_sdk", tag, label);
    }

    @Override
    protected void onStarted() {
        captureTask.start();
    }

    @Override
    protected void onStopped() {
        MediaLog.logInfo("MediaScreenGLEncoder", "stopRecording:");
        captureTask.stop();
    }

    @Override
    protected void onPaused() {
        captureTask.pause();
    }

    @Override
    protected void onResumed() {
        // Clearing the last capture time makes adjustPtsMs use a nominal one-frame step for the
        // first frame after resume, instead of a gap that spans the pause.
        lastCapturePtsMs = -1;
        captureTask.resume();
    }

    @Override
    protected void onSuspended() {
        captureTask.requestKeyFrame();
    }

    @Override
    protected void onUnsuspended() {
        captureTask.cancelKeyFrame();
    }

    @Override
    protected void queueOutput(int bufferIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Codec config buffers carry no frame, so they are left out of the counts and pts checks.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            frameCount++;
            if (firstPtsUs < 0) {
                firstPtsUs = info.presentationTimeUs;
            }
            // Duration is measured from the first frame's pts; for example, a pts 5000000 us after
            // the first gives 5000 ms.
            durationMs = (info.presentationTimeUs - firstPtsUs) / 1000L;
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                syncFrameCount++;
            }
            // A jump larger than PTS_ERROR_US between consecutive output frames is reported, at
            // most once per encoder.
            if (lastOutputPtsUs != -1 && Math.abs(info.presentationTimeUs - lastOutputPtsUs) > PTS_ERROR_US) {
                reportBufferPtsError(lastOutputPtsUs, info.presentationTimeUs);
            }
            lastOutputPtsUs = info.presentationTimeUs;
        }
        super.queueOutput(bufferIndex, buffer, info);
    }

    @Override
    public void setRotation(int rotation) {
        captureTask.setRotation(rotation);
    }

    @Override
    protected void readFormat(MediaFormat fmt) {
        super.readFormat(fmt);
    }

    /*
     * presentationTime => pts
     */
    private long basePtsMs = -1;
    /**
     * basePtsMs holds the last pts handed out and lastCapturePtsMs the previous capture value; -1
     * in either means no frame yet.
     */
    private long lastCapturePtsMs = -1;
    /**
     * Each flag limits its kind of pts report to one per encoder instance.
     */
    private boolean firstFrameErrorReported = false;
    private boolean captureErrorReported = false;
    private boolean bufferErrorReported = false;
    private static final long PTS_ERROR_US = 3_000_000;

    /**
     * Screen capture callback
     */
    private CaptureTask.CaptureCallback captureCallback = new CaptureTask.CaptureCallback() {

        private Muxer eglInput;

        /**
         * Screen capture is started, initialize eglInput
         *
         * @param source capture thread instance
         */
        @Override
        public void onStart(CaptureTask source) {
            // Set under stateLock so that onRelease cannot miss the running source and release the
            // surface too early.
            synchronized (stateLock) {
                sourceActive = true;
            }
            // The eglInput wraps the encoder input surface and is made current on this capture
            // thread; all later drawing must happen on the same thread.
            eglInput = new Muxer(surface);
            eglInput.makeCurrent();
        }

        /**
         * Screen capture is stopped, release eglInput
         *
         * @param source capture thread instance
         */
        @Override
        public void onStop(CaptureTask source) {
            if (eglInput != null) {
                eglInput.release();
                eglInput = null;
            }
            synchronized (stateLock) {
                sourceActive = false;
                stateLock.notifyAll();
            }
        }

        /**
         * Error occurred in capture thread
         *
         * @param source capture thread instance
         * @param e      error instance
         */
        @Override
        public void onError(CaptureTask source, Exception e) {
            // The encoder learns of the failure first; then the Muxer is released and sourceActive
            // is cleared so a waiting onRelease can proceed.
            GlEncoder.this.onError(e);
            if (eglInput != null) {
                eglInput.release();
                eglInput = null;
            }
            synchronized (stateLock) {
                sourceActive = false;
                stateLock.notifyAll();
            }
        }

        /**
         * Capture a frame
         *
         * @param source   capture thread instance
         * @param tsNanos time stamp of the frame
         */
        @Override
        public void onFrame(CaptureTask source, long tsNanos) {
            // Frames are dropped once the encoder is stopped, either stream end has been reached,
            // or the Muxer is gone.
            if (stopped || eglInput == null || inputEos || outputEos) {
                return;
            }

            if (eglInput != null) {
                long ptsMs = adjustPtsMs(tsNanos);
                eglInput.setPresentationTime(ptsMs * 1000L);
                // swapBuffers submits the drawn frame to the encoder surface, and
                // notifyInputQueued tells the base class that input arrived.
                eglInput.swapBuffers();
                notifyInputQueued();
            }
        }
    };

    /**
     * Builds a pts that never goes backwards by adding each capture's step to the previous output.
     * For example, tsNanos 1000000000 first gives 1000000. A later 1033000000 adds a step of 33000
     * and gives 1033000. If the step is negative, the previous value is kept.
     */
    private long adjustPtsMs(long tsNanos) {
        long pts;
        synchronized (stateLock) {
            // tsNanos is divided by 1000; for example, 2000000000 gives 2000000.
            long tsMs = tsNanos / 1000;
            if (tsMs < 0) {
                // A negative value is reported once, noting whether it came on the first frame.
                reportFirstFrameError(tsMs, basePtsMs == -1);
            }
            if (basePtsMs == -1) {
                // record first video pts
                basePtsMs = tsMs;
                pts = tsMs;
            } else {
                long dur;
                if (lastCapturePtsMs == -1) {
                    // With no previous capture after start or resume, a nominal step is used; at
                    // 30 fps it is 1000000/30 = 33333.
                    dur = 1000_000L / frameRate;
                } else {
                    dur = tsMs - lastCapturePtsMs;
                }
                pts = basePtsMs + dur;
            }
            // pts - basePtsMs equals the step just added, so this reports any single step larger
            // than PTS_ERROR_US.
            if (Math.abs(pts - basePtsMs) > PTS_ERROR_US) {
                reportCapturePtsError(lastCapturePtsMs, tsMs, basePtsMs, pts);
            }
            lastCapturePtsMs = tsMs;
        }
        // Clamping to the previous output keeps pts non-decreasing when a timestamp arrives
        // earlier than the one before it.
        if (pts < basePtsMs) {
            pts = basePtsMs;
        }
        basePtsMs = pts;
        return pts;
    }

    public void setListener(Listener listener) {
        this.encoderListener = listener;
    }

    private void reportFirstFrameError(long pts, boolean first) {
        if (firstFrameErrorReported) {
            return;
        }
        firstFrameErrorReported = true;
        ErrorReporter.report(new ExceptionUtil.PTSErrorException("video pts " + pts + " error, first frame:" + first));
    }

    private void reportCapturePtsError(long last, long pts, long basePts, long out) {
        if (captureErrorReported) {
            return;
        }
        captureErrorReported = true;
        ErrorReporter.report(new ExceptionUtil.PTSErrorException("video capture pts error: " + last + "/" + pts + " " + basePts + "/" + out + " " + (pts - last) / 1000));
    }

    private void reportBufferPtsError(long last, long pts) {
        if (bufferErrorReported) {
            return;
        }
        bufferErrorReported = true;
        ErrorReporter.report(new ExceptionUtil.PTSErrorException("video buffer pts error: " + last + "/" + pts + " " + (pts - last) / 1000));
    }

    @Override
    protected boolean hasInputThread() {
        // Input arrives from the capture thread through onFrame, which calls notifyInputQueued
        // itself.
        return false;
    }
}
