/*
 * Contract for one notification style: it builds the Notification and its channel, signals content
 * changes through a callback, handles action strings with extras, and may release resources in
 * onStop, which does nothing by default.
 */
package com.valravan.videorecording.screen.recorder.main.foreground;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;

public abstract class BaseNotificationProvider {

    public interface NotificationCallback {
        void onChanged();
    }

    public abstract Notification createNotification();

    public abstract NotificationChannel createChannel();

    public abstract void setCallback(NotificationCallback callback);

    public void onStop() {

    }

    public abstract void handleAction(Context context, String action, Bundle extra);
}
