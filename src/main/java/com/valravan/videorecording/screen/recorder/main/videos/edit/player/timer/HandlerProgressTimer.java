/*
 * Playback clock that counts elapsed time on the main thread rather than reading from a player.
 * start posts a tick message. Each tick adds the wall-clock time since the previous tick, caps the
 * result at the duration and reports it to the listener. It then reschedules itself 50 ms later,
 * or calls onFinished once the duration is reached. start, pause and stop all drop pending ticks,
 * so at most one tick is waiting at a time.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public class HandlerProgressTimer implements ProgressTimer {

    private Handler handler;
    private int position;
    private int duration;
    /**
     * -1 marks paused. A tick adds elapsed time only when this is positive, so time spent paused
     * is never counted.
     */
    private long startTime = -1;
    private TimerListener listener;
    private boolean running;

    public HandlerProgressTimer(int duration) {
        this.duration = duration;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Clears any duplicate so only one tick stays pending.
                    removeMessages(1);
                    if (startTime > 0) {
                        long deltaTime = SystemClock.elapsedRealtime() - startTime;
                        // E.g. position 1000 and a tick 50 ms after the previous one gives 1050.
                        position += (int) deltaTime;
                    }
                    startTime = SystemClock.elapsedRealtime();
                    // Overshoot is capped: with duration 3000, position 2980 plus 50 gives 3030,
                    // which is reported as 3000 and followed by onFinished.
                    if (position > HandlerProgressTimer.this.duration) {
                        position = HandlerProgressTimer.this.duration;
                    }
                    if (HandlerProgressTimer.this.listener != null) {
                        HandlerProgressTimer.this.listener.onProgress(position);
                        if (position == HandlerProgressTimer.this.duration) {
                            HandlerProgressTimer.this.listener.onFinished();
                        } else {
                            sendEmptyMessageDelayed(1, 50); // every 50 ms update progress
                        }
                    }
                }
            }
        };
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void start() {
        running = true;
        // Stamping the time here means the first tick adds only the few ms until it runs.
        startTime = SystemClock.elapsedRealtime();
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void pause() {
        startTime = -1;
        handler.removeMessages(1);
        running = false;
    }

    @Override
    public void stop() {
        // Unlike pause, stop rewinds the position to 0.
        position = 0;
        handler.removeMessages(1);
        running = false;
    }

    @Override
    public boolean isPlaying() {
        return running;
    }

    @Override
    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

}
