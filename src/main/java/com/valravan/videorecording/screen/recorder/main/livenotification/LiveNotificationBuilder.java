/*
 * Builds the ongoing notification shown during a live stream, and the channel it is posted to.
 * buildNotification sets the title and icons, then fills the custom content view from
 * buildRemoteViews, which stacks one small RemoteViews button per action made by
 * buildActionButton. Every button and the content tap carry a broadcast PendingIntent from
 * createActionIntent, aimed at DuReceiver with an action string, so taps come back to the app as
 * broadcasts. The channel id in createChannel matches the id the builder uses.
 */
package com.valravan.videorecording.screen.recorder.main.livenotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.valravan.videorecording.screen.recorder.DuReceiver;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.ui.notification.NotificationIconChecker;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class LiveNotificationBuilder {
    /**
     * Returns null when neither icon check passes or when building throws NoSuchMethodError, so
     * callers must handle null. liveState picks the pause or resume button, and isOpenComment
     * picks the comment icon.
     */
    public static Notification buildNotification(Context context, int liveState, boolean isOpenComment) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.screenshot.REC.screen.recorder.free.durecorder.LiveNotification");
        builder.setContentTitle(context.getString(R.string.app_name));
        if (NotificationIconChecker.isValidIconResId(R.drawable.durec_notification_icon)) {
            builder.setSmallIcon(R.drawable.durec_notification_icon);
        } else if (NotificationIconChecker.isValidIconResId(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon)) {
            builder.setSmallIcon(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon);
        } else {
            return null;
        }
        // The large icon is the same drawable read as a bitmap, and it is set only when a bitmap
        // comes back.
        Bitmap bitmap = ((BitmapDrawable) (context.getResources().getDrawable(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon))).getBitmap();
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCustomContentView(buildRemoteViews(context, liveState, isOpenComment));
        builder.setOngoing(true);

        try {
            // A tap on the notification body sends the stop action. Because the request code comes
            // from the action string, this is the same PendingIntent as the stop button's.
            PendingIntent pendingIntent = createActionIntent(context, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.stop");
            builder.setContentIntent(pendingIntent);
            return builder.build();
        } catch (NoSuchMethodError e) {
            return null;
        }
    }

    public static NotificationChannel createChannel() {
        // The channel is silent, with no lights, vibration or sound, at default importance.
        NotificationChannel notificationChannel = new NotificationChannel("com.screenshot.REC.screen.recorder.free.durecorder.LiveNotification", "LiveNotification", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        return notificationChannel;
    }

    private static RemoteViews buildRemoteViews(Context context, int state, boolean isOpenComment) {
        RemoteViews bigContentView = new RemoteViews(context.getPackageName(), com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_noti_buttons_layout);

        bigContentView.setImageViewResource(R.id.durec_cn_icon, R.drawable.durec_live_notification_icon);
        // Clears the button container first, so it holds only the buttons added below.
        bigContentView.removeAllViews(R.id.durec_noti_buttons);

        RemoteViews btnStop = buildActionButton(context, R.drawable.durec_livefloat_stoplive_selector, createActionIntent(context, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.stop"));
        RemoteViews btnPause = buildActionButton(context, R.drawable.durec_livefloat_pause_selector, createActionIntent(context, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.pause"));
        RemoteViews btnResume = buildActionButton(context, R.drawable.durec_livefloat_resume_selector, createActionIntent(context, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.resume"));
        // Both comment variants send the same action; isOpenComment only changes the icon.
        RemoteViews btnComment = isOpenComment ?
                buildActionButton(context, R.drawable.durec_livefloat_comment_selector, createActionIntent(context, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.comment")) :
                buildActionButton(context, R.drawable.durec_livefloat_comment_close_selector, createActionIntent(context, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.comment"));
        RemoteViews btnToolbox = buildActionButton(context, R.drawable.durec_livefloat_tools_selector, createActionIntent(context, "com.screenshot.REC.screen.recorder.free.durecorder.live.notification.toolsbox"));
        bigContentView.addView(R.id.durec_noti_buttons, btnStop);
        // Example: state 1 shows stop, pause, comment and toolbox; state 2 shows stop, resume,
        // comment and toolbox; any other state, such as 3, shows only stop, comment and toolbox.
        // In each case the comment button may be dropped by the check below.
        if (state == 1) {
            bigContentView.addView(R.id.durec_noti_buttons, btnPause);
        } else if (state == 2) {
            bigContentView.addView(R.id.durec_noti_buttons, btnResume);
        }
        // The comment button is left out when either the TAMAGO or the RTMP platform is selected.
        if (!LiveManager.isSelected(LiveManager.Platform.TAMAGO) && !LiveManager.isSelected(LiveManager.Platform.RTMP)) {
            bigContentView.addView(R.id.durec_noti_buttons, btnComment);
        }
        bigContentView.addView(R.id.durec_noti_buttons, btnToolbox);
        return bigContentView;
    }

    private static RemoteViews buildActionButton(Context context, int iconId, PendingIntent pendingIntent) {

        RemoteViews actionBtnRemoteView = new RemoteViews(context.getPackageName(), R.layout.durec_noti_action_btn_layout);
        actionBtnRemoteView.setImageViewResource(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_action_button, iconId);
        actionBtnRemoteView.setOnClickPendingIntent(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_action_button, pendingIntent);
        return actionBtnRemoteView;
    }

    private static PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, DuReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        // setFlags replaces any flags already on the intent with just this one.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // The request code is action.hashCode(), so each action string keeps its own
        // PendingIntent. FLAG_UPDATE_CURRENT then refreshes only the entry with the same action
        // and leaves the other buttons' intents alone.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
