package com.valravan.videorecording.screen.recorder.main.videos.youtube.controller;

/**
 * Interface for media controller
 */
public interface BaseController
{
    /**
     * Update progress bar
     *
     * @param currentMills  video play time
     * @param durationMills video duration
     */
    void updateProgress(int currentMills, int durationMills);

    /**
     * Called when change between play and pause
     */
    void setPlaying(boolean isPlaying);

    /**
     * Toggles whether the user can operate the playback controls.
     */
    void setControllerButtonsEnabled(boolean value);

    /**
     * Receives time text that is already formatted, and shows it unchanged.
     */
    void setCurrentTime(String value);

    void setDurationTime(String value);
}
