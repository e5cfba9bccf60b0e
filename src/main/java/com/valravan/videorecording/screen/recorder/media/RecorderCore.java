/*
 * Keeps the recording settings set through its setters and builds a session from them when
 * startRecording runs. Encoder level 2 builds a ScreenRecorder; levels 0 and 1 build a
 * MediaMuxerWrapper with a GlEncoder or ScreenEncoder video source and, when unmuted, an
 * AudioEncoder. Events from either session flow through recorderCallback or stableCallback into
 * the notify methods, which forward them to the RecordCallback and TimeListener. Completion, stop
 * and failure clear recording, and completion and stop also empty the filter list. Stop, cancel
 * and release end whichever session is active and null its reference.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.media.encoder.audio.AudioEncoder;
import com.valravan.videorecording.screen.recorder.media.capture.GlEncoder;
import com.valravan.videorecording.screen.recorder.media.capture.ScreenEncoder;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaMuxerWrapper;
import com.valravan.videorecording.screen.recorder.media.util.AudioRecordWrapper;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns one recording at a time: either a MediaMuxerWrapper with GL or screen video plus optional
 * audio, or a ScreenRecorder at encoder level 2. recording is the guard for start and stop.
 */
final class RecorderCore {

    /**
     * Frames for level-0 sessions are drawn through a TimelineIndex built over this list at start.
     * The list is emptied after each completion or stop, so filters must be added again before the
     * next start.
     */
    private List<TimelineItem> filters = new ArrayList<>();
    private Context context;
    private RecordHandler.RecordCallback callback;
    private RecordHandler.TimeListener timeListener;
    private RecordHandler.AdvancedListener advancedListener;
    /**
     * Set only for encoder level 2. recorder is set for the other levels, so at most one of the
     * two exists per session.
     */
    private ScreenRecorder stableRecorder;
    private MediaMuxerWrapper recorder;

    private boolean muted = false;
    /**
     * Set true before a start is attempted, so a repeated start is ignored until a stop,
     * completion or failure clears it.
     */
    private boolean recording = false;
    private boolean filterEnabled;
    private int bitrate;
    private int frameRate;
    private int sampleRate;
    private int width;
    private int height;
    /**
     * Read only when a session starts. Changing it mid-recording affects the next session.
     */
    private int encoderLevel = 0;
    /**
     * Reset to 0 by every stop, so each session starts unrotated unless set again.
     */
    private int orientation = 0;
    /**
     * Starts at 100. Any other value pins orientation to 0, see setVolume and setOrientation.
     */
    private int volume = 100;
    private String outputPath;
    private boolean soundEnabled = false;

    RecorderCore(Context context) {
        this.context = context;
    }

    /**
     * Has no overridden methods. It is attached to the GlEncoder only when an AdvancedListener has
     * been set.
     */
    private GlEncoder.Listener advancedCallback = new GlEncoder.Listener() {
    };

    /**
     * Maps muxer events to the notify methods. onAllStopped is deliberately silent; callers learn
     * of the end through onStopped or onComplete.
     */
    private MediaMuxerWrapper.MuxerListener recorderCallback = new MediaMuxerWrapper.MuxerListener() {
        @Override
        public void onStart() {
            notifyStarted();
        }

        @Override
        public void onComplete(String outputPath, long durationMsec, Exception e) {
            notifyComplete(outputPath, durationMsec, e);
        }

        @Override
        public void onProgress(long presentationTimeMsec, boolean isAudio) {
            // Only video progress produces a tick.
            if (isAudio) return;
            notifyTick(presentationTimeMsec);
        }

        @Override
        public void onAllStopped() {
        }

        @Override
        public void onStopped() {
            notifyStopped();
        }

        @Override
        public void onPaused() {
            notifyPaused();
        }

        @Override
        public void onResumed() {
            notifyResumed();
        }
    };

    /**
     * Maps ScreenRecorder events to the same notify methods used by the muxer session.
     */
    private ScreenRecorder.RecorderCallback stableCallback = new ScreenRecorder.RecorderCallback() {
        @Override
        public void onStart(ScreenRecorder screenRecorder) {
            notifyStarted();
        }

        @Override
        public void onPause(ScreenRecorder screenRecorder) {
            notifyPaused();

        }

        @Override
        public void onResume(ScreenRecorder screenRecorder) {
            notifyResumed();
        }

        @Override
        public void onTick(long presentationTimeMsec) {
            notifyTick(presentationTimeMsec);
        }

        // The stable recorder supplies no duration, so completion is reported with the configured
        // outputPath and 0.
        @Override
        public void onStop(ScreenRecorder screenRecorder) {
            notifyComplete(outputPath, 0, null);
        }

        // An error goes through failWithError, which stops the session before reporting completion
        // with the exception.
        @Override
        public void onError(ScreenRecorder screenRecorder, Exception e) {
            failWithError(e);
        }
    };

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Only a live muxer session picks up the change. The stable recorder reads muted once at
     * start.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;

