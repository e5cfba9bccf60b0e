/*
 * Runs screen capture on its own thread. It builds a GlRenderer, whose input surface receives a
 * mirrored virtual display. It then repeatedly waits out the frame interval, waits for a display
 * frame, draws it and reports a nanoTime stamp through CaptureCallback. stop, pause and resume
 * come from other threads: they set volatile flags under lock and wake the loop with notifyAll.
 * onStart fires first and onFrame fires per drawn frame. A failure sends onError at once. A clean
 * exit sends onStop only after the renderer, display and sources are released.
 */
package com.valravan.videorecording.screen.recorder.media.capture;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.SystemClock;

import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItemList;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

class CaptureTask implements Runnable {

    public interface CaptureCallback {

        void onStart(CaptureTask task);

        void onFrame(CaptureTask task, long timeNs);

        void onError(CaptureTask task, Exception error);

        void onStop(CaptureTask task);
    }

    private CaptureCallback callback;
    private int width;
    private int height;
    private final int densityDpi;
    /**
     * Pacing uses frameIntervalMs, which is capped at maxIntervalMs. For example, 30 fps gives
     * (long)(1000/30f) = 33 ms, while 2 fps gives 500 ms, capped to 200.
     */
    private int frameRate = -1;
    private long frameIntervalMs;
    private final Object lock = new Object();
    /**
     * Caps the pacing interval, and after the first frame it also bounds how long the loop waits
     * for a new display frame.
     */
    private long maxIntervalMs = 200;

    private TimelineIndex frameSource;
    private TimedItemList backgroundSource;
    private boolean filterEnabled = false;
    private int rotation = 0;

    private MediaProjection projection;
    private volatile boolean stopRequested = false;
    private volatile boolean paused = false;
    private volatile boolean keyFrameRequested = false;

    private long lastFrameTimeMs = -1;

    CaptureTask(MediaProjection projection, int width, int height, int densityDpi, int frameRate) {
        this.projection = projection;
        this.densityDpi = densityDpi;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        frameIntervalMs = Math.min((long) (1000f / frameRate), maxIntervalMs);
    }

    void setFrameSource(TimelineIndex frameSource) {
        this.frameSource = frameSource;
    }

    void setBackgroundSource(TimedItemList backgroundSource) {
        this.backgroundSource = backgroundSource;
    }

