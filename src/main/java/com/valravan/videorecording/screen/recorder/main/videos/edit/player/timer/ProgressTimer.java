/*
 * Contract for a playback clock that can be started, paused, stopped and repositioned, and that
 * reports progress and completion to a TimerListener.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.timer;

public interface ProgressTimer {

    void start();

    boolean isPlaying();

    void pause();

    void stop();

    void setListener(TimerListener listener);

    int getDuration();

    int getPosition();

    void setPosition(int position);

    interface TimerListener {

        void onProgress(int position);

        void onFinished();
    }

}
