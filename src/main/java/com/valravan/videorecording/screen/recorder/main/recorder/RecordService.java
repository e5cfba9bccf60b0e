/*
 * Drives screen recording for the whole process through one shared RecordHandler and relays its
 * events to registered listeners and time listeners. A start runs through a fixed chain:
 * startRecord asks for storage permission, checkStartCondition tests storage and battery,
 * prepareRecord configures the handler, adds watermarks and picks the output path, then
 * requestAudioPermission and requestScreenPermission lead to onPermissionResult, and a countdown
 * or a short delay ends in startRecordDelayed, which starts capture on its own thread. While
 * recording, a battery receiver, a screen and phone receiver, a shake listener and a polling
 * storage watchdog can pause or stop it, each with its own stop reason. The state field, mirrored
 * into LiveStatus.recording, tracks the phase, and onRecordEnd is the shared teardown that
 * restores the touch-display setting and stops every watcher. Removing the last listener releases
 * the instance, and the next getInstance builds a fresh one.
 */
package com.valravan.videorecording.screen.recorder.main.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.ad.AdHelper;
import com.valravan.videorecording.screen.recorder.main.ad.AdMediatorManager;
import com.valravan.videorecording.screen.recorder.main.ad.Placement;
import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.common.ScreenPermissionChecker;
import com.valravan.videorecording.screen.recorder.main.debug.OnePlusDebug;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.popup.CountdownView;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.popup.NoSpaceDialog;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.popup.ShakeStopDialog;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.popup.WarningDialog;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.AudioPermissionRequester;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.PermissionDialogs;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.TransparentActivity;
import com.valravan.videorecording.screen.recorder.main.recorder.shake.ShakeDetector;
import com.valravan.videorecording.screen.recorder.main.recorder.watermark.WatermarkBitmap;
import com.valravan.videorecording.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextRenderer;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screen.recorder.media.RecordHandler;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.timeline.item.source.BitmapSource;
import com.valravan.videorecording.screen.recorder.media.d.FileTimeStamper;
import com.valravan.videorecording.screen.recorder.media.util.Size;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SettingsPrefs;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageLocator;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The handler reports start, pause, resume, stop and completion through RecordCallback and elapsed
 * time through TimeListener, both wired to this object in init.
 */
public class RecordService implements RecordHandler.RecordCallback, RecordHandler.TimeListener {
    /**
     * Created lazily by getInstance and set back to null at the end of release, so a later
     * getInstance call builds a new service with a new handler.
     */
    private static RecordService sInstance;
    /**
     * A new watchdog replaces this one for each recording in startRecordDelayed; onRecordEnd and
     * discardRecord only signal it to stop.
     */
    private StorageWatchdog storageWatchdog;
    private Display display;
    /**
     * showTouches is the value wanted for this recording, read in configMediaRecorder;
     * originalShowTouches is the system value saved just before it is overwritten, and onRecordEnd
     * and discardRecord write it back.
     */
    private boolean showTouches;
    private boolean originalShowTouches;
    /**
     * Passed to FileManager.addVideo with the finished file, so it has to describe the recording
     * that just ended.
     */
    private boolean watermarkAdded;
    /**
     * Volatile because discardRecord sets it while holding this object's lock, but onStopped,
     * which is not synchronized, reads it to choose between discard and completion.
     */
    private volatile boolean discarding;
    private RecordHandler recorder;
    /**
     * Last display rotation accepted by updateRotation; it starts at 0, so an initial rotation of
     * 0 raises no change event.
     */
    private int rotation;
    private CountdownView countdownView;
    private String requestSource;
    /**
     * Encoder level from MediaRecordParams: level 0 makes pause always supported, level 1 triggers
     * TransparentActivity on some devices, and the value is written into each file's metadata.
     */
    private int encoderType;
    private String recordPath;
    private boolean countingDown;
    private FpsFloatWindow fpsFloatWindow;
    /**
     * Reported to listeners in onRecordStop: 0 for a plain stop or release, 2 low storage, 5
     * screen off, 7 low battery, 8 shake, 9 shake within the first second.
     */
    private int stopReason = 0;
    /**
     * A set, so adding the same listener twice registers it once; every access locks the set
     * itself, not the service.
     */
    private final Set<RecordListener> listeners = new HashSet<>();
    // 1 idle, 2 preparing, 3 counting down, 4 recording, 5 paused
    private int state = 1;
    /**
     * Ordered list; addTimeListener removes an existing entry before adding it again, so each
     * listener appears once and a repeated add moves it to the end.
     */
    private final List<RecordTimeListener> timeListeners = new ArrayList<>();
    /**
     * Elapsed milliseconds of the last tick that was passed on to time listeners, so it advances
     * in whole-second steps; onRecordEnd resets it to 0.
     */
    private long recordTime = 0L;
    /**
     * Android Configuration orientation, where 1 is portrait; addWatermarks picks the vertical or
     * horizontal placement from it.
     */
    private int orientation = 0;
    private RecordHandler.AdvancedListener advancedListener = new RecordHandler.AdvancedListener() {
        int width = -1;
        int height = -1;
    };
    /**
     * Registered in init for the whole life of the instance. The battery broadcast is sticky, so
     * the current level arrives right after registration, before any recording starts.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "android.intent.action.BATTERY_CHANGED")) {
                // Missing extras come back as -1, and onBatteryChanged then leaves the stored
                // level unchanged.
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                RecordService.this.onBatteryChanged(level, scale);
            }
        }
    };
    private int batteryLevel = -1;
    /**
     * Registered only from startRecordDelayed until onRecordEnd, so screen and call events are
     * acted on only around a recording.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "android.intent.action.SCREEN_OFF")) {
                RecordService.this.onScreenOff();
            } else if (TextUtils.equals(action, "android.intent.action.SCREEN_ON")) {
                RecordService.this.onScreenOn();
            } else if (TextUtils.equals(action, "android.intent.action.PHONE_STATE")) {
                // The extra holds one of the TelephonyManager EXTRA_STATE_* strings that
                // onPhoneStateChanged compares against.
                String phoneState = intent.getStringExtra("state");
                RecordService.this.onPhoneStateChanged(phoneState);
            }
        }
    };
    /**
     * True when the user had already paused before the screen went off, so that turning the screen
     * on does not resume a pause the user chose.
     */
    private boolean pausedBeforeScreenOff = false;
    /**
     * Set when a ringing call paused the recording, so that only the idle state that follows such
     * a call opens the floating menu.
     */
    private boolean pausedByCall = false;
    /**
     * The context passed to the first getInstance call; every receiver is registered on its
     * application context.
     */
    private final Context context;

