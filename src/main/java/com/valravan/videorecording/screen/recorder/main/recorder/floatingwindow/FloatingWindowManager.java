/*
 * Runs a single floating recorder control: a draggable center window with a radial menu of record,
 * toolbox, screenshot and live buttons. The first show binds to RecordService and subscribes to
 * its state and time callbacks. Those callbacks refresh icons, time and menu items on the main
 * thread and turn each stop into toasts, dialogs, a result screen and reports. A one-second
 * FloatingTimer fades and minimizes the center after idle periods, and the drag handler limits
 * moves to the state where recording has not begun. The window position is kept in AppPrefs, where
 * -1,-1 means none is saved, and release unsubscribes everything and drops the singleton.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.SCListener;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.fileattach.FileAttachInfoManager;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.gif.GifFloatManager;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.select.LiveSelectLauncher;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.center.CenterFloatingView;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.popup.NoSpaceDialog;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.popup.WarningDialog;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu.FloatingCallback;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu.FloatingMenuAnchor;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu.FloatingMenuView;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.container.FloatingContainer;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotSaver;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.SystemUiCrashChecker;
import com.valravan.videorecording.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.valravan.videorecording.screen.recorder.main.scene.result.RecordResultActivity;
import com.valravan.videorecording.screen.recorder.main.scene.share.SceneShareManager;
import com.valravan.videorecording.screen.recorder.media.util.ExceptionUtil;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.report.usage.UsageTracker;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.RunningAppUtils;
import com.valravan.videorecording.screen.recorder.utils.UsageAccessUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance per process: views are built once in the constructor and reused until release
 * clears the singleton.
 */
public class FloatingWindowManager {

    private static final String LOG_TAG = "FloatingWindowManager";
    /**
     * Created lazily by getInstance and set back to null by release, so the next getInstance
     * builds fresh views and listeners.
     */
    private static FloatingWindowManager instance;

    private final Context context;
    /**
     * Null until the first bindRecorder and again after release; the click and state paths check
     * it through isRecorderMissing before using it.
     */
    private volatile RecordService recorder = null;
    private volatile ScreenshotSaver screenshotSaver;
    /**
     * Static and shared by every instance: while a screenshot is saved, FloatingToolController
     * features with id 2 are stopped, then restarted with null extras when saving ends.
     */
    private static ScreenshotSaver.SaveListener screenshotListener = new ScreenshotSaver.SaveListener() {
        @Override
        public void onStart() {
            FloatingToolController.stopFeatures(2);
        }

        @Override
        public void onEnd() {
            FloatingToolController.startFeatures(2, null);
        }
    };

    private FloatingMenuView floatingMenu;
    private FloatingContainer recordButton;
    private FloatingContainer liveButton;
    private FloatingContainer videoButton;
    private FloatingContainer toolsButton;
    private CenterFloatingView floatingCenter;
    /**
     * Created in bindRecorder, so resetView, release and updateTimerState skip it until the window
     * has been bound once.
     */
    private FloatingTimer timer;
    /**
     * The rotation animator waiting to run; a newer rotation cancels it before posting its own.
     */
    private CenterAnimator centerTask;

    private ImageView recordIcon;
    private ToolboxIconView toolboxIcon;
    private ImageView toolsIcon;
    private ImageView liveIcon;
    /**
     * Both items are kept as fields so updateMenuItems can remove them and later put the same
     * objects back.
     */
    private FloatingMenuView.FloatingItem recordMenuItem;
    private FloatingMenuView.FloatingItem liveMenuItem;
    /**
     * One Point reused by getWindowPoint; each call overwrites its coordinates.
     */
    private Point windowPosition;
    /**
     * Set from the bundle's "from" extra on each show.
     */
    private String fromSource;
    private final RecordActions recordActions;

    /**
     * Views are built here, so floatingCenter and floatingMenu are non-null for the whole life of
     * the instance, while the recorder is bound later.
     */
    private FloatingWindowManager(Context context) {
        this.context = context;
        this.recordActions = new RecordActions(context);
        initViews();
    }

    /**
     * Entry point for the drag handler to persist the center position after a fling.
     */
    static void savePosition(int x, int y) {
        storePosition(x, y);
    }

