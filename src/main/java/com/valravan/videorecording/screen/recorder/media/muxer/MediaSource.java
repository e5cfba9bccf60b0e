/*
 * Base class for recording sources: it holds a listener and, optionally, a Handler, and turns
 * source events into listener callbacks. Each notify helper reads the listener under a lock. It
 * then posts the callback to the Handler's thread when one is set, or calls it on the current
 * thread otherwise. A finished flag, cleared by prepare and set by markFinished, lets stopAndWait
 * block until a stop completes. Subclasses override the lifecycle, sample and format hooks, which
 * do nothing by default.
 */
package com.valravan.videorecording.screen.recorder.media.muxer;

import android.media.MediaFormat;
import android.os.Handler;

import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;

public abstract class MediaSource {
    public interface MediaSourceListener {
        void onStarted(MediaSource source, boolean isAudio);

        void onStopped(MediaSource source, boolean isAudio);

        void onFormatChanged(MediaSource source, boolean isAudio, MediaFormat outputFormat);

        void onError(MediaSource source, boolean isAudio, Exception exception);

        /**
         * @return The track index for this source
         */
        int onFormatRequested(MediaSource source, boolean isAudio, MediaFormat outputFormat);

        void onSample(MediaSource source, boolean isAudio, MediaBuffer sample);

        void onReady(MediaSource source, boolean isAudio);
    }

    /**
     * Set by subclasses from the index returned by onFormatRequested; it is 0 until then.
     */
    protected int trackIndex;

    private MediaSourceListener listener;
    /**
     * Guarded by this object's monitor, which markFinished notifies and stopAndWait waits on.
     */
    private boolean finished = false;
    /**
     * Guards listener and handler so a callback sees a consistent pair.
     */
    private final Object lock = new Object();
    private Handler handler = null;

    /**
     * Clears finished so stopAndWait blocks again in a new recording cycle.
     */
    public boolean prepare() {
        finished = false;
        return true;
    }

    public void start() {

    }

    /**
     * The default marks the source finished at once. An override that skips markFinished leaves
     * stopAndWait blocked until markFinished runs.
     */
    public void stop() {
        markFinished();
    }

    public void pause() {

    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void resume() {

    }

    public void readSample(MediaBuffer buffer) {

    }

    public void disableAudio() {

    }

    public void enableAudio() {

    }

    public void setRotation(int rotation) {

    }

    public abstract boolean isAudio();

    /**
     * onRelease runs before the flag is set, so waiters wake only after the subclass cleanup.
     */
    protected final void markFinished() {
        onRelease();
        synchronized (this) {
            finished = true;
            this.notifyAll();
        }
    }

    protected void onRelease() {
    }

    /**
     * An interrupt ends the wait silently, even if the source has not finished.
     */
    public void stopAndWait() {
        stop();
        synchronized (this) {
            try {
                while (!finished) {
                    this.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public void setListener(MediaSourceListener listener) {
        setListener(listener, null);
    }

    /**
     * A handler without a looper is dropped, so callbacks then run on whichever thread raises
     * them.
     */
    public void setListener(MediaSourceListener listener, Handler handler) {
        synchronized (lock) {
            this.listener = listener;
            if (handler != null && handler.getLooper() != null) {
                this.handler = handler;
            } else {
                this.handler = null;
            }
        }
    }

    MediaSourceListener getListener() {
        synchronized (lock) {
            return listener;
        }
    }

    /**
     * The listener is read once, so a listener change during delivery does not affect this
     * callback.
     */
    protected void notifyStarted() {
        final MediaSourceListener listener = getListener();
        if (listener != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStarted(MediaSource.this, isAudio());
                    }
                });
            } else {
                listener.onStarted(this, isAudio());
            }
        }
    }

    protected void notifyStopped() {
        final MediaSourceListener listener = getListener();
        if (listener != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStopped(MediaSource.this, isAudio());
                    }
                });
            } else {
                listener.onStopped(this, isAudio());
            }
        }
    }

    protected void notifyError(final Exception exception) {
        final MediaSourceListener listener = getListener();
        if (listener != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(MediaSource.this, isAudio(), exception);
                    }
                });
            } else {
                listener.onError(this, isAudio(), exception);
            }
        }
    }

    protected void notifyFormatChanged(final MediaFormat outputFormat) {
        final MediaSourceListener listener = getListener();
        if (listener != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFormatChanged(MediaSource.this, isAudio(), outputFormat);
                    }
                });
            } else {
                listener.onFormatChanged(this, isAudio(), outputFormat);
            }
        }
    }

    /**
     * Called inline, it returns the listener's track index. With a handler, the request is posted
     * and 0 is returned at once, as it is when no listener is set.
     */
    protected int requestTrack(final MediaFormat outputFormat) {
        final MediaSourceListener listener = getListener();
        if (listener != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFormatRequested(MediaSource.this, isAudio(), outputFormat);
                    }
                });
            } else {
                return listener.onFormatRequested(this, isAudio(), outputFormat);
            }
        }
        return 0;
    }

    /**
     * Returns true when a listener took the sample, either posted or delivered; false tells the
     * caller the buffer still needs releasing.
     */
    protected boolean notifySample(final MediaBuffer sample) {
        final MediaSourceListener listener = getListener();
        if (listener != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSample(MediaSource.this, isAudio(), sample);
                    }
                });
            } else {
                listener.onSample(this, isAudio(), sample);
            }
            return true;
        }
        return false;
    }

    protected void notifyReady() {
        final MediaSourceListener listener = getListener();
        if (listener != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReady(MediaSource.this, isAudio());
                    }
                });
            } else {
                listener.onReady(MediaSource.this, isAudio());
            }
        }
    }

    /**
     * These defaults of 0 feed the encoding info that MediaMuxerWrapper writes into the temporary
     * file name.
     */
    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getFrameRate() {
        return 0;
    }

    public int getSampleRate() {
        return 0;
    }

    public int getChannelCount() {
        return 0;
    }
}