    /**
     * Reached only through getInstance. init registers the battery receiver immediately, so
     * building the instance already starts listening.
     */
    private RecordService(Context context) {
        this.context = context;
        init();
    }

    public void addListener(RecordListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Removing the last listener calls release, which stops any recording, frees the handler and
     * clears the singleton. The release runs while this thread holds the set's lock, and release
     * takes the same lock again, which Java's reentrant monitors allow.
     */
    public void removeListener(RecordListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
            if (this.listeners.size() <= 0) {
                release();
            }
        }
    }

    /**
     * Records the encoder level and uses the file's last-modified time as its creation time. A
     * failure is only printed, so onComplete still goes on to notify its listeners.
     */
    private void writeMetadata(String path) {
        File file = new File(path);
        FileTimeStamper stamper = new FileTimeStamper();
        stamper.setEncoderType(this.encoderType);
        stamper.setCreated(file.lastModified());
        try {
            FileTimeStamper.write(file, stamper, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counting down (3), recording (4) and paused (5) all count as recording for LiveStatus; idle
     * (1) and preparing (2) do not.
     */
    private void setState(int state) {
        this.state = state;
        if (state != 3 && state != 4 && state != 5) {
            LiveStatus.recording = false;
        } else {
            LiveStatus.recording = true;
        }
    }

    public int getState() {
        return this.state;
    }

    /**
     * The state is set before listeners run so they already see 4. The shake listener is
     * registered only after the handler reports a start, so a shake during permission prompts or
     * the countdown cannot stop anything.
     */
    @Override
    public void onStarted() {
        setState(4);
        synchronized (this.listeners) {
            for (RecordListener listener : this.listeners) {
                listener.onRecordStart();
            }
        }
        if (this.fpsFloatWindow != null && AppPrefs.isShowFps()) {
            this.fpsFloatWindow.setVisible(true);
        }
        AppPrefs.setRecordingInProgress(true);
        registerShakeListener();
    }

    /**
     * The recording ended with no file: discarded, or stopped before its first frame.
     */
    @Override
    public void onStopped() {
        if (this.discarding) {
            onDiscarded();
        } else {
            // Passes no path, duration 0 and no exception, so listeners still get onRecordStop
            // with the current stopReason, and no file is registered.
            onComplete(null, 0, null);
        }
    }

    /**
     * The recording is over: path and duration of the saved file, or the exception that ended it.
     */
    @Override
    public void onComplete(String path, long duration, Exception exception) {
        // Teardown runs first, so listeners already see the idle state and the restored touch
        // setting when onRecordStop reaches them.
        onRecordEnd();
        if (exception != null) {
            RecordReporter.reportRecordError(exception);
        }
        // A null or empty path skips registering the file, writing metadata and collecting parse
        // info.
        if (!TextUtils.isEmpty(path)) {
            FileManager.addVideo(this.context, path, this.watermarkAdded, false);
            writeMetadata(path);
            OnePlusDebug.collectParseInfo(path, "recordStop");
        }
        synchronized (this.listeners) {
            for (RecordListener listener : this.listeners) {
                listener.onRecordStop(this.stopReason, path, duration, exception);
            }
        }
    }

    @Override
    public void onPaused() {
        setState(5);
        synchronized (this.listeners) {
            for (RecordListener listener : this.listeners) {
                listener.onRecordPause();
            }
        }
    }

    @Override
    public void onResumed() {
        setState(4);
        synchronized (this.listeners) {
            for (RecordListener listener : this.listeners) {
                listener.onRecordResume();
            }
        }
    }

    /**
     * Listeners get onRecordDiscard instead of onRecordStop, and no file is added to FileManager.
     */
    public void onDiscarded() {
        onRecordEnd();
        synchronized (this.listeners) {
            for (RecordListener listener : this.listeners) {
                listener.onRecordDiscard();
            }
        }
    }

    /**
     * Called at the start of the permission chain, so listeners can show a preparing state while
     * the permission prompts are open.
     */
    public void notifyPreparing() {
        setState(2);
        synchronized (this.listeners) {
            for (RecordListener listener : this.listeners) {
                listener.onRecordPreparing();
            }
        }
    }

    /**
     * Result 0 means every permission is in place; 1 means the audio prompt was dismissed or the
     * audio-unavailable dialog was cancelled; 2 means no screen projection was obtained. Any
     * non-zero result returns the state to idle and is reported, listeners hear every result, and
     * only 0 goes on to start.
     */
    public void onPermissionResult(int result) {
        if (result != 0) {
            setState(1);
            if (result == 2) {
                RecordReporter.reportStartFailure("NO_SCREEN_PERMISSION");
            } else if (result == 1) {
                RecordReporter.reportStartFailure("SUCCESS_BUT_AUDIO_UNAVAILABLE");
            } else {
                RecordReporter.reportStartFailure("UNKNOWN");
            }
        }
        synchronized (this.listeners) {
            for (RecordListener listener : this.listeners) {
                listener.onStartResult(result);
            }
        }
        if (result == 0) {
            startRecordOrCountdown();
        }
    }

    /**
     * Shared teardown for completion, discard, release and a start whose handler has already been
     * released. If no recording has yet saved the original touch setting, originalShowTouches is
     * still false, so 0 is written.
     */
    private void onRecordEnd() {
        this.recordTime = 0L;
        this.discarding = false;
        unregisterScreenReceiver();
        setState(1);
        if (this.fpsFloatWindow != null) {
            this.fpsFloatWindow.setVisible(false);
        }
        AppPrefs.setRecordingInProgress(false);
        SettingsPrefs.putInt(this.context, "show_touches", this.originalShowTouches ? 1 : 0);
        if (this.storageWatchdog != null) {
            this.storageWatchdog.stopWatching();
        }
        unregisterShakeListener();
    }

    public void addTimeListener(RecordTimeListener listener) {
        synchronized (this.timeListeners) {
            if (this.timeListeners.contains(listener)) {
                this.timeListeners.remove(listener);
            }
            this.timeListeners.add(listener);
        }
    }

    public void removeTimeListener(RecordTimeListener listener) {
        synchronized (this.timeListeners) {
            if (this.timeListeners.contains(listener)) {
                this.timeListeners.remove(listener);
            }
        }
    }

    /**
     * Because recordTime changes only when the second changes, this returns whole-second ticks in
     * milliseconds, or 0 when no recording is running.
     */
    public long getRecordTime() {
        return this.recordTime;
    }

    /**
     * Example: with recordTime at 2000, a tick of 2999 is still second 2 and is dropped, while a
     * tick of 3010 is second 3, so 3010 is posted to the main thread and stored. Listeners run on
     * the main thread while the list's lock is held.
     */
    @Override
    public void onTick(final long time) {
        // notify only once per second while recording
        if (this.state == 4 && this.recordTime / 1000L != time / 1000L) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (RecordService.this.timeListeners) {
                        for (Iterator iterator = RecordService.this.timeListeners.iterator(); iterator.hasNext();) {
                            RecordTimeListener listener = (RecordTimeListener) iterator.next();
                            listener.onTick(time);
                        }
                    }
                }
            });
            this.recordTime = time;
        }
    }

    /**
     * Double-checked creation under the class lock. The context given on any call after the first
     * is ignored.
     */
    public static RecordService getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RecordService.class) {
                if (sInstance == null) {
                    sInstance = new RecordService(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Handed to PermissionRequester as the source of the storage permission request the next time
     * startRecord runs.
     */
    public void setRequestSource(String requestSource) {
        this.requestSource = requestSource;
    }

    /**
     * Each failure gets its own UI: a toast for storage errors, a dialog for low space and a
     * warning for low battery. SUPPORT shows nothing.
     */
    private StartCheckResult checkStartCondition() {
        StartCheckResult result = getStartCheckResult();
        switch (result) {
            case NO_SDCARD:
            case STORAGE_ERROR:
                showToast(R.string.durec_floatbutton_record_file_null);
                break;
            case NO_SPACE:
                showNoSpaceDialog();
                break;
            case LOW_ELECTRICITY:
                showLowPowerDialog(R.string.durec_low_power_record_prompt);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * The checks run in order, so a missing storage volume is reported before low space, and low
     * space before low battery. 104857600 is 100 × 1024 × 1024 bytes.
     */
    private StartCheckResult getStartCheckResult() {
        if (AppStoragePaths.getBaseTotalBytes() == 0L) {
            return StartCheckResult.STORAGE_ERROR;
        }
        // at least 100 MB free
        if (AppStoragePaths.getBaseFreeBytes() < 104857600L) {
            return StartCheckResult.NO_SPACE;
        }
        if (!isBatteryEnough()) {
            return StartCheckResult.LOW_ELECTRICITY;
        }
        return StartCheckResult.SUPPORT;
    }

    private void showToast(int resId) {
        ToastUtil.showToastRes(this.context, resId);
    }

    private void showNoSpaceDialog() {
        new NoSpaceDialog(this.context).show();
    }

    private void showLowPowerDialog(int resId) {
        new WarningDialog(this.context, resId)
                .setTitle("\u4f4e\u7535\u91cf\u63d0\u793a").show();
    }

    /**
     * CountdownView calls onCountdownEnd through the listener set in init when it finishes.
     */
    private void startCountdown(int seconds) {
        this.countingDown = true;
        this.countdownView.show(seconds);
        setState(3);
        synchronized (this.listeners) {
            for (RecordListener listener : this.listeners) {
                listener.onCountdownStart();
            }
        }
    }

    /**
     * After a countdown the capture waits 100 ms; startRecordOrCountdown uses 350 ms when there is
     * no countdown.
     */
    private void onCountdownEnd() {
        this.countingDown = false;
        synchronized (this.listeners) {
            for (RecordListener listener : this.listeners) {
                listener.onCountdownFinish();
            }
        }
        startRecordDelayed(100);
    }

    /**
     * The screen receiver is registered here, before the delay, and onRecordEnd unregisters it.
     * When ads are enabled, the ad for the result screen is prefetched while the recording runs.
     */
    private void startRecordDelayed(final int delay) {
        registerScreenReceiver();
        if (AdHelper.isEnabled(this.context)) {
            AdMediatorManager.getMediator(this.context, Placement.RECORD_RESULT_NATIVE_AD).preFetch();
        }
        new Thread("Record Service") {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is only printed, and the start goes on at once.
                    sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The system value is saved before this recording's choice is written, so both end
                // paths can put it back.
                RecordService.this.originalShowTouches = SettingsPrefs.getInt(RecordService.this.context, "show_touches", 0) != 0;
                SettingsPrefs.putInt(RecordService.this.context, "show_touches", RecordService.this.showTouches ? 1 : 0);
                // With encoder level 1 on the device families that SystemUtils detects,
                // TransparentActivity is started before capture.
                if (RecordService.this.encoderType == 1 && (SystemUtils.isMiui()
                        || SystemUtils.isHuawei()
                        || SystemUtils.isFlyme())) {
                    TransparentActivity.start(RecordService.this.context, null, 800);
                }
                // A new watchdog is made per recording. It reads recordPath, so prepareRecord must
                // have set the path before this point. It is started from a local: a second start
                // thread (a second tap while the capture prompt was open) may replace the field.
                StorageWatchdog watchdog = new StorageWatchdog();
                RecordService.this.storageWatchdog = watchdog;
                watchdog.start();
                // The handler is null here if release ran during the delay; onRecordEnd then
                // returns the state to idle and undoes the touch setting.
                if (RecordService.this.recorder != null) {
                    // The microphone only when this recording asked for it: with sound off the
                    // requester still holds the one that the last recording with sound released.
                    RecordService.this.recorder.startRecording(ScreenRecordPermissionManager.fetchProjection(RecordService.this.context).projection,
                            MediaRecordParams.isAudioRecordEnabled() ? AudioPermissionRequester.getRecorder() : null);
                    // If the screen went off during the delay, no later SCREEN_OFF broadcast will
                    // arrive, so the screen-off policy is applied now.
                    if (!ScreenPermissionChecker.isScreenOn(RecordService.this.context)) {
                        RecordService.this.onScreenOff();
                    }
                } else {
                    RecordService.this.onRecordEnd();
                }
            }
        }.start();
    }

    /**
     * Needs a live handler, because release sets the recorder field to null.
     */
    public void addFilter(TimelineItem item) {
        this.recorder.addFilter(item);
    }

    public void clearFilters() {
        this.recorder.clearFilters();
    }

    /**
     * Rebuilds every overlay for the coming recording: it clears the old ones, adds the user's
     * image and text items, then adds the app watermark when that is enabled. Text items are
     * rendered to a bitmap only when the handler asks for one, at the renderer's own text size;
     * the Size argument is not used.
     */
    private void addWatermarks() {
        clearFilters();
        List<WatermarkItem> items = WatermarkPrefs.getRightWatermarkItems();
        if (items.size() > 0) {
            for (WatermarkItem watermark : items) {
                TimelineItem item;
                if (watermark instanceof ImageItemInfo) {
                    item = new TimelineItem<>();
                    item.src = ((ImageItemInfo) watermark).path;
                } else {
                    item = new TimelineItem<>();
                    final TextItemInfo textItem = (TextItemInfo) watermark;
                    item.src = new BitmapSource() {
                        @Override
                        public Bitmap createBitmap(Size size) {
                            WatermarkTextRenderer renderer = new WatermarkTextRenderer(RecordService.this.context,
                                    textItem);
                            Bitmap bitmap = Bitmap.createBitmap(renderer.getTextWidth(), renderer.getTextHeight(), Bitmap.Config.ARGB_8888);
                            renderer.draw(new Canvas(bitmap));
                            return bitmap;
                        }
                    };
                }
                item.visible = true;
                // In portrait the vertical center and the stored size are used as they are;
                // otherwise the horizontal center is used and the size is rescaled by the screen's
                // aspect ratio.
                if (this.orientation == 1) {
                    item.centerX = watermark.vCenterX;
                    item.centerY = watermark.vCenterY;
                    item.width = watermark.width;
                    item.height = watermark.height;
                } else {
                    item.centerX = watermark.hCenterX;
                    item.centerY = watermark.hCenterY;
                    int screenWidth = SystemUtils.getScreenWidth(this.context);
                    int screenHeight = SystemUtils.getScreenHeight(this.context);
                    int min = Math.min(screenWidth, screenHeight);
                    int max = Math.max(screenWidth, screenHeight);
                    float width = watermark.width;
                    float shortSide = min;
                    float longSide = max;
                    // sizes are stored for portrait, rescale them for landscape
                    item.width = width * shortSide / longSide;
                    item.height = watermark.height * longSide / shortSide;
                }
                addFilter(item);
            }
        }
        // watermarkAdded is stored with the video in onComplete, so it must match what was actually
        // added.
        if (AppPrefs.isWatermarkEnabled()) {
            Size size = this.recorder.getSize();
            int height = size.getHeight();
            // Built from the output aspect ratio, so 1280 × 720 gives about 1.78. getSize reflects
            // the size set in configMediaRecorder, which prepareRecord calls first.
            addFilter(new WatermarkBitmap(1.0F * size.getWidth() / height));
            this.watermarkAdded = true;
        } else {
            this.watermarkAdded = false;
        }
    }

    public boolean isPauseSupported() {
        // Level 0 can always pause; any other level needs API 24 (Android 7.0) or later.
        return this.encoderType == 0 || Build.VERSION.SDK_INT >= 24;
    }

    /**
     * Does nothing if a recording is already running. The permission result arrives through a
     * callback, and only a granted result with every start check passed goes on to prepareRecord;
     * each failure is reported with its reason.
     */
    public synchronized void startRecord() {
        Logger.debug("DuRecordService", "startRecord");
        if (this.recorder.isRecording()) {
            return;
        }
        PermissionRequester.requestPermission(this.context, granted -> {
            if (granted) {
                StartCheckResult result = checkStartCondition();
                if (result != StartCheckResult.SUPPORT) {
                    RecordReporter.reportStartFailure(result.toString());
                    return;
                }
                prepareRecord();
            } else {
                RecordReporter.reportStartFailure("NO_STORAGE_PERMISSION");
            }
        }, this.requestSource, PermissionConstants.STORAGE);
    }

    /**
     * Configuration has to come before addWatermarks, because that method reads the size and
     * orientation set here. A null path stops the chain before notifyPreparing, so the state stays
     * idle.
     */
    private void prepareRecord() {
        if (this.recorder == null) {
            return;
        }
        configMediaRecorder();
        addWatermarks();
        this.recordPath = FileManager.createVideoPath();
        if (this.recordPath == null) {
            RecordReporter.reportStartFailure("STORAGE_ERROR_2");
            return;
        }
        this.recorder.setOutputPath(this.recordPath);
        requestAudioPermission();
    }

    public synchronized void stopRecord() {
        Logger.debug("DuRecordService", "stopRecord");
        stopRecordWithReason(0);
    }

    /**
     * The reason is stored even when nothing is recording; onComplete later reports whatever was
     * stored last.
     */
    private synchronized void stopRecordWithReason(int reason) {
        Logger.debug("DuRecordService", "stopRecord reason:" + reason);
        this.stopReason = reason;
        if (this.recorder != null && this.recorder.isRecording()) {
            Logger.debug("DuRecordService", "stopRecord in");
            this.recorder.requestStopRecord();
            Logger.debug("DuRecordService", "stopRecord out");
        }
    }

    /**
     * Only sends the request; the state becomes 5 when the handler calls back onPaused.
     */
    public synchronized void pauseRecord() {
        if (this.recorder != null && !this.recorder.isPaused()) {
            this.recorder.requestPause();
        }
    }

    public synchronized void resumeRecord() {
        if (this.recorder != null && this.recorder.isPaused()) {
            this.recorder.requestResume();
        }
    }

    /**
     * The touch setting, watchdog and shake listener are undone at once, without waiting for the
     * handler. discarding is set before the stop request so that onStopped takes the discard path.
     * Always returns true.
     */
    public synchronized boolean discardRecord() {
        SettingsPrefs.putInt(this.context, "show_touches", this.originalShowTouches ? 1 : 0);
        if (this.storageWatchdog != null) {
            this.storageWatchdog.stopWatching();
        }
        unregisterShakeListener();
        if (this.recorder != null && this.recorder.isRecording()) {
            this.discarding = true;
            this.recorder.requestStopCapture();
        }
        return true;
    }

    public synchronized boolean isRecording() {
        return this.recorder != null && this.recorder.isRecording();
    }

    /**
     * Returns null when nothing is recording, even if a path is still stored from an earlier run.
     */
    public synchronized String getRecordingPath() {
        return isRecording() ? this.recordPath : null;
    }

    /**
     * Runs once per instance from the constructor. The orientation read here is read again in
     * configMediaRecorder before each start.
     */
    private void init() {
        this.orientation = this.context.getResources().getConfiguration().orientation;
        this.recorder = new RecordHandler(this.context);
        this.recorder.setCallback(this);
        this.recorder.setTimeListener(this);
        this.countdownView = new CountdownView(this.context);
        this.countdownView.setListener(new CountdownView.Listener() {
            @Override
            public void onFinish() {
                RecordService.this.onCountdownEnd();
            }
        });
        // "window" is the value of Context.WINDOW_SERVICE; the display supplies the rotation in
        // onConfigurationChanged.
        this.display = ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay();
        registerBatteryReceiver();
    }

    /**
     * Every setting is read from MediaRecordParams again at each start, so a change in settings
     * applies to the next recording. The pair holds width and height as Integers, and mute is
     * reset to off for every new recording.
     */
    private void configMediaRecorder() {
        this.orientation = this.context.getResources().getConfiguration().orientation;
        int videoOrientation = MediaRecordParams.getOrientationMode();
        Pair size = MediaRecordParams.getResolutionSetting();
        boolean audioEnabled = MediaRecordParams.isAudioRecordEnabled();
        int bitRate = MediaRecordParams.getBitrate();
        int frameRate = MediaRecordParams.getFrameRate();
        Logger.debug("DuRecordService",
                "configMediaRecorder w:" + size.first + " h:" + size.second + " br:" + bitRate + " vo:" + videoOrientation + " fr:" + frameRate + " audioON:"
                + audioEnabled);
        this.recorder.setBitrate(bitRate);
        this.recorder.setSize(((Integer) size.first).intValue(), ((Integer) size.second).intValue());
        this.recorder.setFrameRate(frameRate);
        this.recorder.setSoundEnabled(audioEnabled);
        this.recorder.setSampleRate(MediaRecordParams.getAudioSampleRate());
        this.recorder.setMuted(false);
        this.showTouches = MediaRecordParams.isShowTouches();
        this.encoderType = MediaRecordParams.getEncoderLevel();
        this.recorder.setEncoderLevel(this.encoderType);
        this.recorder.setAdvancedListener(null);
        // RecordHandler hands this value on to the muxer as the orientation of the video.
        this.recorder.setOrientation(this.orientation);
    }

    /**
     * When audio is off, the chain goes straight to the screen permission. When it is on, each
     * outcome except a dismissal still continues to the screen permission, so a recording may
     * start without sound.
     */
    private void requestAudioPermission() {
        notifyPreparing();
        if (this.recorder != null && MediaRecordParams.isAudioRecordEnabled()) {
            AudioPermissionRequester.requestPermission(this.context,
                    new AudioPermissionRequester.AudioPermissionCallback() {
                @Override
                public void onGranted() {
                    RecordService.this.requestScreenPermission();
                }

                @Override
                public void onFailed(int reason) {
                    // Reason 0 shows the audio-unavailable dialog and continues only on its
                    // positive button; reasons 1 and 2 show a toast and continue right away; any
                    // other reason continues with no message.
                    if (reason == 0) {
                        RecordService.this.showAudioUnavailableDialog(RecordService.this.context, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RecordService.this.requestScreenPermission();
                            }
                        });
                    } else {
                        if (reason == 2) {
                            ToastUtil.showToastRes(R.string.durec_cannot_goto_audio_perm_activity);
                        } else if (reason == 1) {
                            ToastUtil.showToastRes(R.string.durec_access_record_audio_permission_fail_toast);
                        }
                        RecordService.this.requestScreenPermission();
                    }
                }

                @Override
                public void onDismissed() {
                    // A dismissed audio prompt ends the start with result 1, and no screen
                    // permission is requested.
                    RecordService.this.onPermissionResult(1);
                }
            }, "record_audio");
        } else {
            requestScreenPermission();
        }
    }

    /**
     * Shown through DialogActivity. release closes that activity with the "dialog_act" quit
     * broadcast.
     */
    private void showAudioUnavailableDialog(Context context, View.OnClickListener positiveListener) {
        DialogActivity.show(context,
                PermissionDialogs.createAudioUnavailableDialog(context,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leads to onCancel, which reports result 1.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    positiveListener.onClick(null);
                    dialog.dismiss();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.cancel();
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                RecordService.this.onPermissionResult(1);
            }
        }), true, true, null, "\u65e0\u6cd5\u5f55\u97f3\u63d0\u793a\u5f39\u7a97");
    }

    /**
     * With no projection, the microphone recorder that AudioPermissionRequester may hold is
     * released and result 2 is reported; otherwise result 0 leads to the start.
     */
    private void requestScreenPermission() {
        ScreenRecordPermissionManager.requestProjection(this.context, new ScreenRecordPermissionManager.ProjectionCallback() {
            @Override
            public void onProjectionReady(ScreenRecordPermissionManager.ProjectionHolder result) {
                MediaProjection projection = result.projection;
                boolean granted = projection != null;
                if (!granted) {
                    AudioPermissionRequester.releaseRecorder();
                }
                RecordService.this.onPermissionResult(granted ? 0 : 2);
            }
        });
    }

    public boolean isCountingDown() {
        return this.countingDown;
    }

    /**
     * Example: a setting of 3 shows a three-second countdown followed by a 100 ms delay; a setting
     * of 0 skips the countdown and waits 350 ms.
     */
    private void startRecordOrCountdown() {
        int countdown = MediaRecordParams.getCountdownSeconds();
        if (countdown > 0) {
            startCountdown(countdown);
        } else {
            startRecordDelayed(350);
        }
    }

    /**
     * The handler callback is detached and listeners are cleared before the stop request, so the
     * stop is not relayed to them. onRecordEnd here does the teardown instead, and clearing
     * sInstance lets getInstance build a new service.
     */
    public void release() {
        Logger.debug("DuRecordService", "release ...");
        if (this.recorder != null) {
            this.recorder.setCallback(null);
            synchronized (this.listeners) {
                if (this.listeners.size() > 0) {
                    this.listeners.clear();
                }
            }
            stopRecordWithReason(0);
            this.recorder.requestRelease();
            this.recorder = null;
        }
        unregisterBatteryReceiver();
        unregisterScreenReceiver();
        ScreenRecordPermissionManager.release();
        QuitBroadcastActivity.sendQuitIncludeBroadcast("dialog_act");
        onRecordEnd();
        sInstance = null;
        AppPrefs.setRecordingInProgress(false);
    }

    /**
     * The host has to forward configuration changes here; the rotation comes from the display, not
     * from the configuration.
     */
    public void onConfigurationChanged(Configuration configuration) {
        updateRotation(this.display.getRotation(), configuration.orientation);
    }

    /**
     * Ignores an unchanged rotation and -1. Listeners hear the new rotation before the fields
     * change, and the new orientation goes to the handler even while a recording is running.
     */
    private void updateRotation(int rotation, int orientation) {
        if (rotation != this.rotation && rotation != -1) {
            synchronized (this.listeners) {
                for (RecordListener listener : this.listeners) {
                    listener.onRotationChanged(rotation);
                }
            }
            this.orientation = orientation;
            this.rotation = rotation;
            this.recorder.setOrientation(orientation);
        }
    }

    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        this.context.getApplicationContext().registerReceiver(this.batteryReceiver, filter);
    }

    /**
     * An unknown level (-1) counts as enough; otherwise more than 1 percent is needed.
     */
    private boolean isBatteryEnough() {
        return this.batteryLevel == -1 || this.batteryLevel > 1;
    }

    /**
     * Example: level 3 on scale 200 gives 3 × 100 / 200 = 1 by integer division, which is not
     * enough, so a stop with reason 7 is requested off the receiver thread. This runs on every
     * battery broadcast, so even when idle it sets stopReason to 7.
     */
    private void onBatteryChanged(int level, int scale) {
        if (level >= 0 && scale > 0) {
            this.batteryLevel = level * 100 / scale;
        }
        if (!isBatteryEnough()) {
            ThreadUtils.runInBackground(() -> stopRecordWithReason(7));
        }
    }

    /**
     * An IllegalArgumentException means the receiver was not registered; it is swallowed so the
     * teardown can run more than once.
     */
    private void unregisterBatteryReceiver() {
        try {
            this.context.getApplicationContext().unregisterReceiver(this.batteryReceiver);
        } catch (IllegalArgumentException e) {}
    }

    /**
     * Phone state shares this receiver, so calls are also watched only around a recording;
     * priority 1000 is set on the filter.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.setPriority(1000);
        this.context.getApplicationContext().registerReceiver(this.screenReceiver, filter);
    }

    /**
     * Runs in the background because pauseRecord and stopRecordWithReason lock the service. If the
     * recording is already paused, only that fact is saved. Otherwise the pause-on-screen-off
     * setting pauses it, or does nothing when pausing is not supported, and without that setting
     * the recording stops with reason 5.
     */
    private void onScreenOff() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (RecordService.this.recorder != null) {
                    RecordService.this.pausedBeforeScreenOff = RecordService.this.recorder.isPaused();
                    if (!RecordService.this.pausedBeforeScreenOff) {
                        if (MediaRecordParams.isPauseOnScreenOff()) {
                            if (RecordService.this.isPauseSupported()) {
                                RecordService.this.pauseRecord();
                            }
                        } else {
                            RecordService.this.stopRecordWithReason(5);
                        }
                    }
                }
            }
        });
    }

    /**
     * resumeRecord acts only when the handler is paused, so after a stop or a failed pause this
     * does nothing.
     */
    private void onScreenOn() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (!RecordService.this.pausedBeforeScreenOff) {
                    RecordService.this.resumeRecord();
                }
            }
        });
    }

    /**
     * Acts only when MediaRecordParams.isCountdownEnabled is true and pausing is supported. A
     * ringing call pauses the recording; the idle state after such a call opens the floating menu
     * through FloatingToolController instead of resuming.
     */
    private void onPhoneStateChanged(String phoneState) {
        if (MediaRecordParams.isCountdownEnabled() && isPauseSupported()) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
                this.pausedByCall = true;
                ThreadUtils.runInBackground(this::pauseRecord);
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState) && this.pausedByCall) {
                this.pausedByCall = false;
                Bundle bundle = new Bundle();
                bundle.putBoolean("open_menu", true);
                FloatingToolController.startFeatures(2, bundle);
            }
        }
    }

    private void unregisterScreenReceiver() {
        try {
            this.context.getApplicationContext().unregisterReceiver(this.screenReceiver);
        } catch (IllegalArgumentException e) {}
    }

    /**
     * Registered under a fixed key, and unregisterShakeListener removes it by that key. isEnabled
     * ties it to a running recording.
     */
    private void registerShakeListener() {
        if (AppPrefs.isShakeToStopEnabled()) {
            ShakeDetector.register(new ShakeDetector.ShakeListener() {
                @Override
                public boolean isEnabled() {
                    return RecordService.this.isRecording();
                }

                @Override
                public void onShake() {
                    // a shake within the first second is treated as accidental
                    boolean tooShort = RecordService.this.recordTime < 1000L;
                    // A shake under 1000 ms of recorded time stops with reason 9, turns
                    // shake-to-stop off, broadcasts that change and shows ShakeStopDialog; a later
                    // shake stops with reason 8.
                    RecordService.this.stopRecordWithReason(tooShort ? 9 : 8);
                    FloatingToolController.stopFeatures(62);
                    RecordReporter.reportShakeStop();
                    if (tooShort) {
                        AppPrefs.setShakeToStopEnabled(false);
                        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext())
                                .sendBroadcast(new Intent("com.capturerecorder.receditor.screen.recorder.action.SHAKE_STOP_REC"));
                        new ShakeStopDialog(RecordService.this.context)
                                .show();
                        RecordReporter.reportShakeProblemShown();
                    }
                }

                @Override
                public String getKey() {
                    return "sensor_key_recording";
                }
            });
        }
    }

    private void unregisterShakeListener() {
        ShakeDetector.unregister("sensor_key_recording");
    }

    /**
     * Checks every 5 seconds at thread priority 10 (THREAD_PRIORITY_BACKGROUND) whether the folder
     * of the current recordPath still has 100 MB free. It stops the recording once and then ends.
     * stopWatching takes effect only after the current sleep, up to 5 seconds later, and an
     * interrupted sleep just starts the next check.
     */
    class StorageWatchdog extends Thread {
        private boolean stopped;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(10);
            while (!this.stopped) {
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {}
                String parent = new File(RecordService.this.recordPath).getParent();
                // A path with no parent folder ends the watchdog without stopping the recording.
                if (parent == null) {
                    return;
                }
                // stop when less than 100 MB are left
                if (StorageLocator.getUsableBytes(new File(parent)) < 104857600L) {
                    this.stopped = true;
                    RecordService.this.stopRecordWithReason(2);
                }
            }
        }

        public void stopWatching() {
            this.stopped = true;
        }
    }

    /**
     * Shown while a recording runs when the FPS preference is on, and hidden in onRecordEnd; every
     * show and dismiss is posted to the main thread.
     */
    private class FpsFloatWindow extends FloatingWindow {
        void setVisible(final boolean visible) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        FpsFloatWindow.this.show();
                    } else {
                        FpsFloatWindow.this.dismiss();
                    }
                }
            });
        }

        @Override
        protected String getTag() {
            return "FPSFloatWindow";
        }

        protected FpsFloatWindow() {
            super(null);
        }
    }

    /**
     * getStartCheckResult can return every value except NO_SDCARD. A failing value's name is used
     * as the reported start failure.
     */
    enum StartCheckResult {
        NO_SDCARD,
        NO_SPACE,
        LOW_ELECTRICITY,
        STORAGE_ERROR,
        SUPPORT
    }

    /**
     * Receives elapsed milliseconds on the main thread, at most once per second.
     */
    public interface RecordTimeListener {
        void onTick(long time);
    }

    /**
     * Callbacks run on the thread that calls into the service, while that thread holds the lock on
     * the listener set.
     */
    public interface RecordListener {
        void onRecordStart();

        /**
         * 0 for a start that goes ahead, 1 when audio was unavailable and the start was abandoned,
         * 2 when screen capture was not granted.
         */
        void onStartResult(int result);

        /**
         * The path is null after a stop before the first frame; the exception is non-null when the
         * handler reports a failure.
         */
        void onRecordStop(int reason, String path, long duration, Exception exception);

        void onRecordPause();

        void onRotationChanged(int rotation);

        void onRecordResume();

        void onRecordDiscard();

        void onRecordPreparing();

        void onCountdownStart();

        void onCountdownFinish();
    }
}
