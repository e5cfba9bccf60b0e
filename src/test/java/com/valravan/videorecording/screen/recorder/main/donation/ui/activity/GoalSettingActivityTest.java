/*
 * Checks the goal settings screen under Robolectric. The subscription switch stores its flag in
 * LiveSettingCombined and shows the target row. That row opens an input dialog: a valid target is
 * stored in LiveToolsPrefs and shown in the row's summary, while a target that is too large leaves
 * the dialog open and the stored value unchanged.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingCombined;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Donation goals: the subscription goal is switched on, its target set and stored; a target out
 * of range is refused and the dialog stays open.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalSettingActivityTest {

    @Test
    public void subscriptionGoalIsSwitchedOnAndItsTargetStored() {
        // The flag persists in preferences, so it is set off first; while it is off the target row
        // is hidden.
        LiveSettingCombined.getInstance().setTertiaryEnabled(false);
        GoalSettingActivity activity = Robolectric.buildActivity(GoalSettingActivity.class).setup().get();
        View targetArea = activity.findViewById(R.id.subscribe_goal_target_area);
        assertEquals(View.GONE, targetArea.getVisibility());

        activity.findViewById(R.id.subscribe_enable_switch_area).performClick();
        assertTrue(LiveSettingCombined.getInstance().isTertiaryEnabled());
        assertEquals(View.VISIBLE, targetArea.getVisibility());

        targetArea.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input_editor);
        // Leading zeros don't count: "0050" is stored as 50 and shown as "50".
        input.setText("0050");
        dialog.findViewById(R.id.send_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(50, LiveToolsPrefs.getSubGoalAmount());
        TextView summary = activity.findViewById(R.id.subscribe_goal_target_area_summary);
        assertEquals("50", summary.getText().toString());

        // dialog and input are not looked up again, so this step relies on the row reopening the
        // same dialog.
        targetArea.performClick();
        input.setText("10000000");
        dialog.findViewById(R.id.send_btn).performClick();
        // 10000000 is refused: the dialog stays open and the stored 50 is kept.
        assertTrue(dialog.isShowing());
        assertEquals(50, LiveToolsPrefs.getSubGoalAmount());
    }
}
