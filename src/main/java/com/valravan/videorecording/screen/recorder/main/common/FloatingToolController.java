/*
 * Maps a bit mask onto start, stop and pause calls for five floating tools: recording window,
 * brush, gif, live window and screenshot. Starting checks that the application is not stopped and
 * then applies a per-tool gate built from LiveStatus flags and, for brush, gif and screenshot, the
 * tool's enabled preference. Stopping checks only those preferences, and pausing calls every
 * selected tool unconditionally. Bits can be combined; for example, mask 6 acts on recording and
 * then brush.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import android.content.Context;
import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.brush.BrushManager;
import com.valravan.videorecording.screen.recorder.main.brush.BrushSettings;
import com.valravan.videorecording.screen.recorder.main.gif.GifFloatManager;
import com.valravan.videorecording.screen.recorder.main.gif.GifPreferences;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.floatwindow.LiveFloatWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;

public class FloatingToolController {

    /***
     * mask bits:
     *  2  = recording;
     *  4  = brush;
     *  8  = gif;
     *  16 = live;
     *  32 = screenshot;
     */
    public static void startFeatures(int mask, Bundle args) {

        // Only starting checks this; stop and pause still run after the application is stopped.
        if (DuRecorderApplication.isStopped()) {
            return;
        }

        Context context = DuRecorderApplication.getAppContext();

        // Recording
        if (hasFlag(mask, 2)) {
            // Recording is blocked during any live phase. In live mode it is allowed only when
            // AppPrefs.isShowFloatWindowWhenRecording is true.
            if (isRecordingAllowed(context)) {
                FloatingWindowManager.getInstance(context).showFromBundle(args);
            }
        }

        // Drawing
        if (hasFlag(mask, 4)) {
            if (isBrushAllowed()) {
                BrushManager.init(context, args);
            }
        }

        // Gif
        if (hasFlag(mask, 8)) {
            if (isGifAllowed()) {
                GifFloatManager.showFloatWindow(context);
            }
        }

        // Live
        if (hasFlag(mask, 16)) {
            if (isLiveAllowed(context)) {
                LiveFloatWindowManager.getInstance(context).show();
            }
        }

        // ScreenShot
        if (hasFlag(mask, 32)) {
            if (isScreenshotAllowed(context)) {
                ScreenshotWindowManager.show(context);
            }
        }
    }

    public static void stopFeatures(int mask) {
        Context context = DuRecorderApplication.getAppContext();

        //Recording
        if (hasFlag(mask, 2)) {
            // Recording and live act whenever their bit is set; brush, gif and screenshot act only
            // if their preference is enabled.
            FloatingWindowManager.getInstance(context).resetView();
        }

        //Drawing
        if (hasFlag(mask, 4)) {
            if (BrushSettings.isEnabled()) {
                BrushManager.resumeBrushes(context);
            }
        }

        //Gif
        if (hasFlag(mask, 8)) {
            if (GifPreferences.isEnabled()) {
                GifFloatManager.pauseFloatWindow(context);
            }
        }

        //Live
        if (hasFlag(mask, 16)) {
            LiveFloatWindowManager.getInstance(context).hide();
        }

        //ScreenShot
        if (hasFlag(mask, 32)) {
            if (ScreenshotPrefs.isEnabled()) {
                ScreenshotWindowManager.pause(context);
            }
        }
    }

    public static void pauseFeatures(int mask) {
        Context context = DuRecorderApplication.getAppContext();

        if (hasFlag(mask, 2)) {
            // Pausing releases or destroys each selected tool regardless of preferences or live
            // state.
            FloatingWindowManager.getInstance(context).release();
        }

        if (hasFlag(mask, 4)) {
            BrushManager.pauseBrushes(context);
        }

        if (hasFlag(mask, 8)) {
            GifFloatManager.hideFloatWindow(context);
        }

        if (hasFlag(mask, 16)) {
            LiveFloatWindowManager.getInstance(context).destroy();
        }

        if (hasFlag(mask, 32)) {
            ScreenshotWindowManager.destroy(context);
        }
    }

    private static boolean isRecordingAllowed(Context context) {
        return !(LiveStatus.living || LiveStatus.isPaused || LiveStatus.isStopping
                || (LiveStatus.isLiveMode && !AppPrefs.isShowFloatWindowWhenRecording()) || LiveStatus.isStarting || LiveStatus.isPreparing);
    }

    private static boolean isBrushAllowed() {
        // Brush is blocked while live is paused, stopping or preparing. Gif and screenshot, below,
        // are still allowed during stopping.
        return !(LiveStatus.isPaused || LiveStatus.isStopping || LiveStatus.isPreparing) && BrushSettings.isEnabled();
    }

    private static boolean isGifAllowed() {
        return !(LiveStatus.isPaused || LiveStatus.isPreparing) && GifPreferences.isEnabled();
    }

    private static boolean isLiveAllowed(Context context) {
        // The live window appears only while living is true, outside live mode and not while
        // preparing.
        return !LiveStatus.isLiveMode && !LiveStatus.isPreparing && LiveStatus.living;
    }

    private static boolean isScreenshotAllowed(Context context) {
        return !(LiveStatus.isPaused || LiveStatus.isPreparing) && ScreenshotPrefs.isEnabled();
    }

    private static boolean hasFlag(int mask, int option) {
        // With the single-bit options used here this is a plain bit test; for example, mask 40
        // (8|32) selects gif and screenshot but not recording.
        return (mask & option) == option;
    }
}
