/*
 * Drives AppMixActivity through a denial and a recovery. The accept button requests permissions,
 * and a result delivered by hand denies the first and grants the second. The rationale dialog that
 * follows must send the user to the app details settings page. Granting both permissions on the
 * application and cycling pause and resume then makes the activity close the dialog, start
 * HomeActivity and finish.
 */
package com.rentarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The permission screen: asks for the permissions, sends the user to settings once one is denied
 * for good, and goes on to the home screen when all are granted.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMixActivityTest {

    @Test
    public void deniedPermissionsLeadToSettingsThenHome() {
        ActivityController<AppMixActivity> controller = Robolectric.buildActivity(AppMixActivity.class).setup();
        AppMixActivity activity = controller.get();
        // Two child rows in item_permission, one for each permission the screen lists.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.item_permission)).getChildCount());

        activity.findViewById(R.id.appmix_accept_permission).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The result uses request code 200 and the exact array the activity asked for, with its
        // first entry denied.
        activity.onRequestPermissionsResult(200, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is compared with the activity's own string resource, so the check does not
        // depend on the locale.
        assertEquals(activity.getString(R.string.appmix_dl_read_external_permission_rationale),
                ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        dialog.findViewById(R.id.grant_button).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // Pause then resume makes the activity check permissions again; with both now granted it
        // moves on to the home screen.
        controller.pause().resume();
        assertFalse(dialog.isShowing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
