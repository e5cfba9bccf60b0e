/*
 * Wraps RecorderCore behind a message queue. Each state-changing request becomes a Message code
 * posted to a Handler on the instance's own HandlerThread, and handleMessage unpacks it and calls
 * the matching private …OnThread or apply… method there. Configuration setters, listener
 * registration and the state getters call the core directly. A start carries its projection and
 * audio source in a RecordRequest. requestRelease drops pending work and ends with the thread
 * quitting, after which queued requests are no longer handled.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.util.AudioRecordWrapper;
import com.valravan.videorecording.screen.recorder.media.util.Size;

/**
 * Runs start, stop, pause, resume, release and the muted and orientation changes on a dedicated
 * HandlerThread, in the order they were posted. All other setters go straight to RecorderCore on
 * the caller's thread.
 */
public class RecordHandler implements Handler.Callback {
    /**
     * Message codes switched on in handleMessage. Only their distinctness matters, not their
     * numeric order.
     */
    private static final int MSG_RECORDER_SET_ORIENTATION = 8;
    private static final int MSG_RECORDER_START = 2;
    private static final int MSG_RECORDER_STOP = 3;
    private static final int MSG_RECORDER_PAUSE = 4;
    private static final int MSG_RECORDER_RESUME = 5;
    private static final int MSG_RECORDER_STOP_CAPTURE = 6;
    private static final int MSG_RECORDER_RELEASE = 7;
    private static final int MSG_RECORDER_SET_MUTED = 1;
    /**
     * The only values RecorderCore.setEncoderLevel accepts. 2 selects ScreenRecorder, 0
     * GlEncoder, and 1 ScreenEncoder.
     */
    public static final int[] supportedLevels = new int[]{0, 1, 2};

    /**
     * Started in the constructor and quit only by releaseOnThread, so each instance keeps a live
     * thread until a release is processed.
     */
    private HandlerThread thread;
    /**
     * Bound to the thread's looper with this class as its callback, so every posted request runs
     * there one at a time, first in, first out.
     */
    private Handler handler;
    private RecorderCore core;

    public RecordHandler(Context context) {
        core = new RecorderCore(context);
        thread = new HandlerThread("Record Thread");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the record thread. Returning false for an unknown code lets Handler fall back to
        // its own handleMessage.
        switch (msg.what) {
            case MSG_RECORDER_SET_MUTED:
                applyMuted(msg.arg1 == 1);
                return true;
            case MSG_RECORDER_START:
                // A Message has a single object slot, so projection and listener travel together
                // in one RecordRequest.
                RecordRequest request = (RecordRequest) msg.obj;
                startRecordingOnThread(request.projection, request.listener);
                return true;
            case MSG_RECORDER_STOP:
                stopRecordOnThread();
                return true;
            case MSG_RECORDER_PAUSE:
                pauseOnThread();
                return true;
            case MSG_RECORDER_RESUME:
                resumeOnThread();
                return true;
            case MSG_RECORDER_STOP_CAPTURE:
                stopCaptureOnThread();
                return true;
            case MSG_RECORDER_RELEASE:
                releaseOnThread();
                return true;
            case MSG_RECORDER_SET_ORIENTATION:
                applyOrientation(msg.arg1);
                return true;
        }
        return false;
    }

    public void setOutputPath(String path) {
        core.setOutputPath(path);
    }

    public void setBitrate(int bitrate) {
        core.setBitrate(bitrate);
    }

    public void setFrameRate(int frameRate) {
        core.setFrameRate(frameRate);
    }

    public void setSize(int width, int height) {
        core.setSize(width, height);
    }

    public Size getSize() {
        return core.getSize();
    }

    public void setSampleRate(int sampleRate) {
        core.setSampleRate(sampleRate);
    }

    public void setFilterEnabled(boolean enabled) {
        core.setFilterEnabled(enabled);
    }

    public void setVolume(int volume) {
        core.setVolume(volume);
    }

    public void setOrientation(int orientation) {
        // The orientation travels in arg1. It reaches the core only once the messages queued ahead
        // of it have run.
        handler.obtainMessage(MSG_RECORDER_SET_ORIENTATION, orientation, 0).sendToTarget();
    }