    /**
     * Double-checked locking around the class lock. Only the application context is stored, so the
     * long-lived singleton does not hold on to a caller's Activity.
     */
    public static FloatingWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatingWindowManager.class) {
                if (instance == null) {
                    instance = new FloatingWindowManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * A null bundle gives the defaults: menu closed, empty source and full center view. The keys
     * read are "open_menu", "from" and "shape".
     */
    public void showFromBundle(Bundle extra) {
        boolean openMenu = false;
        String from = "";
        boolean showCenter = true;
        if (extra != null) {
            openMenu = extra.getBoolean("open_menu", false);
            from = extra.getString("from", "");
            showCenter = extra.getBoolean("shape", true);
        }
        showWindow(openMenu, showCenter, from);
    }

    private void showWindow(boolean openMenu, boolean showCenter, String from) {
        fromSource = from;

        // bindRecorder does the real work; the DAU report follows each show, including repeat
        // shows on an already bound window.
        bindRecorder(openMenu, showCenter);
        ReportUtils.reportDau();
    }

    public boolean isCenterVisible() {
        return floatingCenter.isShowing();
    }

    /**
     * Requires both the center view state and the window itself to be shown.
     */
    public boolean isCenterAnchored() {
        return isCenterVisible() && floatingCenter.isWindowShown();
    }

    public boolean isMenuOpen() {
        return floatingMenu.isOpened();
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * True while the recorder reports recording or a countdown. It is false before bindRecorder
     * and after release, when no recorder is held.
     */
    public boolean isRecordingOrPaused() {
        return recorder != null && (recorder.isRecording() || recorder.isCountingDown());
    }

    /**
     * Called from the drag handler's onSnapEnd. The saved position is cleared to -1,-1 first, so
     * getWindowPoint falls back to its default spot. The center is moved there, and then resetView
     * hides the views and stops the timer.
     */
    private void onRecordingStart() {
        LiveStatus.recordActive = true;
        storePosition(-1, -1);

        // With no saved position this is the default right-side point at half the screen height.
        Point point = getWindowPoint();
        if (null != floatingMenu && null != floatingCenter) {
            if (!floatingCenter.isShowing()) {
                floatingMenu.showAt(point.x, point.y);
            }
            floatingCenter.setPosition(point.x, point.y);
        }
        resetView();

        AppPrefs.setPositionReset(true);
    }

    private void initViews() {
        // The center must exist first because initMenu anchors the menu to
        // floatingCenter.getRootView().
        initCenter();
        initMenu();
    }

    private void initCenter() {
        floatingCenter = new CenterFloatingView(context);
        floatingCenter.setOnClickListener(centerClickListener);
        // The same handler is initialised with the center, given it as its window and registered
        // as its listener, so drag events reach the FloatingDragHandler overrides below.
        FloatingDragHandler impl = new FloatingDragHandler();
        impl.init(context, floatingCenter);
        impl.setWindow(floatingCenter);
        floatingCenter.setListener(impl);
        // Starts invisible; bindRecorder either makes it visible or expands it through
        // expandCenter.
        floatingCenter.setWindowVisibility(View.INVISIBLE);
    }

    private void initMenu() {
        Resources res = context.getResources();
        int btnSize = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(btnSize, btnSize);
        // One builder is reused for all four buttons: background and size are set once, and each
        // build uses whatever content view was set just before it.
        FloatingContainer.Builder builder = new FloatingContainer.Builder(context);
        builder.setBackground(res.getDrawable(R.drawable.durec_float_sub_button_bg_selector))
                .setLayoutParams(contentParams);
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Record, toolbox and live icons share this inset; the tools icon gets its own margin
        // below.
        int minMargin = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_content_margin);
        contentLp.setMargins(minMargin, minMargin, minMargin, minMargin);
        // Init icon views
        recordIcon = new ImageView(context);
        toolboxIcon = new ToolboxIconView(context);
        toolsIcon = new ImageView(context);
        liveIcon = new ImageView(context);
        recordIcon.setImageResource(R.drawable.durec_float_rec_start_selector);
        toolsIcon.setImageResource(R.drawable.durec_float_tools_selector);
        liveIcon.setImageResource(R.drawable.durec_float_live_selector);

        // Create record sub button
        recordButton = builder.setContentView(recordIcon, contentLp).build();

        // Create video and live sub buttons
        videoButton = builder.setContentView(toolboxIcon, contentLp).build();
        // The toolbox icon sits in the button kept as videoButton, whose clicks go to
        // onVideoButtonClick.
        liveButton = builder.setContentView(liveIcon, contentLp).build();

        // The tools button's icon uses a separate inset taken from its own dimension.
        int contentToolboxMargin = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_content_toolbox_margin);
        FrameLayout.LayoutParams toolboxLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        toolboxLp.setMargins(contentToolboxMargin, contentToolboxMargin, contentToolboxMargin, contentToolboxMargin);

        // Create tools sub button
        toolsButton = builder.setContentView(toolsIcon, toolboxLp).build();

        // All four buttons share one listener, which tells them apart by object identity, not by
        // these ids.
        recordButton.setOnClickListener(menuClickListener);
        recordButton.setId(R.id.float_window_record_button_id);
        videoButton.setOnClickListener(menuClickListener);
        videoButton.setId(R.id.float_window_video_button_id);
        toolsButton.setOnClickListener(menuClickListener);
        toolsButton.setId(R.id.float_window_tools_button_id);
        liveButton.setOnClickListener(menuClickListener);
        liveButton.setId(R.id.float_window_live_button_id);

        // Touch on the center is turned off while the menu animates and back on once it settles.
        // The toolbox animation runs only while the menu is open, and guides are shown on open and
        // dismissed on close.
        FloatingCallback callback = new FloatingCallback() {
            @Override
            public void onOpened() {
                Logger.info(LOG_TAG, "menu opened");

                floatingCenter.setTouchable(true);
                toolboxIcon.resumeAnimation();
                FloatingWindowGuideManager.showGuides(context, new FloatingWindowGuideManager.GuideAnchors() {
                    @Override
                    public View getRecordButton() {
                        return recordButton;
                    }

                    @Override
                    public View getScreenshotButton() {
                        return toolsButton;
                    }

                    @Override
                    public View getLiveButton() {
                        return liveButton;
                    }
                });
            }

            @Override
            public void onOpening() {
                Logger.info(LOG_TAG, "menu opening");
                floatingCenter.setTouchable(false);
            }

            @Override
            public void onClosed() {
                Logger.info(LOG_TAG, "menu closed");
                floatingCenter.setTouchable(true);
                toolboxIcon.pauseAnimation();
                FloatingWindowGuideManager.dismissGuides();
            }

            @Override
            public void onClosing() {
                Logger.info(LOG_TAG, "menu closing");
                floatingCenter.setTouchable(false);
            }

        };
        // These starting angles are only initial values; moveAndShow recomputes angles and radius
        // from the current edge and item count before each open.
        int[] range = DensityUtil.getAngleRangeDefault(1);
        recordMenuItem = new FloatingMenuView.FloatingItem(recordButton,
                recordButton.getLayoutParams().width, recordButton.getLayoutParams().height);
        liveMenuItem = new FloatingMenuView.FloatingItem(liveButton,
                liveButton.getLayoutParams().width, liveButton.getLayoutParams().height);
        // The order is record, toolbox, tools, live; updateMenuItems relies on record being at
        // index 0 and live at the end.
        floatingMenu = new FloatingMenuView.FloatingMenuBuilder(context)
                .addItem(recordMenuItem)
                .addSizedItem(videoButton, videoButton.getLayoutParams().width, videoButton.getLayoutParams().height)
                .addSizedItem(toolsButton, toolsButton.getLayoutParams().width, toolsButton.getLayoutParams().height)
                .addItem(liveMenuItem)
                .setStartAngle(range[0]).setEndAngle(range[1])
                .setListener(callback)
                .setAnchor(new FloatingMenuAnchor(floatingCenter.getRootView()))
                .build();
    }

    // Updates the record and live menu items for the given recording state
    public void updateMenuItems(boolean record) {
        // Does nothing before a recorder is bound.
        if (recorder == null) {
            return;
        }

        // When the recorder cannot pause, the record item is removed during recording and put back
        // at index 0 afterwards; the live item is removed during recording in every case. Example
        // without pause support: true turns [record, toolbox, tools, live] into [toolbox, tools],
        // and false restores the full order.
        boolean add =  !recorder.isPauseSupported();
        if (record) {
            if (add) {
                floatingMenu.removeItem(recordMenuItem);
            }
            floatingMenu.removeItem(liveMenuItem);
        } else {
            if (add) {
                floatingMenu.insertItem(0, recordMenuItem);
            }
            floatingMenu.insertItem(floatingMenu.getItemCount(), liveMenuItem);
        }
    }

    /**
     * The first call subscribes to the recorder, builds the timer and shows the window. Later
     * calls only re-show the menu anchor and center, refresh the time and reopen the menu when
     * asked.
     */
    private void bindRecorder(boolean openMenu, boolean showCenter) {
        if (recorder == null) {
            recorder = RecordService.getInstance(context);
            recorder.setRequestSource("window_record");
            recorder.addListener(recorderStateListener);
            recorder.addTimeListener(recorderListener);
            // The timer must exist before positionWindow, whose final step starts it. Its handler
            // binds to the calling thread's looper.
            timer = new FloatingTimer();
            final Point point = getWindowPoint();
            positionWindow(point.x, point.y);
            // With openMenu the center is expanded with its menu; otherwise it is just made
            // visible and touchable.
            if (openMenu) {
                expandCenter();
            } else {
                floatingCenter.setWindowVisibility(View.VISIBLE);
                floatingCenter.setTouchable(true);
            }
            screenshotSaver = ScreenshotSaver.getInstance(context);
            screenshotSaver.addListener(screenshotListener);
            // Sets the record and toolbox icons and the time from the recorder's current state.
            refreshViews(REFRESH_ALL);
        } else {
            // Re-adds the menu at the center's current position, not at the saved one.
            floatingMenu.showAt(floatingCenter.getPositionX(), floatingCenter.getPositionY());
            floatingCenter.updateTime(recorder.getRecordTime(), true);
            if (showCenter) {
                floatingCenter.showCenterView();
            } else {
                floatingCenter.showLittleView();
            }
            if (isCenterVisible()) {
                // Restarts the idle timer, which also returns the center to full opacity.
                updateTimerState(false);
                // Expanding while the menu is still animating is skipped.
                if (openMenu && !floatingMenu.isAnimating()) {
                    expandCenter();
                }
            }
        }

    }

    /**
     * Returns the shared windowPosition updated from AppPrefs. If either saved coordinate is
     * negative, it uses x = getMaxX() minus the center width and y = half the screen height.
     * Example: max 1080, width 60 and height 1920 give (1020, 960).
     */
    private Point getWindowPoint() {
        Point point = windowPosition;
        if (point == null) {
            windowPosition = new Point();
        }
        Pair<Integer, Integer> pair = loadSavedPosition();
        if (pair.first < 0 || pair.second < 0) { // No saved position
            windowPosition.x = floatingCenter.getMaxX() - floatingCenter.getWidth();
            windowPosition.y = DensityUtil.getScreenHeight(context) / 2;
        } else {
            windowPosition.x = pair.first;
            windowPosition.y = pair.second;
        }
        return windowPosition;
    }

    /**
     * Hides the views and stops ticking but keeps the recorder listeners and the singleton, unlike
     * release.
     */
    public void resetView() {
        hideViews();
        if (timer != null) {
            timer.stopTimer();
        }
    }

    /**
     * Undoes bindRecorder: the timer stops, both listeners and the screenshot listener are
     * removed, views are hidden, and the singleton is cleared so the next getInstance starts over.
     */
    public void release() {
        if (timer != null) {
            timer.stopTimer();
        }
        if (recorder != null) {
            recorder.removeTimeListener(recorderListener);
            recorder.removeListener(recorderStateListener);
            recorder = null;
        }
        if (screenshotSaver != null) {
            screenshotSaver.removeListener(screenshotListener);
            screenshotSaver = null;
        }
        hideViews();

        synchronized (FloatingWindowManager.class) {
            instance = null;
        }
        AppPrefs.setWindowReleased(true);
    }

    /**
     * The menu is closed with false before it is removed from the window.
     */
    private void hideViews() {
        if (floatingCenter != null) {
            floatingCenter.dismiss();
        }
        if (floatingMenu != null) {
            floatingMenu.close(false);
            floatingMenu.removeFromWindow();
        }
    }

    /**
     * An x of -1 keeps the center at its current position. The center is sized to a square from
     * the center-size dimension, then faded to full alpha over 400 ms.
     */
    private void positionWindow(int x, int y) {
        // Add to the window manager
        if (floatingCenter != null) {
            // Set position and update center
            if (!floatingCenter.isShowing()) {
                // The menu is only added when the center is not yet showing.
                floatingMenu.showAt(x, y);
            }
            if (x != -1) {
                floatingCenter.setPosition(x, y);
            }

            floatingCenter.show();

            int width = context.getResources().getDimensionPixelSize(R.dimen.durec_float_center_size);
            floatingCenter.setWidth(width);
            floatingCenter.setHeight(width);
            floatingCenter.refresh();

            // Animate to appear animation
            final boolean touchable = floatingCenter.isTouchable();
            if (touchable) {
                floatingCenter.setTouchable(false);
            }

            floatingCenter.animateWindow().alpha(1.0F).setDuration(400)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (touchable) {
                                floatingCenter.setTouchable(true);
                            }
                        }
                    }).start();
        }

        // Switch on the timer
        if (timer != null) {
            timer.startTimer();
        }
    }

    /**
     * Both shape helpers start FloatingToolController features with id 2, differing only in the
     * "shape" extra (true here, false in notifyShapeHidden).
     */
    private void notifyShapeVisible() {
        Bundle extras = new Bundle();
        extras.putBoolean("shape", true);
        FloatingToolController.startFeatures(2, extras);
    }

    private void notifyShapeHidden() {
        Bundle extras = new Bundle();
        extras.putBoolean("shape", false);
        FloatingToolController.startFeatures(2, extras);
    }

    /**
     * Time Listener
     */
    RecordService.RecordTimeListener recorderListener = new RecordService.RecordTimeListener() {
        @Override
        public void onTick(long recordedTime) {
            // Ticks pass false as the second argument of updateTime, while the full refreshes pass
            // true.
            floatingCenter.updateTime(recordedTime, false);
        }
    };

    /**
     * State Listener
     */
    RecordService.RecordListener recorderStateListener = new RecordService.RecordListener() {

        @Override
        public void onCountdownStart() {
            // The countdown and the preparing step both hide the window and stop the timer before
            // recording begins.
            resetView();
        }

        @Override
        public void onCountdownFinish() {
        }

        @Override
        public void onRecordPreparing() {
            resetView();
        }

        @Override
        public void onStartResult(int result) {
            // Only a result of 0 is reported as a started recording, but the shape notification is
            // sent for every result.
            if (result == 0) {
                UsageTracker.reportStartRec();
            }
            notifyShapeVisible();
        }

        @Override
        public void onRecordStart() {
            LiveStatus.recordActive = false;
            // UI changes are posted to the main thread. isRecorderMissing catches a release that
            // happened before the post ran, and in that case it also restarts the services.
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (isRecorderMissing()) {
                        return;
                    }

                    SceneGuideChecker.stopPolling(context);
                    updateMenuItems(true);
                    floatingCenter.dismissBubble();
                    // A preference decides whether the window stays visible during recording or is
                    // hidden by resetView.
                    if (AppPrefs.isShowFloatWindowWhenRecording()) {
                        notifyShapeVisible();
                    } else {
                        resetView();
                    }
                    refreshViews(REFRESH_ALL);
                }
            });
            // These two calls run on the thread that delivered the callback, not in the posted
            // block.
            recordActions.reportRecordQuality();

            SystemUiCrashChecker.markCrashResolved();
        }

        @Override
        public void onRecordResume() {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    refreshViews(REFRESH_ALL);
                }
            });
        }

        @Override
        public void onRecordStop(final int reason, final String outPath, final long duration,
                final Exception exception) {

            final Context appContext = context;
            // Runs on the callback's thread before the main-thread UI work.
            SceneShareManager.onRecordingFinished(appContext);
            ThreadUtils.runOnMain(() -> {
                updateMenuItems(false);
                SceneGuideChecker.startPolling(context);
                notifyShapeVisible();
                refreshViews(REFRESH_ALL);

                // Only checks that the path is non-empty; whether the file exists is checked later
                // in handleStopResult.
                boolean hasFile = !TextUtils.isEmpty(outPath);

                // An exception takes priority over a saved file; the toast for a missing path is
                // the last fallback.
                if (exception != null) {
                    handleStopError(exception, hasFile);
                } else if (hasFile) {
                    handleStopResult(reason, outPath, duration);
                } else { // The file path should not be null
                    ToastUtil.showLongToastText(context, context.getString(R.string.durec_floatbutton_record_file_null));
                    recordActions.reportRecordFileNull(reason);
                }
            });
        }

        // Reason codes select the follow-up: 1 shows a timeout toast, 2 a no-space dialog, 5 waits
        // for the user to unlock, and 7 shows a low-power dialog. Other reasons get no message.
        private void handleStopResult(int reason, String finalPath, long duration) {
            attachRecordInfo(duration, finalPath);

            // check stop reason
            if (reason == 1) {
                showToastRes(R.string.durec_stop_timeout);
            } else if (reason == 2) {
                showNoSpaceDialog();
            } else if (reason == 5) {
                registerUserPresentStop();
            } else if (reason == 7) {
                showLowPowerDialog(R.string.durec_low_power_to_stop_record);
            }

            // The result screen opens for every reason except 9, and not while the GIF float
            // window is recording.
            if (reason != 9 && (!GifFloatManager.isFloatWindowRecording())) {
                // result activity
                RecordResultActivity.start(context, finalPath);
            }
            recordActions.reportRecordTime(duration);

            File out = new File(finalPath);
            // A missing file is reported with size 0.
            long size = out.exists() ? out.length() : 0;
            recordActions.reportRecordFinish(reason, duration, size);
            // 4294967295 is 2^32 - 1 bytes; a file at or above it adds an extra report.
            if (size >= 4294967295L) {
                recordActions.reportSaveVideoExceed4g();
            }
        }

        // A FileTooLargeException, either thrown directly or as the cause, opens a dialog with
        // "4GB" in its message. Otherwise a saved file gets an error dialog, and with no file a
        // toast is chosen from the exception message.
        private void handleStopError(Exception exception, boolean hasFile) {
            if (exception instanceof ExceptionUtil.FileTooLargeException ||
                    (exception.getCause() != null
                            && exception.getCause() instanceof ExceptionUtil.FileTooLargeException)) {
                new WarningDialog(context, context.getString(
                        R.string.durec_record_file_too_large_dialog_msg,
                        "4GB"))
                        .setTitle("录制文件过大提示").show();
                recordActions.reportStopByExceed4g();
            } else if (hasFile) {
                new WarningDialog(context,
                        context.getString(R.string.durec_record_error_msg_of_succeed_save_file))
                        .setTitle("录制失败").show();

                recordActions.reportErrorVideoSaved();
            } else {
                String appName = context.getString(R.string.app_name);
                String text = context.getString(R.string.durec_stop_record_error);
                String message = exception.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    // Lowercased so that the checks below match regardless of case.
                    message = message.toLowerCase();
                    // Both matches, IOException with "permission" and "error_file_not_exist", use
                    // the camera-permission text with the app name; any other message keeps the
                    // generic error.
                    if (exception instanceof IOException && message.contains("permission")) {
                        text = context.getString(R.string.durec_need_camera_permission, appName);
                    } else if (message.contains("error_file_not_exist")) {
                        text = context.getString(R.string.durec_need_camera_permission, appName);
                    }
                }

                showToastText(text);
            }
        }

        private void attachRecordInfo(final long duration, final String finalPath) {
            // Usage lookups run off the main thread. The activity window is the recording duration
            // in milliseconds, cast to int. The package window is 10 seconds longer. Example:
            // 60000 ms of recording searches 60000 ms for activities and 70000 ms for packages.
            ThreadUtils.runAsync(new Runnable() {
                @Override
                public void run() {
                    FileAttachInfoManager.clear();

                    List<String> classes = getRecentTasks((int) duration, false);
                    if (classes.size() > 0) {
                        StringBuilder classesName = new StringBuilder();
                        for (String cls : classes) {
                            // Every name gets a trailing arrow, so [A, B] is reported as "A->B->".
                            classesName.append(cls + "->");
                        }
                        recordActions.reportAppsInRecording(classesName.toString());
                        // 记录附加信息
                        FileAttachInfoManager.putInfo(finalPath,
                                "attach_classname_",
                                classes.get(classes.size() - 1));
                    }

                    classes = getRecentTasks((int) duration + 10 * 1000, true);
                    if (classes.size() > 0) {
                        String packageName = classes.get(classes.size() - 1);
                        recordActions.reportRecordApp(packageName);
                        FileAttachInfoManager.putInfo(finalPath,
                                "attach_pkgname_",
                                packageName);
                        String label = PackageUtils.getAppLabel(context, packageName);
                        // The app name is only attached when a label is found.
                        if (label != null) {
                            FileAttachInfoManager.putInfo(finalPath, "attach_appname_", label);
                        }
                    }

                    FileAttachInfoManager.clearAll();
                }
            });
        }

        // The receiver unregisters itself after the first ACTION_USER_PRESENT. It uses the outer
        // field because onReceive's own context parameter shadows it and is not the context it was
        // registered on.
        private void registerUserPresentStop() {
            IntentFilter it = new IntentFilter();
            it.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                        showToastRes(R.string.durec_drec_stop_record_for_screen_off);
                        FloatingWindowManager.this.context.unregisterReceiver(this);
                    }
                }
            }, it);
        }

        // Toasts and dialogs here all use the manager's application context.
        private void showToastRes(int textId) {
            showToastText(context.getString(textId));
        }

        private void showToastText(String text) {
            ToastUtil.showToastText(context, text);
        }

        private void showNoSpaceDialog() {
            new NoSpaceDialog(context).show();
        }

        private void showLowPowerDialog(int resId) {
            new WarningDialog(context, resId).setTitle("低电量提示").show();
        }

        @Override
        public void onRecordPause() {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    // An open menu is closed with false before the views switch to the paused
                    // icons.
                    if (floatingMenu.isOpened()) {
                        floatingMenu.close(false);
                    }
                    refreshViews(REFRESH_ALL);
                }
            });
        }

        @Override
        public void onRecordDiscard() {
            // Mirrors the UI reset of onRecordStop, without any file handling or result screen.
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems(false);
                    notifyShapeVisible();
                    refreshViews(REFRESH_ALL);
                }
            });
        }

        @Override
        public void onRotationChanged(int orientation) {
            Logger.info(LOG_TAG, "orientation changed");

            // The camera overlay's orientation is only updated while it is shown.
            if (floatingCenter != null) {
                repositionCenter();
                floatingMenu.close(false);

                // Change camera orientation
                CameraManager cameraManager = CameraManager.getInstance(context);
                if (cameraManager.isCameraShown()) {
                    cameraManager.setOrientation(orientation);
                }
            }
        }

        // The target is the right edge, x = screen width minus the center width, at half the
        // screen height. Example: width 1920, height 1080 and center 60 give (1860, 540). Nothing
        // happens unless the center and its window are both shown.
        private void repositionCenter() {
            int maxX = DensityUtil.getScreenWidth(context) - floatingCenter.getWidth();
            int maxY = DensityUtil.getScreenHeight(context) * 1 / 2;

            // Reset the visibility of the center view and menu items
            if (floatingCenter.isShowing() && floatingCenter.isWindowShown()) {
                // The center is hidden until the delayed animator places it at the new target.
                floatingCenter.setWindowVisibility(View.INVISIBLE);
                // Wait for the rotation animation to finish
                if (centerTask != null) {
                    // Cancelling the pending animator means only the last rotation in a quick
                    // sequence moves the view.
                    centerTask.cancel();
                }
                centerTask = new CenterAnimator(maxX, maxY);
                // The runnable touches views, so it is posted to the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(centerTask, 500);
            }
        }
    };

    /**
     * A one-shot runnable carrying a target position; cancel only stops runs that have not started
     * yet.
     */
    private class CenterAnimator implements Runnable {
        boolean cancelled = false;
        private final int targetX;
        private final int targetY;

        public CenterAnimator(int x, int y) {
            targetX = x;
            targetY = y;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }

            // A center dismissed during the 500 ms delay is left untouched.
            if (floatingCenter.isShowing()) {
                floatingCenter.setPosition(targetX, targetY);
                floatingCenter.refresh();
                // Alpha is set to 0 before the window becomes visible so that it fades in instead
                // of flashing at full opacity.
                floatingCenter.setWindowAlpha(0.0F);
                floatingCenter.setWindowVisibility(View.VISIBLE);
                floatingCenter.animateWindow().alpha(1.0F).start();
                // Angles are recomputed for the new edge, and then the menu is closed.
                updateMenuAngles();
                setMenuExpanded(false);

                // Show or hide the shape if rotated
                if (floatingCenter.isLittleVisible()) {
                    if (floatingCenter.getEdge() == 0) {
                        // Display center shape
                        notifyShapeVisible();
                    } else {
                        // Hide center shape
                        notifyShapeHidden();
                    }
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each click is logged first, even if it is then ignored.
            FloatingWindowPermissionLogger.logClick();

            if (isRecorderMissing()) {
                return;
            }

            // Clicks during a menu animation are dropped.
            if (floatingMenu.isAnimating()) {
                return;
            }

            if (view == recordButton) {
                toggleRecording();
            } else if (view == videoButton) {
                onVideoButtonClick();
            } else if (view == toolsButton) {
                takeScreenshot();
            } else if (view == liveButton) {
                LiveSelectLauncher.show(context, "window");
            }
            // Every handled click restarts the idle timer.
            updateTimerState(false);
        }
    };

    private View.OnClickListener centerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            FloatingWindowPermissionLogger.logClick();

            // While live, a toast is shown and nothing else happens.
            if (LiveStatus.living) {
                ToastUtil.showLongToastRes(R.string.durec_can_not_record_while_live);
                return;
            }
            if (!floatingCenter.isTouchable()) {
                return;
            }

            if (floatingMenu.isAnimating()) {
                return;
            }

            // An open menu closes with true; a closed one is opened after any snap to an edge,
            // with touch off until the open callback runs.
            if (isMenuOpen()) {
                floatingMenu.close(true);
                recordActions.reportHide();
            } else {
                if (floatingCenter.isLittleVisible()) {
                    floatingCenter.showCenterView();
                }
                floatingCenter.setTouchable(false);
                showWithCallback(true, new Runnable() {
                    @Override
                    public void run() {
                        floatingCenter.setTouchable(true);
                        recordActions.reportOpen();
                        EventReporter.clickOpenRecordWindow();
                    }
                });
            }
            recordActions.reportMainClick();

            updateTimerState(false);
            // Runs after both branches, so the full center view is shown even when the menu was
            // just closed.
            floatingCenter.showCenterView();
        }
    };

    /**
     * Moves the center inward when the open menu would go past the screen. It returns true when an
     * animation started and the callback will run, and false when no move is needed. Edges 0 and 3
     * adjust x, other edges adjust y. Example: radius 200 and width 60 give maxSide 230; a center
     * at x 10 has midpoint 40 < 230, so it animates to x 200.
     */
    private boolean snapToEdge(DragFloatingWindow.OnFinishedCallback callback) {
        Context context = this.context;

        int radius = floatingMenu.getRadius();
        // The cast applies to the width before the division, so this is integer division: width 61
        // gives 30.
        int halfWidth = (int)(float) floatingCenter.getWidth() / 2;
        int maxSide = radius + halfWidth;

        int x = floatingCenter.getPositionX() + halfWidth;
        int y = floatingCenter.getPositionY() + halfWidth;

        int edge = floatingCenter.getEdge();
        if (edge != 0 && edge != 3) {
            if (y < maxSide) {
                floatingCenter.animateToY(maxSide - halfWidth, callback);
                return true;
            } else if (y > DensityUtil.getScreenHeight(context) - maxSide) {
                floatingCenter.animateToY(DensityUtil.getScreenHeight(context) - maxSide - halfWidth, callback);
                return true;
            }
        } else {
            if (x < maxSide) {
                floatingCenter.animateToX(maxSide - halfWidth, callback);
                return true;
            } else if (x > DensityUtil.getScreenWidth(context) - maxSide) {
                floatingCenter.animateToX(DensityUtil.getScreenWidth(context) - maxSide - halfWidth,
                        callback);
                return true;
            }
        }
        return false;
    }

    /**
     * Opens with false and true as the menu's open flags and no callback.
     */
    private void expandCenter() {
        moveAndShow(false, true, null);
    }

    private void showWithCallback(boolean openMenu, Runnable callback) {
        moveAndShow(openMenu, true, callback);
    }

    /**
     * Does nothing if the menu is already open. Radius and angles are updated first because
     * snapToEdge reads the new radius.
     */
    private void moveAndShow(final boolean openMenu, final boolean shape, final Runnable callback) {
        if (isMenuOpen()) {
            return;
        }

        // Update the radius and angle
        updateMenuRadius();
        updateMenuAngles();

        // Move to edge first, then show
        if (!snapToEdge(new DragFloatingWindow.OnFinishedCallback() {
            @Override
            public void onFinished() {
                floatingCenter.setTouchable(true);
                floatingCenter.setWindowVisibility(View.VISIBLE);
                floatingMenu.open(openMenu, shape);
                if (callback != null) {
                    callback.run();
                }
            }
        })) {
            // With no snap, the menu opens after 50 ms but the callback runs right away, before
            // the menu is open.
            floatingCenter.setTouchable(true);
            floatingCenter.postWindowDelayed(new Runnable() {
                @Override
                public void run() {
                    floatingCenter.setWindowVisibility(View.VISIBLE);
                    floatingMenu.open(openMenu, shape);
                }
            }, 50);
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Forwards the flag to floatingMenu.close, so every caller closes the menu; the flag only
     * picks close's argument.
     */
    private void setMenuExpanded(boolean expanded) {
        floatingMenu.close(expanded);
    }

    /**
     * Angles depend on both the center's edge and the current item count, so they change after
     * updateMenuItems adds or removes items.
     */
    private void updateMenuAngles() {
        final int itemCount = floatingMenu.getItemCount();
        int[] range = DensityUtil.getAngleRange(floatingCenter.getEdge(), (itemCount));
        if (floatingMenu != null) {
            floatingMenu.setStartAngle(range[0]);
            floatingMenu.setEndAngle(range[1]);
        }
    }

    private void updateMenuRadius() {
        final int itemCount = floatingMenu.getItemCount();
        // The radius is derived from the item count, so the menu widens or shrinks as items are
        // added or removed.
        int r = DensityUtil.getCenterOffset(context.getResources(), itemCount);
        floatingMenu.setRadius(r);
    }

    /**
     * -1,-1 is the "no saved position" value that getWindowPoint checks for.
     */
    private static void storePosition(int x, int y) {
        AppPrefs.setFloatWindowPosX(x);
        AppPrefs.setFloatWindowPosY(y);
    }

    private static Pair<Integer, Integer> loadSavedPosition() {
        return new Pair<>(AppPrefs.getFloatWindowPosX(), AppPrefs.getFloatWindowPosY());
    }

    /**
     * Force stops ticking and sets full opacity, which is what a drag start needs. Otherwise the
     * timer restarts, and that also resets the idle clock and alpha.
     */
    private void updateTimerState(boolean force) {
        if (timer == null || floatingCenter == null || floatingMenu == null) {
            return;
        }

        if (force) {
            timer.stopTimer();
            timer.fadeCenter(false);
        } else {
            timer.startTimer();
        }
    }

    /**
     * Equals 6: bit 1 drives the record icon and blinking, bit 2 drives the toolbox icon.
     */
    private static final int REFRESH_ALL = (1 << 1) | (1 << 2);

    private void refreshViews(int flags) {
        final RecordService recorder = this.recorder;

        // Reads 1 when no recorder is bound, so an unbound window shows the start icon.
        int state = getRecordState();
        if (recorder != null) {
            // update time
            long time = recorder.getRecordTime();
            floatingCenter.updateTime(time, true);
        }

        if ((flags & (1 << 1)) == (1 << 1)) {
            // The record icon follows the state: 4 shows the pause icon, 1 the start icon, and 5
            // the continue icon with blinking. Any other state leaves the icon as it was.
            if (state == 4) {
                recordIcon.setImageResource(R.drawable.durec_float_rec_pause_selector);
                floatingCenter.reportMove();
                floatingCenter.setBlinking(false);
            } else if (state == 1) {
                recordIcon.setImageResource(R.drawable.durec_float_rec_start_selector);
                floatingCenter.updatePosition();
                floatingCenter.setBlinking(false);
            } else if (state == 5) {
                recordIcon.setImageResource(R.drawable.durec_float_rec_continue_selector);
                floatingCenter.reportMove();
                floatingCenter.setBlinking(true);
            }
        }

        if ((flags & (1 << 2)) == (1 << 2)) {
            // The toolbox icon shows its recording look only in state 1 and its stopped look in
            // every other state.
            if (state != 1) {
                toolboxIcon.showStopped();
            } else {
                toolboxIcon.showRecording();
            }
        }

        // Every refresh ends by restarting the idle timer.
        if (timer != null) {
            timer.startTimer();
        }
    }

    /**
     * Has side effects when no recorder is bound: it logs, reports the state, stops all services
     * and restarts the floating window with "restart", then returns true so the caller stops.
     */
    public boolean isRecorderMissing() {
        if (recorder == null) {
            Logger.error(LOG_TAG, "float window mDuRecordService is null");
            ReportUtils.reportKeyValueFlagged(
                    "record_details", "floatwindow_state_exception", null, true);
            ((DuRecorderApplication) DuRecorderApplication.getAppContext()).stopAllServices();
            ((DuRecorderApplication) DuRecorderApplication.getAppContext()).startFloatingWindow(true, "restart");
            return true;
        }
        return false;
    }

    private int getRecordState() {
        // A local copy of the volatile field keeps the null check and the call on the same
        // reference.
        final RecordService recorder = this.recorder;
        return recorder == null ? 1 : recorder.getState();
    }

    private void takeScreenshot() {
        final ScreenshotSaver saver = ScreenshotSaver.getInstance(DuRecorderApplication.getAppContext());
        saver.removeListener(new SCListener());
        int code = saver.takeScreenshot();
        // RESULT_BUSY is the one case where the source tag is not set.
        if (code != ScreenshotSaver.RESULT_BUSY) {
            saver.setSource("window");
        }
    }

    /**
     * State 1 starts recording, 4 pauses and 5 resumes; each path closes the menu through
     * setMenuExpanded(true). Other states do nothing.
     */
    private void toggleRecording() {
        if (isRecorderMissing()) {
            return;
        }

        final int recordState = getRecordState();
        if (recordState == 1) {
            recorder.startRecord();
            setMenuExpanded(true);
            RecordLauncher.reportStartWithApp(context);
        } else if (recordState == 4) {
            recorder.pauseRecord();
            setMenuExpanded(true);
            recordActions.reportFwPsc();
            recordActions.reportRecordPause();
        } else if (recordState == 5) {
            recorder.resumeRecord();
            setMenuExpanded(true);
            recordActions.reportFwRuc();
            recordActions.reportRecordContinue();
        }
    }

    /**
     * With usage access, it returns packages if lastOnly is set and activities otherwise, for the
     * given number of past milliseconds. Without access, it returns a list holding only the
     * foreground package, or an empty list if none is found.
     */
    private List<String> getRecentTasks(int duration, boolean lastOnly) {
        List<String> classes;
        if (UsageAccessUtils.hasUsageAccess(context)) {
            if (lastOnly) {
                classes = UsageAccessUtils.getUsedPackages(context, duration);
            } else {
                classes = UsageAccessUtils.getUsedActivities(context, duration);
            }
        } else {
            String packageName = RunningAppUtils.getForegroundPackage(DuRecorderApplication.getAppContext());
            classes = new ArrayList<String>(1);
            if (packageName != null) {
                classes.add(packageName);
            }
        }
        return classes;
    }

    /**
     * In state 1 the button closes the menu and reports the home entry; in any other state it
     * stops recording and sends the stop reports.
     */
    private void onVideoButtonClick() {
        if (isRecorderMissing()) {
            return;
        }
        int recordState = getRecordState();
        if (recordState == 1) {
            setMenuExpanded(true);
            recordActions.reportLocalVideos();
            UsageTracker.reportEnterHome();
        } else {
            recorder.stopRecord();
            setMenuExpanded(true);
            recordActions.reportRecordStop();

            EventReporter.clickRecordStop("record_window");

            FloatLauncher.scheduleStopTimeReport("window");
            UsageTracker.reportStopRec();
        }

    }

    /**
     * Drives idle fading on the looper of the thread that creates it. Each handled message
     * schedules the next one a second later, so it keeps ticking until stopTimer removes the
     * pending message.
     */
    private class FloatingTimer {
        private long lastTickTime = -1;

        private Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TICK:
                        tick();
                        break;
                    default:
                        break;
                }
                // The next tick is queued after every message, including ticks that return early.
                sendEmptyMessageDelayed(MSG_TICK, DELAY_TICK);
            }
        };

        FloatingTimer() {
            startTimer();
        }

        /**
         * Removing pending ticks first leaves at most one queued. The idle clock resets and the
         * center returns to full alpha.
         */
        void startTimer() {
            lastTickTime = System.currentTimeMillis();
            handler.removeMessages(MSG_TICK);
            handler.sendEmptyMessageDelayed(MSG_TICK, DELAY_TICK);
            lastTickTime = System.currentTimeMillis();
            fadeCenter(false);
        }

        void stopTimer() {
            handler.removeMessages(MSG_TICK);
        }


        /**
         * Ticks do nothing without a recorder or while the window is hidden. Timeouts use strict
         * comparison: with the clock reset at 10000 ms, a home tick at 12000 measures 2000, which
         * does not exceed 2000, so the fade comes at 13000.
         */
        private void tick() {
            if (recorder == null) {
                return;
            }

            if (!floatingCenter.isWindowShown()) {
                return;
            }

            // After 5 seconds with the menu open, the menu closes and the center fades. Off edge 0
            // it is also minimized and snapped. The clock then resets so this does not repeat each
            // second.
            if (getTimerState() == TIMER_MENU) {
                if (isTimeout(DELAY_TOUCH_MENU)) {
                    floatingMenu.close(true);
                    fadeCenter(true);
                    if (floatingCenter.getEdge() != 0) {
                        floatingCenter.minimizeToEdge();
                        floatingCenter.snapToEdge();
                    }
                    lastTickTime = System.currentTimeMillis();
                }
            } else if (getTimerState() == TIMER_HOME) {
                // In the home state the same fade and minimize happen after 2 seconds.
                if (isTimeout(DELAY_NOT_TOUCH_ICON)) {
                    fadeCenter(true);
                    if (floatingCenter.getEdge() != 0) {
                        floatingCenter.minimizeToEdge();
                        floatingCenter.snapToEdge();
                    }
                    lastTickTime = System.currentTimeMillis();
                }
            } else if (recorder.isRecording()) {
                // This branch needs the half-alpha state, an edge other than 0 and 3 seconds of
                // idle time.
                if (getTimerState() == TIMER_RECORD &&
                        floatingCenter.getEdge() != 0 &&
                        isTimeout(DELAY_TOUCH_RECORD)) {
                    if (floatingCenter.getEdge() == 0) {
                        // Display center shape
                        notifyShapeVisible();
                    } else {
                        // Hide center shape
                        notifyShapeHidden();
                    }
                    lastTickTime = System.currentTimeMillis();
                }
            }
        }

        /**
         * getTimerState can also return TIMER_ALERT and TIMER_INVISIBLE, but tick has no branch
         * for them, so those states take no action.
         */
        private static final int MSG_TICK = 1;
        private static final long DELAY_TICK = 1000; // Tick every second
        private static final int TIMER_MENU = 0;
        private static final int TIMER_HOME = 1;
        private static final int TIMER_RECORD = 2;
        private static final int TIMER_ALERT = 3;
        private static final int TIMER_INVISIBLE = 4;
        private static final long DELAY_TOUCH_MENU = 5000;
        private static final long DELAY_NOT_TOUCH_ICON = 2000;
        private static final long DELAY_TOUCH_RECORD = 3000;

        /**
         * Checks run in order, so an open menu takes priority. Exact alpha values decide the rest:
         * 1.0 is home, and 0.5, the fadeCenter target, is record. An alpha caught mid-fade falls
         * through to home.
         */
        private int getTimerState() {
            if (floatingMenu.isOpened()) {
                return TIMER_MENU;
            } else if (!floatingCenter.isWindowShown()) {
                return TIMER_INVISIBLE;
            } else if (isCenterMoving()) {
                return TIMER_ALERT;
            } else if (floatingCenter.getWindowAlpha() == 1.0F) {
                return TIMER_HOME;
            } else if (floatingCenter.getWindowAlpha() == 0.5F) {
                return TIMER_RECORD;
            }
            return TIMER_HOME;
        }

        /**
         * Reports whether the little view is showing, not whether the window is in motion.
         */
        private boolean isCenterMoving() {
            return floatingCenter.isLittleVisible();
        }


        /**
         * A fade animates to half alpha over 300 ms, while unfading sets full alpha at once
         * without animating.
         */
        void fadeCenter(boolean fade) {
            if (fade) {
                floatingCenter.animateWindow().alpha(0.5F).setDuration(300).start();
            } else {
                floatingCenter.setWindowAlpha(1.0F);
            }
        }

        private boolean isTimeout(long delay) {
            // Elapsed time since the last reset must be strictly greater than the delay.
            return System.currentTimeMillis() - lastTickTime > delay;
        }
    }

    /**
     * Adds recording and live checks to the base drag behaviour: moves, presses, releases and drag
     * ends only go through in state 1 while not live.
     */
    class FloatingDragHandler extends DragFloatingWindow.DragListenerImpl {

        @Override
        public void onAttach(WindowManager.LayoutParams params) {
            // Forces the center to full opacity and stops idle ticking while it is handled, then
            // closes a menu that is open or closing.
            updateTimerState(true);
            if (floatingMenu.isOpened() || floatingMenu.isClosing()) {
                floatingMenu.close(false);
            }
            floatingCenter.showCenterView();
            recordActions.reportRecordMove();

            FloatingWindowPermissionLogger.logMove();

            EventReporter.clickMoveRecordWindow();
        }

        @Override
        public void onMove(final WindowManager.LayoutParams params) {
            // Posted to the menu's queue: each move closes the menu, and the base move runs only
            // in state 1 while not live.
            floatingMenu.post(new Runnable() {
                @Override
                public void run() {
                    final int recordState = getRecordState();
                    floatingMenu.close(false);
                    if (recordState == 1 && !LiveStatus.living) {
                        FloatingDragHandler.super.onMove(params);
                    }
                }
            });
        }

        @Override
        public void onDragEnd(WindowManager.LayoutParams params) {
            final int recordState = getRecordState();
            if (recordState == 1 && !LiveStatus.living) {

                super.onDragEnd(params);
            } else {
                // When moving is not allowed, the timer restarts through onAddFailed and the
                // center snaps back to an edge.
                onAddFailed();
                if (floatingCenter != null) {
                    floatingCenter.snapToEdge();
                }
            }
        }

        @Override
        public void onFling(float velocityX, float velocityY) {
            // Flings are ignored while live.
            if (LiveStatus.living) {
                return;
            }
            super.onFling(velocityX, velocityY);
        }

        @Override
        public void onPress() {
            final int recordState = getRecordState();
            boolean needPress = recordState == 1
                    && !LiveStatus.living;
            if (needPress) {
                super.onPress();
            }
        }

        @Override
        public void onRelease() {
            final int recordState = getRecordState();
            boolean needRlease = recordState == 1
                    && !LiveStatus.living;
            if (needRlease) {
                super.onRelease();
            }
        }

        @Override
        public void onFlingEnd() {
            // The position is saved where the fling ended, so getWindowPoint restores it on the
            // next show.
            if (floatingCenter != null) {
                savePosition(floatingCenter.getPositionX(),
                        floatingCenter.getPositionY());
            }
            updateTimerState(false);
        }

        @Override
        public void onSnapEnd() {
            // With the window preference on, onRecordingStart resets the position and hides the
            // views; otherwise all services stop. The exit report is sent either way.
            if (AppPrefs.isShowWindow()) {
                onRecordingStart();
            } else {
                ((DuRecorderApplication) DuRecorderApplication.getAppContext()).stopAllServices();
            }

            recordActions.reportExit();
        }

        @Override
        public void onAddFailed() {
            // Restarts idle ticking after a drag that was refused.
            updateTimerState(false);
        }

    }

}
