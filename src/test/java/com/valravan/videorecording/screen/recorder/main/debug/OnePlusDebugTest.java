/*
 * Opens the player on a path that does not exist and checks three outcomes. No activity starts,
 * the app's custom toast shows the not-found message, and a play_file_not_found event naming the
 * file reaches the StatsClient log. The event may be logged after the call returns, so the test
 * polls the log for up to 5 s.
 */
package com.valravan.videorecording.screen.recorder.main.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A video that is gone when the user opens it: no player, a toast, and a report of the path. */
@RunWith(RobolectricTestRunner.class)
public class OnePlusDebugTest {

    @Test
    public void openingAMissingVideoReportsItsPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaNavigator.openPlayer(app, "/sdcard/gone.mp4", "localVideos");
        shadowOf(Looper.getMainLooper()).idle();
        // Null means openPlayer started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The toast uses a custom view, so its text is read from durec_toast_msg.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(app.getString(R.string.durec_video_not_found), toast.getText().toString());

        long deadline = System.currentTimeMillis() + 5000;
        while (!reported("play_file_not_found") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(reported("gone.mp4"));
    }

    /**
     * An entry matches only if it holds both the event name and the given text; when the text is
     * the event name, this checks for the event alone.
     */
    private static boolean reported(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatsClient")) {
            if (item.msg.contains("play_file_not_found") && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