    private void applyOrientation(int orientation) {
        core.setOrientation(orientation);
    }

    public void setEncoderLevel(int level) {
        core.setEncoderLevel(level);
    }

    public void setSoundEnabled(boolean enabled) {
        core.setSoundEnabled(enabled);
    }

    /**
     * Reads the core from the caller's thread, so it can lag queued work: right after
     * requestStopRecord it may still return true until the record thread has run the stop.
     */
    public boolean isRecording() {
        return core.isRecording();
    }

    public void setMuted(boolean muted) {
        // Muted is packed into arg1 as 1 or 0 and decoded by comparing with 1.
        handler.obtainMessage(MSG_RECORDER_SET_MUTED, muted ? 1 : 0, 0).sendToTarget();
    }

    public boolean isMuted() {
        return core.isMuted();
    }

    private void applyMuted(boolean muted) {
        core.setMuted(muted);
    }

    public void requestStopRecord() {
        handler.obtainMessage(MSG_RECORDER_STOP).sendToTarget();
    }

    private void stopRecordOnThread() {
        core.stopRecord();
    }

    /**
     * Goes through the same queue as stop, but the core cancels the session instead of stopping
     * its sources.
     */
    public void requestStopCapture() {
        handler.obtainMessage(MSG_RECORDER_STOP_CAPTURE).sendToTarget();
    }

    private void stopCaptureOnThread() {
        core.stopCapture();
    }

    public boolean isPaused() {
        return core.isPaused();
    }

    public void requestPause() {
        handler.obtainMessage(MSG_RECORDER_PAUSE).sendToTarget();
    }

    private void pauseOnThread() {
        core.pause();
    }

    public void requestResume() {
        handler.obtainMessage(MSG_RECORDER_RESUME).sendToTarget();
    }

    private void resumeOnThread() {
        core.resume();
    }

    public void requestRelease() {
        // Clearing the queue first makes release the next thing to run: a start or pause posted
        // earlier but not yet handled is discarded.
        handler.removeCallbacksAndMessages(null);
        handler.obtainMessage(MSG_RECORDER_RELEASE).sendToTarget();
    }

    private void releaseOnThread() {
        core.release();
        // Drops anything posted while release ran. Once the looper quits, later posts are not
        // delivered.
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }


    public void startRecording(MediaProjection projection, AudioRecordWrapper listener) {
        // The core ignores a start while it is already recording, so a second start queued behind
        // the first has no effect.
        handler.obtainMessage(MSG_RECORDER_START,
                new RecordRequest(projection, listener)).sendToTarget();
    }

    private void startRecordingOnThread(MediaProjection projection, AudioRecordWrapper listener) {
        core.startRecording(projection, listener);
    }

    public void clearFilters() {
        core.clearFilters();
    }

    public void setCallback(RecordCallback callback) {
        core.setCallback(callback);
    }

    public void setTimeListener(TimeListener timeListener) {
        core.setTimeListener(timeListener);
    }

    public void addFilter(TimelineItem filter) {
        core.addFilter(filter);
    }

    public void setAdvancedListener(AdvancedListener listener) {
        core.setAdvancedListener(listener);
    }

    /**
     * On a failed start or a stable-recorder error, onComplete gets a null path, 0 duration and
     * the exception. A normal stop of the stable recorder reports duration 0.
     */
    public interface RecordCallback {
        void onStarted();

        void onStopped();

        void onPaused();

        void onResumed();

        void onComplete(String outputPath, long durationMsec, Exception e);
    }

    /**
     * Ticks come from video progress of the muxer session, or from the stable recorder's own
     * ticks.
     */
    public interface TimeListener {
        void onTick(long presentationTimeMsec);
    }

    /**
     * Has no methods. Setting any instance only makes level-0 sessions attach the GlEncoder
     * listener.
     */
    public interface AdvancedListener {
    }

    /**
     * Carries a start request from startRecording to the record thread.
     */
    private static class RecordRequest {
        public MediaProjection projection;
        public AudioRecordWrapper listener;

        public RecordRequest(MediaProjection projection, AudioRecordWrapper listener) {
            this.projection = projection;
            this.listener = listener;
        }
    }
}
