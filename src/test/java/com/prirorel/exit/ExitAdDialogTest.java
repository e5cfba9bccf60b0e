/*
 * Shows ExitAdDialog over a bare activity twice. The first time, the cancel button must dismiss
 * the dialog and leave the activity running. The second time, the quit button must finish the
 * activity. ShadowDialog.getLatestDialog picks up each newly shown dialog, so the second one is
 * found without keeping a reference to the first.
 */
package com.prirorel.exit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The exit dialog: cancel keeps the screen, quit finishes it. */
@RunWith(RobolectricTestRunner.class)
public class ExitAdDialogTest {

    @Test
    public void cancelStaysAndQuitFinishes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExitAdDialog.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel_action).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        ExitAdDialog.show(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.quit_action).performClick();
        assertTrue(activity.isFinishing());
    }
}
