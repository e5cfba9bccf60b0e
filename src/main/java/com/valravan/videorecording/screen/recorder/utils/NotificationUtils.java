/*
 * Builds one message from the notification id and its channel, then writes it to the log and to
 * the error report, each time with the exception. Example: id 7 with no notification gives
 * "notification 7 failed, no notification".
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.app.Notification;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;

/**
 * Reports a notification that the system refused to show, with what it was built from.
 */
public class NotificationUtils {

    public static void reportNotificationError(int id, Notification notification, Exception e) {
        String detail = "notification " + id + " failed"
                + (notification == null ? ", no notification" : ", channel " + notification.getChannelId());
        Logger.error("NotificationUtils", detail, e);
        ReportUtils.logError(detail, e);
    }
}
