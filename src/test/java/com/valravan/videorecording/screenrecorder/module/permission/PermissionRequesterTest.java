/*
 * Checks PermissionRequester's flow through PermissionActivity. A request for a missing permission
 * starts the activity, which prompts the user. The prompt's result reaches the listener on the
 * main looper. A granted storage request also sends a local broadcast. Once a permission is
 * granted, a new request answers true at once, without starting the activity. A prompt that
 * reports no results counts as a refusal.
 */
package com.valravan.videorecording.screenrecorder.module.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The answers the listener received, in order.
     */
    private final List<Boolean> results = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void storageRequestAsksThroughTheActivityAndTellsTheListsWhenGranted() {
        // Records the storage-granted broadcasts so the test can check that exactly one is sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("action_storage_permission_granted"));

        PermissionRequester.requestPermission(app, results::add, "local_video",
                PermissionConstants.STORAGE);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // Creating the activity is what triggers its permission prompt, which the shadow records.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, started)
                .create().get();
        assertArrayEquals(PermissionConstants.STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The shadow grant is made before the result arrives, so the later request finds the
        // permission already held. The results array has one GRANTED entry per requested
        // permission.
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                PermissionConstants.STORAGE, new int[]{PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        // The listener call is posted to the main looper, so it only runs after idle().
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(true), results);
        assertEquals(List.of("action_storage_permission_granted"), broadcasts);

        // Once granted, a new request answers at once, with no prompt.
        shadowOf(app).clearNextStartedActivities();
        PermissionRequester.requestPermission(app, results::add, "local_video",
                PermissionConstants.STORAGE);
        shadowOf(Looper.getMainLooper()).idle();
        // No activity is started for a permission that is already held.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of(true, true), results);
    }

    @Test
    public void aDeniedOrCancelledPromptAnswersFalse() {
        PermissionRequester.requestPermission(app, results::add, "setting_camera",
                android.Manifest.permission.CAMERA);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A cancelled prompt reports no results at all.
        activity.onRequestPermissionsResult(code, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(false), results);
    }
}