    void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
    }

    void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * stopRequested is cleared before the new thread runs run(), so a stop issued before start
     * does not keep the loop from running.
     */
    public void start() {
        stopRequested = false;
        new Thread(this, "ScreenCaptureTask").start();
    }

    /**
     * Notifying under lock wakes a loop blocked in waitForNextFrame, whether it is paused or
     * waiting out the interval, so it can leave promptly.
     */
    public void stop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    public void pause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /**
     * The flag is read once per frame and handed to the renderer, so it stays in effect for every
     * frame until cancelKeyFrame.
     */
    public void requestKeyFrame() {
        keyFrameRequested = true;
    }

    public void cancelKeyFrame() {
        keyFrameRequested = false;
    }

    public void setCallback(CaptureCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            if (callback != null) {
                callback.onStart(this);
            }
        } catch (Exception ex) {
            notifyError(new Exception("ScreenCaptureTask onStart error", ex));
            return;
        }

        boolean hasError = false;

        // Declared outside the try so the cleanup below can release whatever was created before a
        // failure.
        VirtualDisplay virtualDisplay = null;
        GlRenderer glRenderer = null;

        try {
            glRenderer = new GlRenderer(width, height);
            glRenderer.setFilterEnabled(filterEnabled);
            glRenderer.setFrameSource(frameSource);
            glRenderer.setBackgroundSource(backgroundSource);

            // The display renders into the renderer's input surface, so the renderer must exist
            // before the display is created.
            virtualDisplay = projection.createVirtualDisplay(
                    "Capturing Display",
                    width,
                    height,
                    densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    glRenderer.getInputSurface(),
                    null,
                    null);
            MediaLog.logInfo("sct", "screen capture loop:display=" + virtualDisplay);
        } catch (Exception ex) {
            // An init failure skips the loop and onStop, but the release steps below still run for
            // anything already created.
            hasError = true;
            stopRequested = true;
            notifyError(new Exception("ScreenCaptureTask init resource error", ex));
        }

        if (!hasError) {
            // -1 makes timeUntilNextFrame return 0, so the first frame is not delayed by pacing.
            lastFrameTimeMs = -1;
            boolean firstFrame = true;
            while (!stopRequested) {
                try {
                    if (waitForNextFrame()) {
                        // the first frame waits without a time limit
                        long timeoutMs = firstFrame ? -1 : timeUntilKeepAlive();

                        // After the first frame, the wait is bounded by what remains of
                        // maxIntervalMs since the last frame; for example, 150 ms elapsed gives a
                        // 50 ms timeout.
                        glRenderer.awaitFrame(timeoutMs);

                        // Recorded here so that pacing is measured from when the frame arrived,
                        // not from when drawing finished.
                        lastFrameTimeMs = SystemClock.elapsedRealtime();

                        long timeNs = System.nanoTime();
                        // Rotation and the key-frame flag are passed before each draw, so the
                        // latest values from setRotation and requestKeyFrame apply to this frame.
                        glRenderer.setRotation(rotation);
                        glRenderer.setKeyFrameRequested(keyFrameRequested);
                        glRenderer.drawFrame(0L);
                        if (callback != null) {
                            callback.onFrame(this, timeNs);
                        }

                        firstFrame = false;
                    }
                } catch (Exception ex) {
                    hasError = true;
                    notifyError(new Exception("ScreenCaptureTask work error", ex));
                    break;
                }
            }
        }

        // Cleanup runs in this order: renderer, display, then the shared sources, and only then
        // onStop, so the callback runs after all capture resources are gone.
        if (glRenderer != null) {
            glRenderer.release();
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
        }

        if (frameSource != null) {
            frameSource.clear();
        }

        if (backgroundSource != null) {
            backgroundSource.clear();
        }

        try {
            // onStop is skipped after any error because onError has already been sent.
            if (!hasError && callback != null) {
                callback.onStop(this);
            }
        } catch (Exception ex) {
            notifyError(new Exception("ScreenCaptureTask onStop error", ex));
        }
    }

    private void notifyError(Exception e) {
        if (callback != null) {
            callback.onError(this, e);
        }
    }

    /**
     * Blocks while paused, then waits until frameIntervalMs has passed since the last frame. The
     * remaining time is recomputed after each wake, because stop, pause and resume all notify the
     * same lock. It returns false on stop, pause or interrupt, so the loop rechecks its condition
     * instead of drawing.
     */
    private boolean waitForNextFrame() {
        try {
            if (!stopRequested && paused) {
                if (paused) {
                    // Clearing the last frame time lets the first frame after resume go out
                    // without a pacing delay.
                    lastFrameTimeMs = -1;
                }
                synchronized (lock) {
                    while (!stopRequested && paused) {
                        lock.wait();
                    }
                }
            }
            long timeMs = timeUntilNextFrame();
            if (!stopRequested && timeMs > 0) {
                synchronized (lock) {
                    while (!stopRequested) {
                        timeMs = timeUntilNextFrame();
                        if (timeMs <= 0) {
                            break;
                        }
                        lock.wait(timeMs);
                    }
                }
            }
            if (stopRequested) {
                return false;
            }
            // A pause that arrived during the interval wait skips this frame; the next call then
            // blocks in the pause section.
            if (paused) {
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Gives the milliseconds left before the next draw; for example, a 33 ms interval with 10 ms
     * elapsed gives 23. It gives 0 when no frame has been drawn yet or the interval has already
     * passed.
     */
    private long timeUntilNextFrame() {
        if (lastFrameTimeMs != -1) {
            long elapsed = SystemClock.elapsedRealtime() - lastFrameTimeMs;
            return Math.max(0, frameIntervalMs - elapsed);
        } else {
            return 0;
        }
    }

    /**
     * Uses the same computation against maxIntervalMs; for example, 120 ms elapsed gives 80, and
     * it gives 0 when no frame has been recorded.
     */
    private long timeUntilKeepAlive() {
        if (lastFrameTimeMs != -1) {
            long elapsed = SystemClock.elapsedRealtime() - lastFrameTimeMs;
            return Math.max(0, maxIntervalMs - elapsed);
        } else {
            return 0;
        }
    }
}
