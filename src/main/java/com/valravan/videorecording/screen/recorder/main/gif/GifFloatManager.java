/*
 * Manages one floating GIF-capture button that lives as a static singleton: enabling shows it and
 * persists a preference, disabling hides it, and both send a local broadcast with the new state. A
 * tap asks for screen-projection permission and then starts a shared VideoEditSession that records
 * to a timestamped .gif file. While recording, the button is pinned to a screen edge, and a
 * full-width progress bar tracks capture. After capture, a second bar tracks encoding and, when it
 * reaches 100, opens the result screen. Static fields (window, paused flag, position, recorder,
 * screenshot listener) are shared by all calls, and the button's position is kept both in memory
 * and in GifPreferences.
 */
package com.valravan.videorecording.screen.recorder.main.gif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.brush.BrushManager;
import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotSaver;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;
import com.valravan.videorecording.screen.recorder.main.scene.result.RecordResultActivity;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.ui.ProgressController;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.RunningAppUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.UsageAccessUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GifFloatManager {

    /**
     * In-memory fallback position, used only when the persisted coordinates are negative; it is
     * created lazily by savePosition and reused afterwards.
     */
    private static Point savedPosition;
    /**
     * Set by pauseFloatWindow so that the next showFloatWindow reuses the dismissed window without
     * showing the guide or adding the screenshot listener again; that call then clears it.
     */
    private static boolean paused;
    /**
     * The single live button; it stays non-null while paused and is set to null only by
     * hideFloatWindow.
     */
    private static GifFloatWindow floatWindow;

    /**
     * Persists the given coordinates; the fling callback uses this to store where the button came
     * to rest.
     */
    static void restorePosition(int x, int y) {
        writePosition(x, y);
    }

    /**
     * The preference is set before showing, so a permission callback that checks isGifEnabled
     * during showFloatWindow already sees true.
     */
    public static void enableGif(Context context) {
        GifPreferences.setEnabled(true);
        showFloatWindow(context);
        Intent intentGifChange = new Intent("action_gif_enable_change");
        intentGifChange.putExtra("extra_gif_enable", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentGifChange);
    }

    /**
     * Writing -1,-1 clears the persisted position, so the next showFloatWindow falls back to
     * savedPosition or the window's own default.
     */
    public static void disableGif(Context context) {
        GifPreferences.setEnabled(false);
        writePosition(-1, -1);
        hideFloatWindow(context);
        Intent intentGifChange = new Intent("action_gif_enable_change");
        intentGifChange.putExtra("extra_gif_enable", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentGifChange);
    }

    /**
     * Reads the persisted flag; recording callbacks check it so that work is dropped once GIF
     * capture has been turned off.
     */
    public static boolean isGifEnabled() {
        return GifPreferences.isEnabled();
    }

    /**
     * Shows or re-shows the button, creating it on first use with the application context so it
     * does not hold an Activity.
     */
    public static void showFloatWindow(Context context) {
        Context appContext = context.getApplicationContext();
        if (floatWindow == null) {
            // Position precedence: persisted x,y if both are zero or more; otherwise the in-memory
            // savedPosition, which is then written back so later calls find it in preferences;
            // otherwise the window keeps its default.
            Pair<Integer, Integer> saved = loadPosition();
            floatWindow = new GifFloatWindow(appContext);
            if (saved.first >= 0 && saved.second >= 0) {
                floatWindow.setPosition(saved.first, saved.second);
            } else if (savedPosition != null) {
                floatWindow.setPosition(savedPosition.x, savedPosition.y);
                writePosition(savedPosition.x, savedPosition.y);
            }
        }
        // While the encoding bar is still showing, the button stays hidden; the bar's finish
        // callback does not call this method again, so the caller must.
        if (floatWindow.isProgressShowing()) {
            return;
        }
        floatWindow.show();
        // A window that is still recording shows its edge-pinned half view instead of the normal
        // draggable button.
        if (floatWindow.isRecording()) {
            floatWindow.showHalfView();
        } else {
            floatWindow.showDraggableView();
        }

        if (!paused) {
            // The guide bubble appears only when consumeGifWindowGuide returns true, 200 ms after
            // the window is shown.
            if (AppPrefs.consumeGifWindowGuide()) {
                floatWindow.showGuide(appContext, 200);
            }
            // Only an unpaused show fetches the ScreenshotSaver and attaches the listener, because
            // a paused window kept its registration from the earlier show.
            floatController = ScreenshotSaver.getInstance(appContext);
            floatController.addListener(floatListener);
        } else {
            paused = false;
        }
    }

    /**
     * Dismisses the window but keeps the instance, its recording state and the screenshot
     * listener; a call with no window does nothing and leaves paused false.
     */
    public static void pauseFloatWindow(Context context) {
        if (floatWindow != null) {
            floatWindow.dismiss();
            paused = true;
        }
    }

    /**
     * Full teardown: clears paused, drops the window and detaches the screenshot listener, so the
     * next show builds a fresh window and registers again.
     */
    public static void hideFloatWindow(Context context) {
        paused = false;
        if (floatWindow != null) {
            floatWindow.dismiss();
            floatWindow = null;
        }
        if (floatController != null) {
            floatController.removeListener(floatListener);
            floatController = null;
        }
    }

    /**
     * Held only between showFloatWindow and hideFloatWindow so the listener can be removed from
     * the same saver it was added to.
     */
    private static ScreenshotSaver floatController;
    /**
     * While a screenshot is being saved, feature 8 of the floating tools is stopped, and it is
     * started again when the save ends.
     */
    private static ScreenshotSaver.SaveListener floatListener = new ScreenshotSaver.SaveListener() {
        @Override
        public void onStart() {
            FloatingToolController.stopFeatures(8);
        }

        @Override
        public void onEnd() {
            FloatingToolController.startFeatures(8, null);
        }
    };

    /**
     * Only updates memory; nothing is persisted until showFloatWindow falls back to it.
     */
    public static void savePosition(int x, int y) {
        if (savedPosition == null) {
            savedPosition = new Point();
        }
        savedPosition.set(x, y);
    }

    private static void writePosition(int x, int y) {
        GifPreferences.setPositionX(x);
        GifPreferences.setPositionY(y);
    }

    /**
     * Returns the persisted coordinates as a pair; negative values mean no stored position.
     */
    private static Pair<Integer, Integer> loadPosition() {
        int x = GifPreferences.getPositionX();
        int y = GifPreferences.getPositionY();
        return new Pair<>(x, y);
    }

    /**
     * The draggable button plus its two recording layouts (half view at side edges, full view at
     * the other edges), with auto-hide, guide bubble and the recording lifecycle.
     */
    private static class GifFloatWindow extends DragFloatingWindow {

        class GifFloatWindowHelper extends TouchFrameLayout {

            public GifFloatWindowHelper(Context context) {
                super(context);
            }
        }

        /**
         * Recomputed when recording stops and sent as "brush_type" when feature 38 is restarted;
         * "drag" is the default.
         */
        String brushType = "drag";
        private AutoHideHelper autoHideHelper = new AutoHideHelper();
        /**
         * removeCallbacks before post keeps at most one pending permission task when the button is
         * tapped several times before the main loop runs.
         */
        private View.OnClickListener draggableClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.removeCallbacks(recordTask);
                v.post(recordTask);
            }
        };
        /**
         * Tapping either recording layout returns to the normal button and stops a running
         * capture; stopRecording ignores the call when not recording.
         */
        private View.OnClickListener halfViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDraggableView();
                stopRecording();
            }
        };
        private View draggableView;
        private FrameLayout halfView;
        private ImageView fullView;
        private TextView halfText;
        /**
         * Half-size values of the draggable view, later used as the half view's rotation pivot;
         * they stay 0 until the first layout pass runs the posted task.
         */
        private float centerX;
        private float centerY;
        private PermissionCheckTask recordTask = new PermissionCheckTask();

        public GifFloatWindow(Context context) {
            super(context);
            // The helper frame is the window's root; the inflated layout is attached to it so all
            // three views share one content view.
            GifFloatWindowHelper helper = new GifFloatWindowHelper(this.context);
            View contentView = LayoutInflater.from(this.context)
                    .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_gif_float_drag_view, helper, true);
            draggableView = contentView.findViewById(R.id.gif_draggable_view);
            draggableView.setOnClickListener(draggableClickListener);
            // Posted because width and height are 0 before layout; integer division truncates, so
            // a width of 101 gives centerX 50.
            draggableView.post(new Runnable() {
                @Override
                public void run() {
                    centerX = draggableView.getWidth() / 2;
                    centerY = draggableView.getHeight() / 2;
                }
            });
            halfView = ((FrameLayout) contentView.findViewById(R.id.gif_draggable_halfview));
            halfView.setOnClickListener(halfViewClickListener);
            halfText = (TextView) halfView.findViewById(R.id.gif_float_half_textview);
            fullView = (ImageView) contentView.findViewById(R.id.gif_full_view);
            fullView.setOnClickListener(halfViewClickListener);
            setContentView(helper);

            // The callback is bound to this window before it is installed as the drag listener, so
            // overridden hooks can read the window's edge and position.
            GifFloatWindowCallback callback = new GifFloatWindowCallback();
            callback.init(context, this);
            callback.setWindow(this);
            setListener(callback);
        }

        /**
         * Overrides drag hooks so that while gifRecorder is recording, moves, presses and releases
         * fall through silently and the window stays where reportMove pinned it.
         */
        class GifFloatWindowCallback extends DragListenerImpl {

            @Override
            public void onAttach(WindowManager.LayoutParams lp) {
                // When the window is attached again during a recording, it shows the full view.
                if (gifRecorder != null && (gifRecorder.isRecording())) {
                    showFullView();
                }
            }

            @Override
            public void onMove(WindowManager.LayoutParams lp) {
                if (gifRecorder == null || !gifRecorder.isRecording()) {
                    super.onMove(lp);
                }
            }

            @Override
            public void onDragEnd(WindowManager.LayoutParams lp) {
                // A drag that ends during recording re-pins the window to its edge; the base
                // snapping is skipped in that case by the second test.
                if (gifRecorder != null && gifRecorder.isRecording()) {
                    reportMove();
                }

                if (gifRecorder == null || !gifRecorder.isRecording()) {
                    super.onDragEnd(lp);
                }
            }

            @Override
            public void onFlingEnd() {
                // Reads the position from the static floatWindow, not this instance; if it is
                // already null, nothing is stored and no auto-hide is scheduled.
                if (floatWindow != null) {
                    restorePosition(floatWindow.getPositionX(), floatWindow.getPositionY());
                    autoHideHelper.scheduleAutoHide();
                }
            }

            @Override
            public void onPress() {
                // Auto-hide is cancelled on press only when not recording, which also restores
                // full opacity and zero translation.
                if (gifRecorder == null || !gifRecorder.isRecording()) {
                    super.onPress();
                    autoHideHelper.cancelAutoHide();
                }
            }

            @Override
            public void onRelease() {
                if (gifRecorder == null || !gifRecorder.isRecording()) {
                    super.onRelease();
                }
            }

            @Override
            public void onSnapEnd() {
                // Snapping to the edge's end target turns GIF capture off entirely through
                // disableGif, which also hides this window.
                disableGif(GifFloatWindow.this.context);
            }
        }

        /**
         * Pins the window to its current edge and picks the recording layout: edges 0 and 3 set y
         * and use the full view, any other edge sets x and uses the rotated half view.
         */
        private void reportMove() {
            int edge = getEdge();
            if (edge == 0 || edge == 3) {
                if (edge == 0) {
                    // Edge 0 gives the smallest y (the edge margin), edge 3 the largest y at which
                    // the window still fits.
                    layoutParams.y = getEdgeMarginValue();
                } else {
                    layoutParams.y = getMaxY() - getHeight();
                }
                show();
                showFullView();
            } else {
                if (edge == 1) {
                    // Edge 1 gives the edge margin as x; any other edge gives the largest x at
                    // which the window still fits.
                    layoutParams.x = getEdgeMargin();
                } else {
                    layoutParams.x = getMaxX() - getWidth();
                }
                show();
                showHalfView();
                halfView.setPivotX(centerY);
                halfView.setPivotY(centerX);
                // The text is turned by 360 minus the frame's rotation so the two add up to a full
                // turn; for example, a rotation of 90 gives the text 270, and it reads unrotated.
                halfView.setRotation(getRotation());
                halfText.setRotation(360 - getRotation());
            }
        }

        /**
         * After 500 ms the window is moved to x 0 and y 0 px and relaid out; the delay lets the
         * new screen size settle first.
         */
        private void updatePosition() {
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutParams.x = 0;
                    layoutParams.y = DensityUtil.dpToPx(context, 0);
                    refresh();
                }
            }, 500);
        }

        public void onConfigurationChanged(Configuration newConfig) {
            updatePosition();
            autoHideHelper.scheduleAutoHide();
        }

        /**
         * The bubble is built after the delay and is skipped if the window was hidden in the
         * meantime; it is anchored to the draggable view.
         */
        public void showGuide(final Context context, int delay) {
            ThreadUtils.postDelayed(() -> {
                if (floatWindow == null || draggableView == null) {
                    return;
                }

                GuideBubbleWindow guideBubbleWindow = new GuideBubbleWindow(context);
                GuideBubbleWindow.GuideBubbleItem item = new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
                        .setText(context.getResources().getString(R.string.durec_gif_record_guide))
                        .setGravity(48)
                        .setView(draggableView).build();
                guideBubbleWindow.addItem(item);
                guideBubbleWindow.show();
            }, delay);
        }

        /**
         * Every show starts the 5-second auto-hide countdown.
         */
        @Override
        public void show() {
            super.show();
            autoHideHelper.scheduleAutoHide();
        }

        /**
         * Dismissing cancels any pending auto-hide and puts opacity and translation back to
         * normal.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            autoHideHelper.cancelAutoHide();
        }

        /**
         * Fades the idle button after 5000 ms and, away from edge 0, slides it partly off-screen;
         * any recording blocks it.
         */
        private class AutoHideHelper {

            void scheduleAutoHide() {
                // Removing message 1 before queueing it again restarts the countdown, so repeated
                // shows never stack timers.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 5000);
            }

            void cancelAutoHide() {
                handler.removeMessages(1);
                contentView.setTranslationX(0);
                if (contentView != null) {
                    contentView.setAlpha(1f);
                }
            }

            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // A recording window is never faded or moved, even if a message was queued
                    // before recording began.
                    if (isFloatWindowRecording()) {
                        return;
                    }
                    if (msg.what == 1) {
                        if (contentView != null) {
                            contentView.setAlpha(0.7f);
                        }
                        if (getEdge() != 0) {
                            final float percent = 0.3f;
                            // The shift is 30% of the window width to the negative side; for
                            // example, a width of 150 px gives dx -45, so the view moves 45 px.
                            float dx = -percent * getWidth();
                            contentView.setTranslationX((int) dx);
                            snapToEdge();
                        }
                    }
                }
            };
        }

        /**
         * Runs on the main thread from the button's click; it records the start attempt and asks
         * for projection permission before any recording begins.
         */
        private class PermissionCheckTask implements Runnable {
            @Override
            public void run() {
                ReportUtils.reportKeyValue("record_details", "gif_start", null);
                ScreenRecordPermissionManager.requestProjection(DuRecorderApplication.getAppContext(),
                        new ScreenRecordPermissionManager.ProjectionCallback() {
                            @Override
                            public void onProjectionReady(ScreenRecordPermissionManager.ProjectionHolder holder) {
                                // The permission result can arrive after GIF capture was disabled;
                                // in that case it is ignored.
                                if (!isGifEnabled()) {
                                    return;
                                }
                                // A null projection means permission was not granted, so the
                                // button goes back to its normal state and nothing is recorded.
                                if (holder.projection == null) {
                                    showDraggableView();
                                    return;
                                }

                                startRecording();
                            }
                        });
            }
        }

        /**
         * Set just before gifRecorder.start and read in onStopped to report the elapsed capture
         * time.
         */
        private long startTime;
        /**
         * Kept true between the recorder's onStarted and onStopped callbacks; isRecording and
         * isFloatWindowRecording read it.
         */
        private boolean recording = false;
        /**
         * Replaced on each start; isProgressShowing reads its flag to keep the button hidden while
         * encoding is still shown.
         */
        private GifSavedProgressView savedProgress;

        /**
         * The recorder is static and reused across windows; a new one is made only the first time,
         * and a start is refused while the previous session has not finished.
         */
        private void startRecording() {
            if (gifRecorder == null) {
                gifRecorder = new VideoEditSession(DuRecorderApplication.getAppContext());
            } else if (!gifRecorder.isFinished()) {
                Logger.info("GifFloatWindowManager", "There is another task to be tackle.");
                return;
            }

            registerScreenOffReceiver();

            // A null directory means there is no usable storage, so the user gets a toast and
            // nothing is prepared.
            String gifDir = AppStoragePaths.ScreenRecorderPaths.getGifDir();
            if (gifDir == null) {
                ToastUtil.showLongToastRes(R.string.durec_cut_video_no_space);
                return;
            }

            // The file name comes from currentTimeName, in the pattern yyyyMMdd_HHmmss followed by
            // .gif.
            String path = gifDir + File.separator + currentTimeName() + ".gif";
            final GifRecordingProgressView progressView = new GifRecordingProgressView(DuRecorderApplication.getAppContext());
            savedProgress = new GifSavedProgressView(DuRecorderApplication.getAppContext());

            // The screen size is scaled by GifSizeHelper; the first value is passed as width and
            // the second as height to prepare.
            int srcHeight = SystemUtils.getScreenHeight(DuRecorderApplication.getAppContext());
            int srcWidth = SystemUtils.getScreenWidth(DuRecorderApplication.getAppContext());
            Pair<Integer, Integer> sizes = GifSizeHelper.computeSize(srcWidth, srcHeight);
            gifRecorder.setReservedHeight(context.getResources().getDimensionPixelSize(R.dimen.durec_gif_float_clip_top));
            gifRecorder.prepare(path, sizes.first, sizes.second);
            gifRecorder.setListener(new VideoEditSession.GifRecorderListener() {

                // Time of the last encoding progress call; 0 means none yet.
                private long lastFrameTime = 0;

                @Override
                public void onStarted() {
                    Logger.info("GifFloatWindowManager", "onRecordStart");
                    recording = true;
                    // Pins the window to its edge as soon as capture really starts, not at the
                    // tap.
                    reportMove();
                    LiveStatus.recording = true;
                    FloatingToolController.stopFeatures(38);
                    progressView.show();
                    ReportUtils.reportKeyValue("record_details", "gif_start_suc", null);
                    // Runs off the main thread and reports the app most likely being captured.
                    reportContent(DuRecorderApplication.getAppContext());
                }

                @Override
                public void onTick(int progress) {
                    Logger.info("GifFloatWindowManager",
                            "progress:" + progress);
                    progressView.setProgress(progress);
                }

                // Reverses onStarted, then swaps the capture bar for the encoding bar;
                // unregistering the screen-off receiver ends its watch for this session.
                @Override
                public void onStopped() {
                    Logger.info("GifFloatWindowManager", "onRecordEnd");
                    recording = false;
                    LiveStatus.recording = false;
                    progressView.dismiss();
                    savedProgress.show();
                    brushType = getBrushType(context);
                    Bundle args = new Bundle();
                    args.putBoolean("open_menu", false);
                    args.putString("from", "gif");
                    args.putString("brush_type", brushType);
                    // Feature 38, stopped when capture began, is restarted with a bundle telling
                    // it not to open its menu and naming "gif" and the brush type as the source.
                    FloatingToolController.startFeatures(38, args);
                    FloatingToolController.stopFeatures(8);
                    dismissBubble();
                    ReportUtils.reportKeyValue("record_details", "gif_finish", null);
                    long duration = System.currentTimeMillis() - startTime;
                    ReportUtils.reportDuration("record_details", "gif_duration", null, duration);
                }

                // Each encoding step animates over the time the previous step took, so the bar
                // keeps pace with the encoder.
                @Override
                public void onProgress(int progress) {
                    Logger.info("GifFloatWindowManager", "onGifCreating" + progress);
                    long duration;
                    // For example, the first call animates over 1000 ms; a call 400 ms after it
                    // animates over 400 ms.
                    if (lastFrameTime > 0) {
                        duration = System.currentTimeMillis() - lastFrameTime;
                    } else {
                        duration = 1000;
                    }
                    savedProgress.setProgress(progress, duration);
                    lastFrameTime = System.currentTimeMillis();
                }

                @Override
                public void onSaved(String path, Bitmap screenshot) {
                    Logger.info("GifFloatWindowManager", "onGifCreated");
                    // The path is set before driving to 100, so the bar's finish callback finds it
                    // and opens the result screen.
                    savedProgress.setSavedPath(path);
                    savedProgress.setProgress(100, 100);
                    ReportUtils.reportKeyValue("record_details", "gif_finish_suc", null);
                }

                // On failure, the encoding bar is removed and feature 8 is started again.
                @Override
                public void onError(int errorCode) {
                    savedProgress.dismiss();
                    ToastUtil.showLongToastRes(R.string.durec_failed_save_gif);
                    FloatingToolController.startFeatures(8, null);
                }
            });

            // Recorded before start so that onStopped measures from the attempt to begin capture.
            startTime = System.currentTimeMillis();
            try {
                gifRecorder.start();
            } catch (FileNotFoundException e) {
                ToastUtil.showLongToastRes(R.string.durec_picture_not_found);
            }
        }

        private void stopRecording() {
            if (gifRecorder != null && gifRecorder.isRecording()) {
                gifRecorder.stop();
            }
        }

        /**
         * Picks the first active brush in the order "drawing", "drag", "config"; if none is active
         * it falls back to "drag".
         */
        private String getBrushType(Context context) {
            boolean isMPActive = BrushManager.isBrushActive(context, "drawing");
            if (isMPActive) {
                return "drawing";
            }

            boolean isDrag = BrushManager.isBrushActive(context, "drag");
            if (isDrag) {
                return "drag";
            }

            boolean isConfig = BrushManager.isBrushActive(context, "config");
            if (isConfig) {
                return "config";
            }

            return "drag";
        }

        /**
         * Each switch happens only when the target view is INVISIBLE, so calling it again changes
         * nothing, and a GONE or already visible view is left as it is.
         */
        private void showDraggableView() {
            if (draggableView.getVisibility() == View.INVISIBLE) {
                draggableView.setVisibility(View.VISIBLE);
                halfView.setVisibility(View.INVISIBLE);
                fullView.setVisibility(View.INVISIBLE);
            }
        }

        private void showHalfView() {
            if (halfView.getVisibility() == View.INVISIBLE) {
                halfView.setVisibility(View.VISIBLE);
                draggableView.setVisibility(View.INVISIBLE);
                fullView.setVisibility(View.INVISIBLE);
            }
        }

        private void showFullView() {
            if (fullView.getVisibility() == View.INVISIBLE) {
                halfView.setVisibility(View.INVISIBLE);
                draggableView.setVisibility(View.INVISIBLE);
                fullView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * True from the first setProgress until the bar is dismissed or its finish callback runs.
         */
        private boolean isProgressShowing() {
            return savedProgress != null && savedProgress.showing;
        }

        private boolean isRecording() {
            return recording;
        }

        /**
         * Width and height read the same dimension, so the button is square.
         */
        @Override
        protected int getDefaultWidth() {
            return context.getResources()
                    .getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_float_window_default_size);
        }

        @Override
        protected int getDefaultHeight() {
            return context.getResources()
                    .getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_float_window_default_size);
        }

        @Override
        protected int getDefaultY() {
            return DensityUtil.dpToPx(context, 0);
        }

        @Override
        protected String getTag() {
            return "gif-encoder";
        }

        /**
         * The lookup runs on a background thread; the last entry from the past 2 minutes (120000
         * ms) is reported only if it is not empty.
         */
        private void reportContent(final Context context) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    List<String> records = loadRecentContent(context, 2 * 60 * 1000);
                    String pkg = null;
                    if (records.size() > 0) {
                        pkg = records.get(records.size() - 1);
                    }
                    if (!TextUtils.isEmpty(pkg)) {
                        ReportUtils.reportKeyValue("record_details", "gif_content", pkg);
                    }
                }
            });
        }

        /**
         * With usage access, it returns the packages used within duration ms; without it, a list
         * of zero or one entries holding the foreground package.
         */
        private List<String> loadRecentContent(Context context, int duration) {
            List<String> records;
            if (UsageAccessUtils.hasUsageAccess(context)) {
                records = UsageAccessUtils.getUsedPackages(context, duration);
            } else {
                String pkg = RunningAppUtils.getForegroundPackage(DuRecorderApplication.getAppContext());
                records = new ArrayList<>(1);
                if (pkg != null) {
                    records.add(pkg);
                }
            }

            return records;
        }

        /**
         * Full-width encoding bar; its finish callback at progress 100 hides it, restarts feature
         * 8, and, if a path was saved, opens the result screen and adds the file to the image
         * store.
         */
        private static class GifSavedProgressView extends FloatingWindow {

            private ProgressController progressController;
            private String savedPath;
            /**
             * Read by the outer window to keep the button hidden while encoding is shown.
             */
            private boolean showing = false;

            @Override
            public void dismiss() {
                super.dismiss();
                showing = false;
            }

            public GifSavedProgressView(Context context) {
                super(context);
                View view = LayoutInflater.from(context)
                        .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_gif_float_simple_progress_view, contentView, false);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.durec_gif_pb);
                progressController = new ProgressController(progressBar);
                progressController.setFinishCallback(100, new ProgressController.FinishListener() {
                    @Override
                    public void onFinish() {
                        // Cleared before dismiss so isProgressShowing turns false at once.
                        showing = false;
                        FloatingToolController.startFeatures(8, null);
                        dismiss();

                        if (!TextUtils.isEmpty(savedPath)) {
                            RecordResultActivity.startGif(context, savedPath);
                            FileManager.addImage(DuRecorderApplication.getAppContext(), savedPath, false);
                        }
                    }
                });
                setContentView(view);
            }

            @Override
            protected int getDefaultWidth() {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_gif_float_horizontal_height);
            }

            @Override
            protected int getDefaultFlags() {
                // FLAG_NOT_TOUCH_MODAL lets touches outside this bar go to the windows behind it.
                return super.getDefaultFlags() | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            }

            /**
             * Each call animates toward progress over duration ms and marks the bar as showing.
             */
            public void setProgress(int progress, long duration) {
                progressController.startProgress(progress, duration);
                showing = true;
            }

            public void setSavedPath(String savedPath) {
                this.savedPath = savedPath;
            }

            @Override
            protected String getTag() {
                return "GifSavedProgress";
            }
        }

        /**
         * Turning the screen off during capture stops recording and puts the normal button back.
         */
        private class ScreenOffReceiver extends BroadcastReceiver {
            private String action = null;

            @Override
            public void onReceive(Context context, Intent intent) {
                action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    stopRecording();
                    showDraggableView();
                }
            }
        }

        private ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();

        /**
         * Registered at each start and removed by dismissBubble when capture stops; priority 1000
         * is set on the filter.
         */
        private void registerScreenOffReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.setPriority(1000);
            context.registerReceiver(screenOffReceiver, filter);
        }

        /**
         * Swallows the exception Android throws when the receiver is not registered, so it can be
         * called whether or not registration happened.
         */
        public void dismissBubble() {
            try {
                context.unregisterReceiver(screenOffReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shared by every GifFloatWindow and kept across hideFloatWindow, so a finished session is
     * reused by the next start.
     */
    private static VideoEditSession gifRecorder;

    /**
     * Full-width capture bar made of two mirrored ProgressBars.
     */
    private static class GifRecordingProgressView extends FloatingWindow {

        private ProgressBar leftBar;
        private ProgressBar rightBar;

        public GifRecordingProgressView(Context context) {
            super(context);
            View view = LayoutInflater.from(context)
                    .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_gif_float_progress_view, contentView, false);
            leftBar = (ProgressBar) view.findViewById(R.id.durec_gif_left_pb);
            rightBar = (ProgressBar) view.findViewById(R.id.durec_gif_right_pb);
            setContentView(view);
        }

        @Override
        protected int getDefaultWidth() {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }

        @Override
        protected int getDefaultHeight() {
            return context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_gif_float_circular_height);
        }

        @Override
        protected int getDefaultFlags() {
            return super.getDefaultFlags() | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        /**
         * The two bars add up to 100; for example, progress 30 gives left 30 and right 70.
         */
        public void setProgress(int progress) {
            leftBar.setProgress(progress);
            rightBar.setProgress(100 - progress);
        }

        @Override
        protected String getTag() {
            return "GifRecordingProgress";
        }
    }

    /**
     * Uses the default locale and time zone, to the second, so two starts in the same second get
     * the same name.
     */
    private static String currentTimeName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
    }

    /**
     * False when no window exists; the auto-hide handler reads this to skip fading while
     * capturing.
     */
    public static boolean isFloatWindowRecording() {
        return floatWindow != null && floatWindow.isRecording();
    }

    /**
     * Does nothing without a window; otherwise it repositions after 500 ms and restarts auto-hide.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (floatWindow != null) {
            floatWindow.onConfigurationChanged(newConfig);
        }
    }
}
