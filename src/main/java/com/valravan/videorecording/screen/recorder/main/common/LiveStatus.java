/*
 * Holds static boolean fields only, each false until its owner sets it. volatile makes every write
 * visible to other threads at once. The flags are set one by one, though, so reading two of them
 * together may see a state between two updates.
 */
package com.valravan.videorecording.screen.recorder.main.common;

/**
 * Process-wide flags that tell the floating tools, notifications and screens what is running.
 * Each flag is written by the one component that owns the state and read by the others.
 */
public class LiveStatus {
    /** A screen or GIF recording is counting down, running or paused (RecordService, GifFloatManager). */
    public static volatile boolean recording;
    /** A live session exists and is not stopped (BaseLiveSession). */
    public static volatile boolean living;
    /** The recording runs and is not paused (FloatingWindowManager). */
    public static volatile boolean recordActive;

    /** Live phases that gate the floating tools. */
    public static volatile boolean isLivePreparing;
    public static volatile boolean isLivePaused;
    public static volatile boolean isPreparing;
    public static volatile boolean isStarting;
    public static volatile boolean isPaused;
    public static volatile boolean isStopping;
    public static volatile boolean isLiveMode;
    public static volatile boolean isPausedRecording;

    /** Screens that are in front, and features they keep while they are. */
    public static volatile boolean sDetailFullscreen;
    public static volatile boolean previewForeground;
    public static volatile boolean isPlayerShowing;
    public static volatile boolean sKeepGifWindow;
    public static volatile boolean keepFloatingFeatureOnPreview;
}
