/*
 * Checks the counter that opens the share scene after finished recordings. onRecordingFinished is
 * called four times, each call followed by two seconds of main-looper time so that a delayed
 * launch can fire, and the started-activity queue is read after each call. Only the third call may
 * start SceneShareActivity. That activity is built from the started intent and its dialog's share
 * button is clicked, which finishes it and, from a pool thread, starts DialogActivity. The final
 * checks show that the fourth call started nothing and that the stored count stayed at three.
 */
package com.valravan.videorecording.screen.recorder.main.scene.share;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneShareTest {

    /**
     * The third finished recording, and only that one, opens the app share scene; with no share
     * app installed it offers the share button, and a tap closes the scene and opens the share dialog.
     */
    @Test
    public void thirdRecordingOpensTheShareSceneOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Four rounds: two that must start nothing, the one that must start the scene, and one
        // more to prove the scene opens only once.
        for (int i = 0; i < 4; i++) {
            SceneShareManager.onRecordingFinished(app);
            // The launch may be posted with a delay, so two seconds of fake time are run before
            // the queue is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Rounds 0 and 1 are the first and second finished recordings.
            if (i < 2) {
                assertNull(shadowOf(app).getNextStartedActivity());
            }
            if (i == 2) {
                Intent started = shadowOf(app).getNextStartedActivity();
                assertEquals(SceneShareActivity.class.getName(), started.getComponent().getClassName());
                SceneShareActivity activity = Robolectric.buildActivity(SceneShareActivity.class, started).setup().get();
                Dialog dialog = ShadowDialog.getLatestDialog();
                View shareButton = dialog.findViewById(R.id.durec_scene_share_btn);
                assertEquals(View.VISIBLE, shareButton.getVisibility());
                assertEquals(View.GONE, dialog.findViewById(R.id.durec_scene_share_more_app_layout).getVisibility());
                shareButton.performClick();
                // The share targets are found on a pool thread before the dialog opens.
                LiveTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
                // waitFor used peek, so the DialogActivity intent is still queued for the check
                // below, and the click has already finished the scene by now.
                assertTrue(activity.isFinishing());
                // the app's share text goes to the share dialog
                assertEquals(DialogActivity.class.getName(),
                        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
        }
        // A launch would still be queued here if the fourth recording had opened the scene again.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The stored count must be three after four calls, so it stops advancing once the scene
        // has shown.
        assertEquals(3, AppPrefs.getShotRecordTimes());
    }
}
