/*
 * Drives the full-screen preview end to end under Robolectric, using the codec, extractor, EGL,
 * timing and GL view shadows named in the config. Each test opens the edit screen through the
 * shared helpers and drains what it had already started for a result. It then clicks the
 * full-screen button and builds the preview from the intent that click queued. The preview gets
 * ready asynchronously, so the tests poll its private prepared flag while idling the main looper
 * before touching any control. tearDown closes the preview before the edit screen and resets the
 * shared EditInfoStore, so one test's edit never reaches the next.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities;

import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.awaitStarted;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.openEdit;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.videoTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.AddIntroOrOutroActivityTest;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.preview.VideoEditPreviewPlayer;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Full-screen preview: the edit screen's full-screen button opens the preview of the edit, which
 * plays and pauses from its controller's button and seeks from its bar; its save renders the edit and hands
 * the edit screen back that it is done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class,
        VideoEditActivityTest.GlVideoView.class})
public class VideoEditPreviewActivityTest {
    // Kept as fields so tearDown can close whatever a test built, even when the test fails
    // halfway.
    private ActivityController<VideoEditActivity> edit;
    private ActivityController<VideoEditPreviewActivity> preview;

    @After
    public void tearDown() {
        // Either controller is null when a test failed before building it; the preview goes first
        // because the edit screen started it.
        if (preview != null) {
            preview.pause().stop().destroy();
        }
        if (edit != null) {
            edit.pause().stop().destroy();
        }
        // EditInfoStore is read and replaced through static calls, so its state outlives the
        // activities unless reset here.
        EditInfoStore.reset();
    }

    @Test
    public void previewPlaysPausesSeeksAndSaves() throws Exception {
        edit = openEdit();
        ShadowActivity editShadow = shadowOf(edit.get());
        // Empties the queue of activities the edit screen started on opening, so the next read
        // returns the one started by the full-screen click.
        while (editShadow.getNextStartedActivityForResult() != null) {
        }
        edit.get().findViewById(R.id.edit_media_controller_full_screen).performClick();
        ShadowActivity.IntentForResult request = editShadow.getNextStartedActivityForResult();
        assertEquals(VideoEditPreviewActivity.class.getName(), request.intent.getComponent().getClassName());

        preview = Robolectric.buildActivity(VideoEditPreviewActivity.class, request.intent).setup();
        VideoEditPreviewPlayer player = preview.get().findViewById(R.id.durec_video_edit_preview_player);
        // The edit session is opened off the main thread, then the video is made ready.
        for (int i = 0; i < 250 && (i < 10 || !(boolean) VideoEditActivityTest.field(preview.get(), "prepared")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The controller's play button plays the video (if it has not started by itself) and
        // pauses it again.
        View playPause = preview.get().findViewById(R.id.media_controller_pause);
        // The player may or may not be playing once ready, so a first click brings it to paused;
        // the next click must then start it.
        if (player.isPlaying()) {
            playPause.performClick();
        }
        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        SeekBar bar = preview.get().findViewById(R.id.media_controller_progress);
        // Calls the bar's listener directly with fromUser true, as a drag would, to seek to 1500.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        // getAllSectionProgress counts across the whole edit, so the 1500 set on the bar must read
        // back unchanged.
        assertEquals(1500, player.getAllSectionProgress());

        preview.get().findViewById(R.id.media_controller_save).performClick();
        Intent result = awaitStarted(DuVideoEditResultActivity.class);
        // awaitStarted waits for the render to start the result screen. Requiring at least 2.8 s
        // of the 3 s recording leaves slack for the last frames.
        assertTrue(videoTrack(result).durationUs >= 2_800_000);
        assertTrue(preview.get().isFinishing());
        // The save_completed extra in the preview's result is what the edit screen acts on below.
        assertTrue(shadowOf(preview.get()).getResultIntent().getBooleanExtra("save_completed", false));
        // The edit screen, told that the preview saved, closes too.
        editShadow.receiveResult(request.intent, Activity.RESULT_OK, shadowOf(preview.get()).getResultIntent());
        assertTrue(edit.get().isFinishing());
    }

    /**
     * With an outro after the video, the preview stopped and started again comes back where it
     * was in the video, the outro still at its start.
     */
    @Test
    public void previewWithAnOutroResumesInTheVideo() throws Exception {
        edit = openEdit();
        // Stores a picture outro straight into EditInfoStore. The edit screen is then paused and
        // resumed so that its resume runs with the outro in the store.
        AddIntroOrOutroActivityTest.savePicture("/sdcard/outro.png", true);
        edit.pause().resume();
        ShadowActivity editShadow = shadowOf(edit.get());
        while (editShadow.getNextStartedActivityForResult() != null) {
        }
        edit.get().findViewById(R.id.edit_media_controller_full_screen).performClick();
        preview = Robolectric.buildActivity(VideoEditPreviewActivity.class,
                editShadow.getNextStartedActivityForResult().intent).setup();
        VideoEditPreviewPlayer player = preview.get().findViewById(R.id.durec_video_edit_preview_player);
        awaitPrepared();
        if (player.isPlaying()) {
            preview.get().findViewById(R.id.media_controller_pause).performClick();
        }
        SeekBar bar = preview.get().findViewById(R.id.media_controller_progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getAllSectionProgress());

        // Takes the preview through stop and start; awaitPrepared runs again before the position
        // is read.
        preview.pause().stop().start();
        awaitPrepared();
        // Still 1500, inside the 3 s video: neither reset to zero nor moved into the outro.
        assertEquals(1500, player.getAllSectionProgress());
    }

    // Polls for up to 250 rounds of 20 ms and never fewer than 10, idling the main looper each
    // round, and stops early once the preview's prepared field is true. On timeout it returns
    // quietly and the following assertions fail instead.
    private void awaitPrepared() throws Exception {
        for (int i = 0; i < 250 && (i < 10 || !(boolean) VideoEditActivityTest.field(preview.get(), "prepared")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
