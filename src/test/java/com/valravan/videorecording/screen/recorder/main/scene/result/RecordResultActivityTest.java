/*
 * Drives the recording result screen under Robolectric. The first test starts it for a GIF through
 * its static launcher, builds an activity from the intent that launcher started, waits for
 * background loading, then checks the dialog and that closing it finishes the activity. The second
 * test builds the screen with no path and checks that it finishes, then checks that the dialog
 * rejects an unknown type. settle must follow each step that starts background work, because the
 * dialog's content appears only after the main looper runs the tasks posted back to it.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordResultActivityTest {

    /**
     * Alternates a real sleep with draining the main looper twenty times, which gives background
     * work about 500 ms (20 × 25 ms) to post its results. A slower load would leave the dialog
     * unfilled, and the assertions after it would fail.
     */
    private static void settle() throws InterruptedException {
        // Thumbnails and share targets load on a background thread, then post back to the UI.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A saved GIF opens the result dialog with its title and without the video-only edit and share
     * buttons; closing the dialog ends the screen.
     */
    @Test
    public void gifResultShowsItsDialogAndCloseEndsTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates a real file under the cache directory so that the path handed to the screen
        // points at something on disk.
        File gif = new File(app.getCacheDir(), "result.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write("GIF89a".getBytes());
        }
        RecordResultActivity.startGif(app, gif.getPath());
        // startGif only records the start request on the shadow application.
        // getNextStartedActivity takes that intent off the queue so that buildActivity runs the
        // screen with the same extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        RecordResultActivity activity = Robolectric.buildActivity(RecordResultActivity.class, started).setup().get();
        settle();

        // getLatestDialog returns the most recently shown dialog in the process, which is the
        // result dialog because nothing else opened one after setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.durec_gid_saved),
                ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.edit_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.share_btn).getVisibility());

        // Clicking close and then settling lets any posted finish run before isFinishing is read.
        dialog.findViewById(R.id.close_btn).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    /**
     * An intent with no extras carries no path. The screen must already be finishing when setup
     * returns, so this check needs no settle.
     */
    @Test
    public void aMissingPathEndsTheScreenAndABadTypeIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        RecordResultActivity activity = Robolectric.buildActivity(RecordResultActivity.class,
                new Intent(app, RecordResultActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        try {
            // Type 2 must make the constructor throw IllegalArgumentException. If the constructor
            // returns, the AssertionError on the next line escapes the catch and fails the test.
            new ResultDialog(app, "/sdcard/a.mp4", 2);
            throw new AssertionError("type 2 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
