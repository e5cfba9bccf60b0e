/*
 * Drives the recording notification. It builds the notification from the recorder's state, turns
 * notification button broadcasts into recorder and app actions, and refreshes the notification
 * when recording events arrive. The constructor clears the voluntary-quit pref, tags the
 * recorder's request source and registers recordListener; each recorder event then calls the
 * callback from setCallback so the notification is rebuilt. handleAction dispatches by action
 * string only once the application is initialized, and otherwise hands off to the application.
 * onStop unregisters the listener, drops the recorder and sets the voluntary-quit pref.
 */
package com.valravan.videorecording.screen.recorder.main.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;

import com.rentarix.AppMixActivity;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.SCListener;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.foreground.BaseNotificationProvider;
import com.valravan.videorecording.screen.recorder.main.foreground.NotificationStats;
import com.valravan.videorecording.screen.recorder.main.gif.GifFloatManager;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatLauncher;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotSaver;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RecordNotificationController extends BaseNotificationProvider {

    private NotificationCallback listener;

    private RecordService recorder;
    private Context context;

    public RecordNotificationController(Context context) {
        this.context = context;
        AppPrefs.setUserVoluntarilyQuit(false);
        recorder = RecordService.getInstance(context);
        recorder.setRequestSource("noti_record");
        recorder.addListener(recordListener);
    }

    @Override
    public Notification createNotification() {
        // Needs recorder, which onStop sets to null, so this runs only between construction and
        // onStop.
        return RecordNotificationBuilder.buildNotification(context, recorder.getState(), recorder.isPauseSupported());
    }

    @Override
    public NotificationChannel createChannel() {
        return RecordNotificationBuilder.createChannel();
    }

    @Override
    public void setCallback(NotificationCallback callback) {
        this.listener = callback;
    }

    @Override
    public void handleAction(Context context, String action, Bundle extras) {
        // When the app is initialized, each known action maps to one handler. OPEN_TOOLBOX maps to
        // taking a screenshot, and LIVE maps to toggling the camera overlay.
        if (DuRecorderApplication.isInitialized()) {
            RecordService recorder = this.recorder;
            if ("com.capturerecorder.receditor.screen.recorder.notification.START_RECORD".equals(action)) {
                onStartClick(recorder);
            } else if ("com.capturerecorder.receditor.screen.recorder.notification.PAUSE_RECORD".equals(action)) {
                onPauseClick(recorder);
            } else if ("com.capturerecorder.receditor.screen.recorder.notification.RESUME_RECORD".equals(action)) {
                onResumeClick(recorder);
            } else if ("com.capturerecorder.receditor.screen.recorder.notification.STOP_RECORD".equals(action)) {
                onStopClick(recorder);
            } else if ("com.capturerecorder.receditor.screen.recorder.notification.CLOSE_NOTIFICATION".equals(action)) {
                closeNotification();
            } else if ("com.capturerecorder.receditor.screen.recorder.notification.ENTER_HOME".equals(action)) {
                enterHome();
            } else if ("com.capturerecorder.receditor.screen.recorder.notification.OPEN_TOOLBOX".equals(action)) {
                takeScreenshot(context);
            } else if ("com.capturerecorder.receditor.screen.recorder.notification.LIVE".equals(action)) {
                toggleCamera(context);
            }
            // Every action except close, including unrecognised ones, is reported toward daily
            // activity.
            if (!"com.capturerecorder.receditor.screen.recorder.notification.CLOSE_NOTIFICATION".equals(action)) {
                ReportUtils.reportDau();
            }
        } else {
            Logger.info("RecNotification", "start record exceptionally!");
            // The flag is true for every action except closing the notification.
            boolean isNotCloseAction = !"com.capturerecorder.receditor.screen.recorder.notification.CLOSE_NOTIFICATION".equals(action);
            // Without initialization no handler runs: the status bar is collapsed, and the
            // application's onProcessDied receives the flag and the source "notification".
            SystemUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
            ((DuRecorderApplication) DuRecorderApplication.getAppContext()).onProcessDied(isNotCloseAction, "notification");
        }
    }

    private void onStartClick(RecordService recorder) {
        Logger.info("RecNotification", "click RECORD to start record");
        // Starting is refused with a toast while live, and ignored silently while a live stream is
        // preparing.
        if (LiveStatus.living) {
            ToastUtil.showLongToastRes(R.string.durec_can_not_record_while_live);
            return;
        }
        if (LiveStatus.isLivePreparing) {
            return;
        }
        recorder.startRecord();
        SystemUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        NotificationStats.reportRecordStartClick();
        EventReporter.clickRecordStart("notification");
    }

    private void onPauseClick(RecordService recorder) {
        Logger.info("RecNotification", "click PAUSE to pause record");
        // Pause and resume go straight to the recorder without checking its state; each then
        // collapses the status bar and reports its own event name.
        recorder.pauseRecord();
        SystemUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        NotificationStats.reportNotificationEvent("record_pause");
    }

    private void onResumeClick(RecordService recorder) {
        Logger.info("RecNotification", "click RESUME to resume record");
        recorder.resumeRecord();
        SystemUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        NotificationStats.reportNotificationEvent("record_continue");
    }

    private void onStopClick(RecordService recorder) {
        Logger.info("RecNotification", "click STOP to stop record");
        recorder.stopRecord();
        SystemUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        NotificationStats.reportRecordStopClick();
        // Reports how long the recorder takes to stop.
        FloatLauncher.scheduleStopTimeReport("noti");
        EventReporter.clickRecordStop("notification");
    }

    private void closeNotification() {
        // Checks run in order. A GIF float recording or a live stream blocks exit with a toast,
        // and nothing happens while a live stream is preparing. Only when none of these apply are
        // all services stopped and the exit reported.
        if (GifFloatManager.isFloatWindowRecording()) {
            ToastUtil.showLongToastRes(R.string.durec_recording_gif_exit);
            SystemUtils.collapseStatusBar(context);
        } else if (LiveStatus.living) {
            ToastUtil.showLongToastRes(R.string.durec_cannot_exit_live_prompt);
            SystemUtils.collapseStatusBar(context);
        } else if (LiveStatus.isLivePreparing) {

        } else {
            ((DuRecorderApplication) DuRecorderApplication.getAppContext()).stopAllServices();
            NotificationStats.reportNotificationEvent("exit");
        }
    }

    /**
     * Toggles the camera overlay.
     */
    private void toggleCamera(Context context) {
        // Uses the reflection-based closeStatusBar rather than SystemUtils.
        closeStatusBar();
        CameraManager manager = CameraManager.getInstance(context);
        if (manager.isCameraShown()) {
            manager.hide();
        } else {
            manager.show();
        }
    }

    private void takeScreenshot(Context context) {
        closeStatusBar();
        // The saver instance comes from the application context, not the passed one.
        ScreenshotSaver screenshot = ScreenshotSaver.getInstance(DuRecorderApplication.getAppContext());
        boolean isBusy;
        screenshot.removeListener(new SCListener());
        int response = screenshot.takeScreenshot();
        // A busy saver keeps its source; any other value switches the screenshot source to
        // "window".
        isBusy = (response == ScreenshotSaver.RESULT_BUSY);
        if (!isBusy) {
            screenshot.setSource("window");
        }
    }

    private void enterHome() {
        AppMixActivity.start(context, "localVideos");
        SystemUtils.collapseStatusBar(context);
        NotificationStats.reportLocalVideosClick();
    }

    @Override
    public void onStop() {
        Logger.info("RecNotification", "dismiss the notification");
        // The null check lets onStop run more than once; a second call only logs and sets the pref
        // again.
        if (recorder != null) {
            Logger.info("RecNotification", "unbind service, cancel record.");
            recorder.removeListener(recordListener);
            recorder = null;
        }
        // The constructor clears this voluntary-quit flag again.
        AppPrefs.setUserVoluntarilyQuit(true);
    }

    /**
     * Every event that changes recording state refreshes the notification the same way; the stop
     * result code, message, duration and exception are ignored.
     */
    private RecordCallback recordListener = new RecordCallback() {

        @Override
        public void onRecordStart() {
            Logger.info("RecNotification", "onRecordStart");
            notifyListener();
        }

        @Override
        public void onRecordStop(int resCode, String resMsg, long resDuration, Exception resE) {
            Logger.info("RecNotification", "onRecordStop");
            notifyListener();
        }

        @Override
        public void onRecordPause() {
            Logger.info("RecNotification", "onRecordPause");
            notifyListener();
        }

        @Override
        public void onRecordResume() {
            Logger.info("RecNotification", "onRecordResume");
            notifyListener();
        }

        @Override
        public void onRecordCancel() {
            Logger.info("RecNotification", "onRecordCancel");
            notifyListener();
        }
    };

    private void notifyListener() {
        // Throws if no callback was set, so setCallback must come before the first recorder event.
        this.listener.onChanged();
    }

    /**
     * Collapses the notification shade through reflection. It reads the value of
     * Context.STATUS_BAR_SERVICE, fetches that system service, and invokes collapsePanels on it
     * through android.app.StatusBarManager.
     */
    public static void closeStatusBar() {
        try {
            Field expand = Context.class.getField("STATUS_BAR_SERVICE");
            expand.setAccessible(true);
            // The field is static, so the argument to get is not used as an instance.
            String statusBarService = (String) expand.get(String.class);
            Object mService = DuRecorderApplication.getAppContext().getSystemService(statusBarService);
            Class mStatusBarManager = Class.forName("android.app.StatusBarManager");
            // Nothing happens when the service is absent. Exceptions from the reflection calls are
            // caught and only their stack trace is printed, so they do not reach the caller.
            if (mService != null) {
                Method expandMethod = mStatusBarManager.getMethod("collapsePanels");
                expandMethod.setAccessible(true);
                expandMethod.invoke(mService);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * The recorder events that change the notification; the others are left empty. A discarded
     * recording counts as cancelled.
     */
    abstract static class RecordCallback implements RecordService.RecordListener {
        public abstract void onRecordCancel();

        @Override
        public void onRecordDiscard() {
            onRecordCancel();
        }

        @Override
        public void onStartResult(int result) {
        }

        @Override
        public void onRotationChanged(int rotation) {
        }

        @Override
        public void onRecordPreparing() {
        }

        @Override
        public void onCountdownStart() {
        }

        @Override
        public void onCountdownFinish() {
        }
    }
}
