/*
 * Connects the shared RecordService to one home-page Listener. It reduces the recorder's callbacks
 * and polled state to three UI states plus a formatted elapsed time. setListener must be called
 * first: it fetches the recorder if needed, registers both callbacks, and at once pushes the
 * current state and time so a newly attached listener starts in sync. Until then start and stop do
 * nothing. release unregisters the callbacks and drops the recorder, so a later setListener
 * fetches it again.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.homepage;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;

public class HomePageRecController {
    private Listener listener;
    private RecordService recorder;
    /**
     * Only stop, discard, countdown start and record start change the reported state. Pause,
     * resume, preparing, start result, countdown finish and rotation are ignored, so a paused
     * recording keeps reporting 2.
     */
    private RecordService.RecordListener recorderCallback = new RecordService.RecordListener() {
        @Override
        public void onRecordStop(int reason, String message, long time, Exception e) {
            // A stop and a discard both end up as state 0.
            if (listener != null) {
                listener.onStateChanged(0);
            }
        }

        @Override
        public void onCountdownStart() {
            if (listener != null) {
                listener.onStateChanged(1);
            }
        }

        @Override
        public void onRecordDiscard() {
            if (listener != null) {
                listener.onStateChanged(0);
            }
        }

        @Override
        public void onCountdownFinish() {

        }

        @Override
        public void onRecordPreparing() {

        }

        @Override
        public void onStartResult(int resultCode) {

        }

        @Override
        public void onRecordPause() {

        }

        @Override
        public void onRecordResume() {

        }

        @Override
        public void onRotationChanged(int orientation) {

        }

        @Override
        public void onRecordStart() {
            if (listener != null) {
                listener.onStateChanged(2);
            }
        }
    };

    private RecordService.RecordTimeListener timeCallback = new RecordService.RecordTimeListener() {
        @Override
        public void onTick(long time) {
            // The tick is turned into display text here, so the listener receives text rather than
            // a raw duration.
            String text = TimeUtils.formatDurationShort(time);

            if (listener != null) {
                listener.onTimeChanged(text);
            }
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;

        // The recorder is fetched and tagged with its request source only when none is held, so a
        // repeated setListener reuses it.
        if (recorder == null) {
            recorder = RecordService.getInstance(DuRecorderApplication.getAppContext());
            recorder.setRequestSource("home_record");
        }

        // Both callbacks are added on every call, even with a null listener; they check for null
        // before forwarding.
        recorder.addListener(recorderCallback);
        recorder.addTimeListener(timeCallback);

        if (this.listener != null) {
            // Map the recorder's state to 0 (stopped), 1 (countdown) or 2 (recording)
            int state = recorder.getState();
            // Recorder states other than 1, 3, 4 and 5 send no state update, so the listener keeps
            // what it last showed. For example, state 5 is reported as 2.
            if (state == 3) {
                this.listener.onStateChanged(1);
            } else if (state == 4 || state == 5) {
                this.listener.onStateChanged(2);
            } else if (state == 1) {
                this.listener.onStateChanged(0);
            }

            String time = TimeUtils.formatDurationShort(recorder.getRecordTime());
            this.listener.onTimeChanged(time);
        }
    }

    public void start() {
        // Before setListener, or after release, recorder is null and the request is dropped
        // silently.
        if (recorder != null) {
            recorder.startRecord();
        }
    }

    public void stop() {
        if (recorder != null) {
            recorder.stopRecord();
        }
    }

    public void release() {
        if (recorder != null) {
            recorder.removeListener(recorderCallback);
            recorder.removeTimeListener(timeCallback);
        }

        // With recorder null, start and stop become no-ops until setListener is called again.
        recorder = null;
    }

    public interface Listener {
        /**
         * @param state 0 stopped, 1 countdown, 2 recording
         */
        void onStateChanged(int state);

        void onTimeChanged(String text);
    }
}
