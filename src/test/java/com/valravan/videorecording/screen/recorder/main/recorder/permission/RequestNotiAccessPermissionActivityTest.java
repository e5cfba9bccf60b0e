/*
 * Checks the notification-access prompt. start() queues the activity's intent, and the activity
 * shows a dialog whose OK finishes it. Later, creating DuNotificationListenerService, which the
 * system does once access is turned on, starts AppMixActivity. The prompt and the service are
 * linked only through the application's queue of started activities.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.rentarix.AppMixActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.DuNotificationListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The notification-access prompt: after OK, the listener service coming up (access turned on in
 * the settings) opens the app's videos.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestNotiAccessPermissionActivityTest {

    @Test
    public void listenerComingUpAfterOkOpensTheVideos() {
        RequestNotiAccessPermissionActivity.start(RuntimeEnvironment.getApplication(), "Turn on access", false);
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RequestNotiAccessPermissionActivity activity =
                Robolectric.buildActivity(RequestNotiAccessPermissionActivity.class, prompt).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK closes the prompt. The looper is run so the finish, which is posted, takes effect
        // before isFinishing is checked.
        dialog.findViewById(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Only onCreate is run. The activity it starts is the next intent in the queue, after the
        // prompt's own intent was taken above.
        Robolectric.buildService(DuNotificationListenerService.class).create();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppMixActivity.class.getName(), next.getComponent().getClassName());
    }
}
