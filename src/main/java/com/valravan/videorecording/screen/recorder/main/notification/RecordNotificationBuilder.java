/*
 * Builds the ongoing notification that controls screen recording for the three states that
 * buildNotification accepts. buildNotification sets the title, icons and priority. It then asks
 * buildActionButtons for the collapsed view and buildCustomLayout for the expanded one. Both views
 * are put together from buildButton pieces, and every button, as well as a tap on the notification
 * body, fires a PendingIntent from buildBroadcastIntent that delivers an action string to
 * DuReceiver. createChannel supplies the Android 8+ channel whose id the builder posts under, so
 * the two must stay in step.
 */
package com.valravan.videorecording.screen.recorder.main.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.valravan.videorecording.screen.recorder.DuReceiver;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.notification.NotificationIconChecker;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class RecordNotificationBuilder {
    /**
     * Used both by the builder and by createChannel. On Android 8 and later a notification posted
     * under an id with no registered channel is not shown, so a change here must apply to both.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.screenshot.REC.screen.recorder.free.durecorder.RecordNotification";
    private static final String TAG = "RecNotification";

    // state: 4 = recording, 5 = paused, 1 = ready
    public static Notification buildNotification(Context context, int state, boolean canPause) {
        Logger.info(TAG, "refresh notification with state:" + state);
        // Any other state gives null instead of a notification, so callers must handle a null
        // result. The later switches have no default branch because of this guard.
        if (state != 4 && state != 5 && state != 1) {
            return null;
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        // A notification cannot be posted without a small icon. When neither reference passes
        // NotificationIconChecker, the method returns null instead of building one without an
        // icon.
        if (NotificationIconChecker.isValidIconResId(R.drawable.durec_notification_icon)) {
            notificationBuilder.setSmallIcon(R.drawable.durec_notification_icon);
        }else if (NotificationIconChecker.isValidIconResId(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon)) {
            notificationBuilder.setSmallIcon(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon);
        }else {
            return null;
        }

        // The large icon is the bitmap behind the same drawable resource, and it is set only when
        // that bitmap is non-null.
        Drawable drawable = context.getResources().getDrawable(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon);
        Bitmap largeIcon = ((BitmapDrawable) drawable).getBitmap();
        if (largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        }
        // Together with setOngoing below, this ranks the notification high on versions that honour
        // priority and stops the user from swiping it away.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        // The collapsed view holds only the button row, while the expanded view adds the state
        // title and subtitle. Both are built from fresh RemoteViews on every call, so a refresh
        // means calling this method again with the new state.
        notificationBuilder.setCustomContentView(buildActionButtons(context, state, canPause));
        notificationBuilder.setCustomBigContentView(buildCustomLayout(context, state, canPause));
        notificationBuilder.setOngoing(true);
        // A NoSuchMethodError raised while setting the intent or building is reported through
        // ReportUtils and becomes a null result, the same outcome as an invalid state or icon.
        try {
            // Tapping the body runs the state's main action: it stops while recording (4), resumes
            // while paused (5) and starts when ready (1).
            switch (state) {
                case 4:
                    notificationBuilder.setContentIntent(buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.STOP_RECORD"));
                    break;
                case 5:
                    notificationBuilder.setContentIntent(buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.RESUME_RECORD"));
                    break;
                case 1:
                    notificationBuilder.setContentIntent(buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.START_RECORD"));
                    break;
            }
            return notificationBuilder.build();
        } catch (NoSuchMethodError e) {
            ReportUtils.logError("打开录制悬浮窗时，创建录制通知异常", e);
            return null;
        }
    }

    /**
     * Creates the channel used by buildNotification but does not register it; it takes effect only
     * once passed to NotificationManager.createNotificationChannel on API 26 and later. Default
     * importance, with lights, vibration and sound all off, keeps updates to the notification
     * silent.
     */
    @TargetApi(26)
    public static NotificationChannel createChannel() {
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "RecordNotification", NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.enableLights(false);
        mChannel.enableVibration(false);
        mChannel.setSound(null, null);
        return mChannel;
    }

    /**
     * Fills the title, subtitle and small-button label of the expanded layout for the given state,
     * then returns the same views object. For an unknown state nothing changes. The paused branch
     * sets the label but leaves the small button's visibility as the layout defines it.
     */
    private static RemoteViews setStateViews(Context context, RemoteViews views, int state) {
        Resources resources = context.getResources();
        switch (state) {
            case 4:
                views.setViewVisibility(R.id.durec_cn_small_button, View.VISIBLE);
                views.setTextViewText(R.id.durec_cn_title, resources.getString(R.string.durec_recorder_noti_recording));
                views.setTextViewText(R.id.durec_cn_content, resources.getString(R.string.durec_recorder_noti_recording_sub));
                views.setTextViewText(R.id.durec_cn_small_button, resources.getString(R.string.durec_common_stop));

                break;
            case 5:
                views.setTextViewText(R.id.durec_cn_title, resources.getString(R.string.durec_recorder_noti_paused));
                views.setTextViewText(R.id.durec_cn_content, resources.getString(R.string.durec_recorder_noti_paused_sub));
                views.setTextViewText(R.id.durec_cn_small_button,  resources.getString(R.string.durec_recorder_noti_resume));
                break;
            case 1:
                views.setTextViewText(R.id.durec_cn_title, resources.getString(R.string.durec_recorder_noti_ready));
                views.setTextViewText(R.id.durec_cn_content, resources.getString(R.string.durec_recorder_noti_ready_sub));
                views.setViewVisibility(R.id.durec_cn_small_button, View.VISIBLE);
                views.setTextViewText(R.id.durec_cn_small_button,  resources.getString(R.string.durec_recorder_noti_start));
                break;
        }
        return views;
    }

    /**
     * Builds the collapsed view by appending one button per action in display order. Recording
     * with canPause false gives stop, tools; with canPause true it gives pause, stop, tools.
     * Paused gives resume, stop, tools, and ready gives start, home, tools, live, close. The home
     * and live buttons are created on every call but attached only in the ready state.
     */
    @SuppressLint("ResourceType")
    private static RemoteViews buildActionButtons(Context context, int state, boolean canPause) {
        RemoteViews btnContainer = new RemoteViews(context.getPackageName(), com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_noti_buttons_layout);
        // Clearing the container first means only the buttons added below appear, whatever the
        // layout file places in it.
        btnContainer.removeAllViews(R.id.durec_noti_buttons);
        RemoteViews stopBtn = buildButton(context, R.drawable.durec_float_rec_stop_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.STOP_RECORD"));
        RemoteViews liveBtn = buildButton(context, R.drawable.durec_float_live_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.LIVE"));
        RemoteViews homeBtn = buildButton(context, R.drawable.durec_rec_noti_home_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.ENTER_HOME"));
        RemoteViews toolsBtn = buildButton(context, R.drawable.durec_float_tools_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.OPEN_TOOLBOX"));
        switch (state) {
            case 4:
                RemoteViews pauseBtn = buildButton(context, R.drawable.durec_float_rec_pause_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.PAUSE_RECORD"));
                if (canPause) {
                    btnContainer.addView(R.id.durec_noti_buttons, pauseBtn);
                }
                btnContainer.addView(R.id.durec_noti_buttons, stopBtn);
                btnContainer.addView(R.id.durec_noti_buttons, toolsBtn);
                break;
            case 5:
                RemoteViews resumeBtn = buildButton(context, R.drawable.durec_float_rec_continue_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.RESUME_RECORD"));
                btnContainer.addView(R.id.durec_noti_buttons, resumeBtn);
                btnContainer.addView(R.id.durec_noti_buttons, stopBtn);
                btnContainer.addView(R.id.durec_noti_buttons, toolsBtn);
                break;
            case 1:
                RemoteViews startBtn = buildButton(context, R.drawable.durec_rec_noti_start_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.START_RECORD"));
                RemoteViews closeBtn = buildButton(context, R.drawable.durec_rec_noti_exit_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.CLOSE_NOTIFICATION"));
                btnContainer.addView(R.id.durec_noti_buttons, startBtn);
                btnContainer.addView(R.id.durec_noti_buttons, homeBtn);
                btnContainer.addView(R.id.durec_noti_buttons, toolsBtn);
                btnContainer.addView(R.id.durec_noti_buttons, liveBtn);
                btnContainer.addView(R.id.durec_noti_buttons, closeBtn);
                break;
        }
        return btnContainer;
    }

    /**
     * Builds the expanded view from the state texts of setStateViews plus the same button sequence
     * as buildActionButtons, added to the layout's buttons container. The two methods must be kept
     * in step by hand, or the collapsed and expanded views offer different actions.
     */
    private static RemoteViews buildCustomLayout(Context context, int state, boolean canPause){
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.durec_recorder_noti_layout);
        setStateViews(context, customView, state);
        customView.removeAllViews(R.id.buttons);
        RemoteViews stopBtn = buildButton(context, R.drawable.durec_float_rec_stop_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.STOP_RECORD"));
        RemoteViews liveBtn = buildButton(context, R.drawable.durec_float_live_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.LIVE"));
        RemoteViews homeBtn = buildButton(context, R.drawable.durec_rec_noti_home_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.ENTER_HOME"));
        RemoteViews toolsBtn = buildButton(context, R.drawable.durec_float_tools_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.OPEN_TOOLBOX"));
        switch (state) {
            case 4:
                RemoteViews pauseBtn = buildButton(context, R.drawable.durec_float_rec_pause_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.PAUSE_RECORD"));
                if (canPause) {
                    customView.addView(R.id.buttons, pauseBtn);
                }
                customView.addView(R.id.buttons, stopBtn);
                customView.addView(R.id.buttons, toolsBtn);
                break;
            case 5:
                RemoteViews resumeBtn = buildButton(context, R.drawable.durec_float_rec_continue_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.RESUME_RECORD"));
                customView.addView(R.id.buttons, resumeBtn);
                customView.addView(R.id.buttons, stopBtn);
                customView.addView(R.id.buttons, toolsBtn);
                break;
            case 1:
                RemoteViews startBtn = buildButton(context, R.drawable.durec_rec_noti_start_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.START_RECORD"));
                RemoteViews closeBtn = buildButton(context, R.drawable.durec_rec_noti_exit_selector, buildBroadcastIntent(context, "com.capturerecorder.receditor.screen.recorder.notification.CLOSE_NOTIFICATION"));
                customView.addView(R.id.buttons, startBtn);
                customView.addView(R.id.buttons, homeBtn);
                customView.addView(R.id.buttons, toolsBtn);
                customView.addView(R.id.buttons, liveBtn);
                customView.addView(R.id.buttons, closeBtn);
                break;
        }
        return customView;
    }

    /**
     * Each button is its own small RemoteViews. Its image is the given selector drawable, and a
     * click fires the given PendingIntent. Callers nest it into a container with addView.
     */
    private static RemoteViews buildButton(Context context, int resId, PendingIntent intent) {
        RemoteViews btn = new RemoteViews(context.getPackageName(), R.layout.durec_noti_action_btn_layout);
        btn.setImageViewResource(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_action_button, resId);
        btn.setOnClickPendingIntent(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_action_button, intent);
        return btn;
    }

    private static PendingIntent buildBroadcastIntent(Context context, String action) {
        Intent intent = new Intent(context, DuReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        // Lets the broadcast reach the app even while it is in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The request code comes from the action's hashCode. With FLAG_UPDATE_CURRENT, a later
        // call for the same action reuses the existing PendingIntent and updates its intent
        // instead of creating another.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
