/*
 * Drives the app's permission guides under Robolectric. Every permission the manifest requests is
 * granted and overlays are allowed, so each test fails only the one check it turns off. The
 * notification test follows the gate's intent into RequestNotificationPermissionActivity, clicks
 * OK through to the settings page, and returns from it with notifications on. The microphone test
 * answers PermissionActivity's request with a refusal, then grants the permission and asks again.
 * The gate's static state is reset around every test, and the floating bubble is released after
 * each one.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import static com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowTest.windowWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The guides that ask for a permission while its check fails, and leave the way free once it passes. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGuidesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the permissions a test explicitly denies fail their check. GET_PERMISSIONS is
        // needed, otherwise requestedPermissions comes back empty and nothing would be granted.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Overlays are allowed so the bubble the notification test expects can actually be added.
        ShadowSettings.setCanDrawOverlays(true);
        // The gate is static and outlives a test, so it is reset here and in tearDown; a prompt
        // made in one test must not decide what another sees.
        NotificationPermissionGate.reset();
    }

    @After
    public void tearDown() {
        NotificationPermissionGate.reset();
        // The manager is a per-process instance, so the bubble started in the notification test
        // would otherwise still be showing in later tests.
        FloatingWindowManager.getInstance(app).release();
    }

    /**
     * Notifications off: the gate opens its guide, whose OK opens the system's notification
     * settings; turned on there, the bubble starts. With notifications on, no guide opens.
     */
    @Test
    public void notificationGuideOpensWhileNotificationsAreOff() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        // The system's settings page for the app's notifications.
        ComponentName settingsPage = new ComponentName("com.android.settings", "com.android.settings.AppNotificationSettings");
        // Adding the settings activity and a filter for the notification-settings action gives the
        // guide's intent something to resolve to. The activity is marked exported so it can be
        // started from outside its own package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settingsPage).exported = true;
        IntentFilter filter = new IntentFilter("android.settings.APP_NOTIFICATION_SETTINGS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settingsPage, filter);

        // The app's start asks from its first screen.
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        // With notifications off, checkAndPrompt returns true and queues the guide's intent on the
        // application's shadow, where the next line reads it.
        assertTrue(NotificationPermissionGate.checkAndPrompt(splash));
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestNotificationPermissionActivity.class.getName(), guide.getComponent().getClassName());
        ActivityController<RequestNotificationPermissionActivity> controller =
                Robolectric.buildActivity(RequestNotificationPermissionActivity.class, guide).setup();
        // pos_btn is the dialog's OK; it starts the settings page for a result, which is recorded
        // on the guide activity's shadow.
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.intent.getAction());

        // Notifications are enabled before the result is delivered, as if the user turned them on
        // there. The result code alone is not what the test relies on.
        shadowOf(notifications).setNotificationsEnabled(true);
        shadowOf(controller.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The bubble is added by work posted to the main looper, so the looper is run before
        // checking for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertNotNull(windowWith(R.id.durec_float_center_layout_full));
        controller.destroy();

        // Earlier intents are cleared so the null check below sees only what this second check
        // starts.
        shadowOf(app).clearNextStartedActivities();
        NotificationPermissionGate.reset();
        // After the reset, notifications are on, so the gate returns false and queues nothing.
        assertFalse(NotificationPermissionGate.checkAndPrompt(splash));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The microphone guide that a recording with sound goes through: while the microphone is not
     * allowed, the app asks for it; allowed, it asks no more and holds the microphone open.
     */
    @Test
    public void microphoneIsAskedForUntilItIsAllowed() {
        // setUp granted every manifest permission, so the microphone is denied explicitly here.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        List<String> answers = new ArrayList<>();
        // Each outcome is logged as a string, so one list comparison checks both the order and the
        // count of callbacks.
        AudioPermissionRequester.AudioPermissionCallback callback = new AudioPermissionRequester.AudioPermissionCallback() {
            @Override
            public void onDismissed() {
                answers.add("dismissed");
            }

            @Override
            public void onFailed(int reason) {
                answers.add("failed " + reason);
            }

            @Override
            public void onGranted() {
                answers.add("granted");
            }
        };
        try {
            AudioPermissionRequester.requestPermission(app, callback, "record_audio");
            Intent ask = shadowOf(app).getNextStartedActivity();
            assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
            // Only create() is run: onCreate issues the permission request, and the shadow records
            // it for the test to answer.
            PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, ask).create().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
            // Refused: the recording goes on without sound.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            // The refusal reaches the callback only after the main looper runs. It arrives as
            // onFailed with code 3, and no recorder is held.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("failed 3"), answers);
            assertNull(AudioPermissionRequester.getRecorder());

            shadowOf(app).clearNextStartedActivities();
            // Once granted, requestPermission calls back without starting PermissionActivity, and
            // it opens the recorder that getRecorder returns.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            AudioPermissionRequester.requestPermission(app, callback, "record_audio");
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(List.of("failed 3", "granted"), answers);
            assertNotNull(AudioPermissionRequester.getRecorder());
        } finally {
            // The recorder is held in static state, so it is released even when an assertion
            // fails.
            AudioPermissionRequester.releaseRecorder();
        }
    }
}
