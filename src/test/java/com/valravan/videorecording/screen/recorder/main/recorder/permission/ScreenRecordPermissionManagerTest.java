/*
 * requestProjection records each caller and opens DuRecordPermissionPromptActivity. The prompt's
 * answer comes back as a local broadcast on the permission action, carrying result_code. Once the
 * main looper runs, every waiting caller gets a ProjectionHolder. The waiting list is emptied, so
 * repeating the broadcast reaches nobody.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Asking for screen capture opens the prompt; its answer reaches every waiting caller once. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordPermissionManagerTest {

    @Test
    public void aRefusedPromptAnswersTheWaitingCallersWithNoProjection() {
        Application app = RuntimeEnvironment.getApplication();
        List<ScreenRecordPermissionManager.ProjectionHolder> answers = new ArrayList<>();
        ScreenRecordPermissionManager.requestProjection(app, answers::add);
        // Two requests are made before any answer; both wait on the same answer, which is why one
        // broadcast below yields two entries.
        ScreenRecordPermissionManager.requestProjection(app, answers::add);
        assertEquals(DuRecordPermissionPromptActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Intent refused = new Intent("com.capturerecorder.receditor.screen.recorder.SCREEN_RECORD_PERMISSION");
        // Result code 0 is Activity.RESULT_CANCELED, a refusal, so the holders carry no
        // projection.
        refused.putExtra("result_code", 0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(refused);
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, not at once, so
        // the looper must idle before the answers are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        assertNull(answers.get(0).projection);

        // the queue was emptied, so a later answer reaches nobody
        LocalBroadcastManager.getInstance(app).sendBroadcast(refused);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
    }
}
