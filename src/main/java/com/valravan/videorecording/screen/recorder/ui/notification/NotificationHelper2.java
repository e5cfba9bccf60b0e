package com.valravan.videorecording.screen.recorder.ui.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.List;

public class NotificationHelper2 {
    /**
     * Returns true only when the notification was posted; a null wrapper, a null notification or
     * any exception from notify gives false.
     */
    public static boolean show(Context context, NotificationWrapper notificationWrapper) {
        if (notificationWrapper != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Logger.info("DuNotificationManager", "tag:" + notificationWrapper.tag + ",id:" + notificationWrapper.id);
            if (notificationWrapper.notification != null) {
                try {
                    notificationManager.notify(notificationWrapper.tag, notificationWrapper.id, notificationWrapper.notification);
                    if (notificationWrapper.listener != null) {
                        // The listener and the daily-active report run only after notify
                        // succeeded.
                        notificationWrapper.listener.onNotified();
                    }
                    ReportUtils.reportDau();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Cancels every cached id of the tag and then drops the tag; with no cached ids nothing is
     * cancelled.
     */
    public static void cancelByTag(Context context, String tag) {
        List<Integer> ids = NotificationIdCache.getIds(tag);
        if (ids != null && !ids.isEmpty()) {
            Logger.info("DuNotificationManager", "clear notification by type:" + tag);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Integer id : ids) {
                notificationManager.cancel(tag, id);
            }

            // remove tag
            NotificationIdCache.removeTag(tag);
        }
    }


    /**
     * Cancels even when the id is not cached, then removes it from the cache if present.
     */
    public static void cancelById(Context context, String tag, int id) {
        Logger.info("DuNotificationManager", "clear notification by id:tag=" + tag + ",id=" + id);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, id);

        // remove id
        NotificationIdCache.removeId(tag, id);
    }
}
