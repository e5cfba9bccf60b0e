/*
 * Sorts system broadcasts and the app's own notification and guide actions by action string, in
 * one if-else chain where the first match wins. Unlocks, connectivity changes and media mount or
 * eject update notifications, liveness reports or local listeners. Notification click and clear
 * actions first re-dispatch the intent to a target component through openTargetComponent, which
 * isExported gates, and then cancel the notification. Every path except the delete-by-type return
 * ends in HalfDayReporter.reportAsync.
 */
package com.valravan.videorecording.screen.recorder;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.foreground.GlobalNotificationManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotNotificationManager;
import com.valravan.videorecording.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.valravan.videorecording.screen.recorder.report.pasta.ReportManager;
import com.valravan.videorecording.screen.recorder.ui.notification.NotificationHelper;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

public class DuReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            // Read before branching so the same value is logged and used to decide whether to
            // restart.
            boolean userVoluntarilyQuit = AppPrefs.isUserVoluntarilyQuit();
            Logger.info(TAG, "Received broadcast : Intent.ACTION_USER_PRESENT" + ",isUserVoluntarilyQuit:" + userVoluntarilyQuit);
            // A running notification manager only needs its notification refreshed; the restart
            // path is taken only when it is not running and the preference says the user did not
            // quit.
            if (GlobalNotificationManager.isRunning()) {
                GlobalNotificationManager.getInstance(context.getApplicationContext()).refreshNotification();
            } else if (!userVoluntarilyQuit) {
                Logger.info(TAG, "trigger restart");
                ((DuRecorderApplication) DuRecorderApplication.getAppContext()).onProcessDied(
                        false, "user_present");
            }
            // Runs on every unlock, whichever of the branches above was taken.
            ReportManager.getInstance(context).reportAlive();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Logger.info(TAG, "Network state changed");
            ReportManager.getInstance(context).reportAlive();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Logger.info(TAG, "Device boot completed, start to reconnect push service");
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Logger.info(TAG, "Received broadcast : Intent.ACTION_PACKAGE_ADDED");
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            Logger.info(TAG, "Received broadcast : Intent.ACTION_MEDIA_MOUNTED");
            // A local broadcast reaches only receivers registered with LocalBroadcastManager in
            // this process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.capturerecorder.receditor.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));

            // Only a mount triggers a rescan of the recorder root directories; eject just sends
            // the notice.
            FileHelper.scanFiles(AppStoragePaths.RecorderRootPaths.getRootDirs());
        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            Logger.info(TAG, "Received broadcast : Intent.ACTION_MEDIA_EJECT");
            // Mount and eject send the same action with no extras, so listeners must check storage
            // state themselves.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.capturerecorder.receditor.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));
        } else if ("com.capturerecorder.receditor.screen.recorder.NOTIFICATION_CLICK".equals(action)) {
            Logger.info(TAG, "Received notification click action");
            openTargetComponent(context, intent);
            // Both flags default to false, so an intent without them cancels nothing.
            boolean deleteByType = intent.getBooleanExtra("delete_by_type", false);
            boolean deleteByTag = intent.getBooleanExtra("delete_by_id_tag", false);
            Logger.info(TAG, "delete by id&tag:" + deleteByTag + "delete by tag:" + deleteByType);
            String tag = intent.getStringExtra("notification_tag");
            // delete_by_type is tested first, so if both flags are true only the tag-wide cancel
            // happens.
            if (deleteByType) {
                Logger.info(TAG, "notification tag:" + tag);
                NotificationHelper.cancelByTag(context, tag);
                // This return also skips the HalfDayReporter.reportAsync call at the end of
                // onReceive.
                return;
            } else if (deleteByTag) {
                // -1 is the value used when the intent carries no notification_id.
                int notificationId = intent.getIntExtra("notification_id", -1);
                Logger.info(TAG, "notification id:" + notificationId + ", tag:" + tag);
                NotificationHelper.cancelById(context, tag, notificationId);
            }
        } else if ("com.capturerecorder.receditor.screen.recorder.NOTIFICATION_CLEAR_MANUALLY".equals(action)) {
            Logger.info(TAG, "Received notification clear action");
            openTargetComponent(context, intent);
            String tag = intent.getStringExtra("notification_tag");
            int id = intent.getIntExtra("notification_id", -1);
            Logger.info(TAG, "cancel notificaiton, id=" + id + ",tag=" + tag);
            NotificationHelper.cancelById(context, tag, id);
        } else if ("action_half_day_task_trigger".equals(action)) {
            Logger.info(TAG, "Received action for report pasta alive event");
            HalfDayReporter.reportAsync();
        } else if (!TextUtils.isEmpty(action) && action.contains("com.capturerecorder.receditor.screen.recorder.notification")) {
            Logger.info(TAG,"Received action for ACTION_RECORDER_NOTI_PREFIX");
            // The bundle is stored under the action string itself as its key; it is null when no
            // such extra is present.
            Bundle bundle = intent.getBundleExtra(action);
            GlobalNotificationManager.getInstance(context).sendToProvider(context, action, bundle);
        }else if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.SCENE_GUIDE_CLICK")){
            String from = intent.getStringExtra("from");
            String type = intent.getStringExtra("type");
            ((DuRecorderApplication)DuRecorderApplication.getAppContext()).startFloatingWindow(true,from);
            SceneGuideChecker.reportGuideClick(type);
        }else if (!TextUtils.isEmpty(action) && action.contains("com.capturerecorder.receditor.screen.screenshot.notification")){
            Bundle bundle = intent.getBundleExtra(action);
            ScreenshotNotificationManager.handleNotificationAction(context, action, bundle);
        } else if (!TextUtils.isEmpty(action) && action.contains("com.screenshot.REC.screen.recorder.free.durecorder.live.notification")){
            Bundle bundle = intent.getBundleExtra(action);
            GlobalNotificationManager.getInstance(context).sendToProvider(context, action, bundle);
        }
        // Reached by every action that does not return early, including unmatched ones; the
        // half-day trigger action therefore calls it twice.
        HalfDayReporter.reportAsync();
    }

    private void openTargetComponent(Context context, Intent intent) {
        // A missing target_class extra gives null, and then nothing is started.
        Class targetClass = (Class) intent.getSerializableExtra("target_class");
        Logger.info(TAG, "targetClass:" + targetClass);
        // Any app can send this broadcast to the exported receiver, so only a target that any app
        // may start itself is started: a component the manifest keeps private is not.
        if (targetClass != null && isExported(context, targetClass)) {
            // Rewrites the received intent in place into an explicit one, so its extras go along
            // to the target. When target_action is absent, setAction(null) clears the action.
            intent.setClass(context, targetClass);
            intent.setAction(intent.getStringExtra("target_action"));
            if (Activity.class.isAssignableFrom(targetClass)) {
                // -1 means no flags were supplied, and the intent keeps its current flags;
                // otherwise setFlags replaces them all rather than adding to them.
                int flags = intent.getIntExtra("activity_flag", -1);
                Logger.info(TAG, "activity flags:" + flags);
                if (flags != -1) {
                    intent.setFlags(flags);
                }
                // A failed start is swallowed, so the notification is still cancelled afterwards.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            } else if (Service.class.isAssignableFrom(targetClass)) {
                context.startService(intent);
            } else if (BroadcastReceiver.class.isAssignableFrom(targetClass)) {
                context.sendBroadcast(intent);
            } else {
                // Logged when the target class is not an Activity, a Service or a
                // BroadcastReceiver.
                Logger.info(TAG, "Intent is wrong");
            }
        }
    }

    /**
     * Looks up the component in the package manifest by its kind and returns its exported
     * attribute.
     */
    private static boolean isExported(Context context, Class targetClass) {
        ComponentName component = new ComponentName(context, targetClass);
        PackageManager pm = context.getPackageManager();
        try {
            // Any class that is neither an Activity nor a Service is looked up as a receiver; a
            // class that is not declared as one throws NameNotFoundException.
            return (Activity.class.isAssignableFrom(targetClass) ? pm.getActivityInfo(component, 0)
                    : Service.class.isAssignableFrom(targetClass) ? pm.getServiceInfo(component, 0)
                    : pm.getReceiverInfo(component, 0)).exported;
        } catch (PackageManager.NameNotFoundException e) {
            // A class not declared in the manifest counts as not exported, so openTargetComponent
            // starts nothing for it.
            return false;
        }
    }

    /**
     * Log tag shared by every Logger call in this receiver.
     */
    private static final String TAG = "DuReceiver";
}
