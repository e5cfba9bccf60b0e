/*
 * Keeps the app in the foreground while the global notification is running. The static start and
 * stop helpers send a start or stop action to onStartCommand. On start, onStartCommand reads the
 * current id and notification from GlobalNotificationManager and promotes the service. On stop, it
 * drops the foreground state and ends itself. On Android O and later, start does nothing unless
 * GlobalNotificationManager reports it is running, because a service launched with
 * startForegroundService must call startForeground shortly after starting.
 */
package com.valravan.videorecording.screen.recorder;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.main.foreground.GlobalNotificationManager;
import com.valravan.videorecording.screen.recorder.utils.NotificationUtils;

public class DaemonService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips both actions, and the service keeps whatever state it already has.
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ACTION_START_FOREGROUND)) {
                Pair<Integer, Notification> notificationPair = GlobalNotificationManager
                        .getInstance(getApplicationContext()).getNotificationPair();
                // If the manager has no pair yet, the service is not promoted and stays a plain
                // started service.
                if (notificationPair != null) {
                    // From N on, the call goes through startForegroundCompat, so an
                    // AndroidRuntimeException raised for the notification is reported instead of
                    // ending the process.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        startForegroundCompat(notificationPair.first, notificationPair.second);
                    } else {
                        startForeground(notificationPair.first, notificationPair.second);
                    }
                }
            } else if (TextUtils.equals(action, ACTION_STOP_FOREGROUND)) {
                // Passing true also removes the notification tied to this service before it stops
                // itself.
                stopForeground(true);
                stopSelf();
            }
        }
        // START_REDELIVER_INTENT makes the system recreate the service after the process is killed
        // and hand back the last start intent, so the start action runs again.
        return START_REDELIVER_INTENT;
    }

    private void startForegroundCompat(int id,Notification notification){
        try {
            startForeground(id,notification);
        }catch (AndroidRuntimeException e){
            NotificationUtils.reportNotificationError(id,notification,e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * onStartCommand compares against these strings exactly, so the helpers must use the same
     * constants.
     */
    private static final String ACTION_START_FOREGROUND = "start_foreground";
    private static final String ACTION_STOP_FOREGROUND = "stop_foreground";

    public static void start(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!GlobalNotificationManager.isRunning()) {
                return;
            }
            intent = new Intent(context, DaemonService.class);
            intent.setAction(ACTION_START_FOREGROUND);
            context.startForegroundService(intent);
        } else {
            intent = new Intent(context, DaemonService.class);
            intent.setAction(ACTION_START_FOREGROUND);
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        // Builds the intent from the action and then sets the explicit class, which gives the same
        // result as the constructor used in start.
        Intent intent = new Intent(ACTION_STOP_FOREGROUND);
        intent.setClass(context, DaemonService.class);
        context.startService(intent);
    }
}