        if (recorder != null) {
            recorder.setAudioOn(!muted);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * The stored size is changed at once by resizeToScreen, so getSize can return different
     * numbers from those passed here.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        resizeToScreen();
    }

    public Size getSize() {
        return new Size(width, height);
    }

    public void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Guarded by recording, so a call during an active session does nothing and the listener is
     * left untouched.
     */
    public void startRecording(MediaProjection projection, AudioRecordWrapper listener) {
        if (recording) return;
        startRecordingInternal(projection, listener);
    }

    public void stopRecord() {
        doStopRecord();
    }

    /**
     * Like doStopRecord, but the muxer session is cancelled rather than asked to stop its sources.
     */
    public void stopCapture() {
        if (!recording) return;
        recording = false;
        orientation = 0;
        if (recorder != null) {
            recorder.cancel();
            recorder = null;
        }
        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * True only while recording and paused.
     */
    public boolean isPaused() {
        return recording && (
                (recorder != null && recorder.isPaused())
                        || (stableRecorder != null && stableRecorder.isPaused()));
    }

    /**
     * Forwards to whichever session exists. With none, nothing happens and no callback fires.
     */
    public void pause() {
        if (recorder != null) {
            recorder.pause();
        }
        if (stableRecorder != null) {
            stableRecorder.pause();
        }
    }

    public void resume() {
        if (recorder != null) {
            recorder.resume();
        }
        if (stableRecorder != null) {
            stableRecorder.resume();
        }
    }

    /**
     * While volume is not 100, orientation is held at 0.
     */
    public synchronized void setVolume(int volume) {
        this.volume = volume;
        if (this.volume != 100) {
            orientation = 0;
        }
    }

    /**
     * Synchronized with setVolume because volume arrives on the caller's thread and orientation on
     * the record thread. With volume 80, setOrientation(90) stores 0 and passes 0 to a running
     * muxer session.
     */
    public synchronized void setOrientation(int orientation) {
        if (volume != 100) {
            orientation = 0;
        }
        this.orientation = orientation;
        if (recorder != null) {
            recorder.setOrientation(orientation);
        }
    }

    /**
     * Ends the active session without changing recording and without any callback from this method
     * itself.
     */
    public void release() {
        MediaLog.logInfo("CaptureCore", "release");
        if (recorder != null) {
            recorder.stopSources();
            recorder = null;
        }
        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    /**
     * Any level not in supportedLevels throws, leaving the previous level in place.
     */
    public void setEncoderLevel(int level) {
        for (int supported : RecordHandler.supportedLevels) {
            if (level == supported) {
                this.encoderLevel = level;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported encoder level " + level);
    }

    public void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    /**
     * Keeps the short side of the requested size and recomputes the long side from the screen's
     * aspect ratio, in the orientation the request implies.
     */
    private void resizeToScreen() {
        // resize video size to the screen's aspect ratio
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mWindowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getRealMetrics(dm);
        int screenLong = Math.max(dm.widthPixels, dm.heightPixels);
        int screenShort = Math.min(dm.widthPixels, dm.heightPixels);
        // On a 2340x1080 screen the ratio is about 2.1667. setSize(1280, 720) takes this branch:
        // width becomes (int)(720 × 2.1667) = 1560. setSize(720, 1280) instead makes height 1560.
        if (width >= height) {
            width = (int) (height * (screenLong * 1.0f / screenShort));
        } else {
            height = (int) (width * (screenLong * 1.0f / screenShort));
        }
        // align width and height to 16 pixels
        width = (width + 15) & ~15;
        // Rounds up to the next multiple of 16: 1560 becomes 1568, while 720 stays 720, giving
        // 1568x720.
        height = (height + 15) & ~15;
        MediaLog.logInfo("CaptureCore",
                "resize to [" + width + "x" + height + "] based on screen size [" +
                        screenLong + "x" + screenShort + "]");
    }

    /**
     * Any failure, whether a thrown exception or a prepare returning false, ends in failWithError
     * with the session torn down and the listener released.
     */
    private void startRecordingInternal(MediaProjection projection, AudioRecordWrapper listener) {
        // Set first so that failWithError's doStopRecord runs its cleanup instead of returning
        // early.
        recording = true;

        RuntimeException exception = null;
        try {
            // The display density is passed to whichever video source is built.
            DisplayMetrics dpiMetrics = context.getResources().getDisplayMetrics();
            int dpi = dpiMetrics.densityDpi;
            if (encoderLevel == 2) {
                MediaLog.logInfo("CaptureCore", "start stable recording");
                boolean hasAudio = listener != null;

                if (listener != null) {
                    // The stable session does not use this audio source, so it is released here.
                    // Audio is only enabled there when not muted and a listener was given.
                    listener.release();
                }

                stableRecorder = new ScreenRecorder(projection, width, height, dpi, bitrate, frameRate);
                stableRecorder.setPath(outputPath);
                stableRecorder.setAudioEnabled(!muted && hasAudio);
                stableRecorder.setListener(stableCallback);
                // A false prepare falls out of the branch to the generic failure below.
                if (stableRecorder.prepare()) {
                    stableRecorder.start();
                    return;
                }
            } else {
                // Output settings are applied before any source is added. Interleaving follows
                // soundEnabled.
                recorder = new MediaMuxerWrapper(recorderCallback);
                recorder.setOutputPath(outputPath);
                recorder.setFastStart(false);
                recorder.setFlushOnStop(true);
                recorder.setInterleaved(soundEnabled);

                // Level 0 builds the GL path with filters, and level 1 the plain screen encoder;
                // level 2 was handled above.
                if (encoderLevel == 0) {
                    MediaLog.logInfo("CaptureCore", "start advanced recording");
                    GlEncoder vEncoder = new GlEncoder(projection, width, height, dpi, bitrate, frameRate);
                    vEncoder.setFrameSource(new TimelineIndex(filters));
                    vEncoder.setFilterEnabled(filterEnabled);
                    // An AdvancedListener with no methods of its own only decides whether the GL
                    // encoder gets advancedCallback.
                    if (advancedListener != null) {
                        vEncoder.setListener(advancedCallback);
                    }
                    recorder.addSource(vEncoder);
                } else {
                    MediaLog.logInfo("CaptureCore", "start default recording");
                    ScreenEncoder vEncoder = new ScreenEncoder(projection, width, height, dpi, bitrate, frameRate);
                    recorder.addSource(vEncoder);
                }
                // Audio is encoded only when not muted. Otherwise the capture is released,
                // because nothing else frees it.
                if (!muted && listener != null) {
                    AudioEncoder aEncoder = new AudioEncoder(listener);
                    recorder.addSource(aEncoder);
                } else if (listener != null) {
                    // no audio track created, release audio capture here
                    listener.release();
                }

                // An orientation set before start is applied here. 0 needs no call.
                if (orientation != 0) {
                    recorder.setOrientation(orientation);
                }

                // Audio state is applied after prepare and before recording begins, so the first
                // samples already follow muted.
                if (recorder.prepare()) {
                    recorder.setAudioOn(!muted);
                    recorder.startRecording();
                    return;
                }
            }
            // Reached only when prepare returned false, since each success path returns.
            exception = new RuntimeException("startRecord fail");
        } catch (Exception e) {
            MediaLog.logThrowable("CaptureCore", "startScreenRecord:", e);
            // Any checked or unchecked failure is wrapped so callers receive a RuntimeException
            // with the original as its cause.
            exception = new RuntimeException("startRecord fail", e);
        }

        // Releases the audio source on every failure path, since no session will own it.
        if (listener != null) {
            listener.release();
        }

        // Delivered through onComplete with a null path, not thrown to the record thread.
        failWithError(exception);
    }

    public void addFilter(TimelineItem filter) {
        filters.add(filter);
    }

    public void clearFilters() {
        filters.clear();
    }

    /**
     * The recording check makes repeated stops harmless. The session's own callbacks report the
     * end afterwards.
     */
    private void doStopRecord() {
        if (!recording) return;

        MediaLog.logInfo("CaptureCore", "stopRecord");
        recording = false;
        orientation = 0;

        if (recorder != null) {
            recorder.stopSources();
            recorder = null;
        }

        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    private void resetFilters() {
        filters.clear();// clear filters explicitly
    }

    private void notifyStarted() {
        if (callback != null) {
            callback.onStarted();
        }
    }

    /**
     * recording is cleared before the callback runs. Filters are cleared after it, so the callback
     * can still see them.
     */
    private void notifyComplete(String outputPath, long durationMsec, Exception e) {
        recording = false;
        if (callback != null) {
            callback.onComplete(outputPath, durationMsec, e);
        }
        resetFilters();
    }

    /**
     * Ends the session for callers the same way completion does, minus the path and duration.
     */
    private void notifyStopped() {
        recording = false;
        if (callback != null) {
            callback.onStopped();
        }
        resetFilters();
    }

    private void notifyPaused() {
        if (callback != null) {
            callback.onPaused();
        }
    }

    private void notifyResumed() {
        if (callback != null) {
            callback.onResumed();
        }
    }

    /**
     * Stops first so that no session is left running when onComplete(null, 0, e) arrives.
     */
    private void failWithError(Exception e) {
        doStopRecord();
        notifyComplete(null, 0, e);
    }

    /**
     * Fed only by video progress from the muxer session and by the stable recorder's ticks.
     */
    private void notifyTick(long presentationTimeMsec) {
        if (timeListener != null) {
            timeListener.onTick(presentationTimeMsec);
        }
    }

    public void setCallback(RecordHandler.RecordCallback callback) {
        this.callback = callback;
    }

    public void setTimeListener(RecordHandler.TimeListener timeListener) {
        this.timeListener = timeListener;
    }

    public void setAdvancedListener(RecordHandler.AdvancedListener listener) {
        this.advancedListener = listener;
    }
}
