/*
 * Checks what RecordNotificationBuilder.buildNotification returns for each recorder state number.
 * States 1, 4 and 5 must yield an ongoing notification whose tap intent carries a start, stop or
 * resume action, while states 2 and 3 must yield null. The helper builds the notification and
 * requires it to be non-null and flagged ongoing. It then reads the action from the content
 * PendingIntent's saved intent through Robolectric's shadow.
 */
package com.valravan.videorecording.screen.recorder.main.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recording notification: a tap starts, stops or resumes by state, and other states show none. */
@RunWith(RobolectricTestRunner.class)
public class RecordNotificationBuilderTest {

    @Test
    public void theTapActionFollowsTheRecorderState() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.capturerecorder.receditor.screen.recorder.notification.START_RECORD", tapAction(app, 1));
        assertEquals("com.capturerecorder.receditor.screen.recorder.notification.STOP_RECORD", tapAction(app, 4));
        assertEquals("com.capturerecorder.receditor.screen.recorder.notification.RESUME_RECORD", tapAction(app, 5));
        // countdown and preparing have no notification
        assertNull(RecordNotificationBuilder.buildNotification(app, 3, true));
        assertNull(RecordNotificationBuilder.buildNotification(app, 2, true));
    }

    private static String tapAction(Application app, int state) {
        Notification notification = RecordNotificationBuilder.buildNotification(app, state, true);
        assertNotNull(notification);
        // The mask lets other flags be set as well, and only requires the ongoing bit, which keeps
        // the notification from being swiped away.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
        return shadowOf(notification.contentIntent).getSavedIntent().getAction();
    }
}
