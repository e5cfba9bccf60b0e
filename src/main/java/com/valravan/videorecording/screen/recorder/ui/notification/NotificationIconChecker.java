/*
 * Checks that a notification icon resource id can be used before a notification is built with it.
 * Id 0 is rejected at once; any other id is tested by loading its drawable from the application
 * context. Every failure is sent to the error report together with an exception that says why.
 */
package com.valravan.videorecording.screen.recorder.ui.notification;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class NotificationIconChecker {
    /**
     * The drawable is loaded only as a probe and is then discarded. Returns false for id 0, for an
     * id that is not found and for a null drawable. In the null case the reported exception is
     * null, because none of the branches creates one.
     */
    public static boolean isValidIconResId(int resId) {
        boolean result = true;
        InvalidNotificationIconException exception = null;
        if (resId == 0) {
            exception = new InvalidNotificationIconException("Notification icon resource id is 0!");
            result = false;
        } else {
            try {
                Drawable drawable = DuRecorderApplication.getAppContext().getResources().getDrawable(resId);
                if (drawable == null) {
                    result = false;
                }
            } catch (Resources.NotFoundException e) {
                Logger.error("DuNotificationResIdCheck", e.getMessage());
                result = false;
                exception = new InvalidNotificationIconException("Notification icon resource id is invalid!");
            }
        }

        // Reporting happens once at the end, so each failing path reaches the error report through
        // the same call.
        if (!result) {
            ReportUtils.logError("创建通知时，通知ID无效", exception);
        }
        return result;
    }

    /**
     * Carries the reason for a failed check into the error report; it is created but never thrown.
     */
    public static class InvalidNotificationIconException extends Exception {
        public InvalidNotificationIconException(String message) {
            super(message);
        }
    }
}
