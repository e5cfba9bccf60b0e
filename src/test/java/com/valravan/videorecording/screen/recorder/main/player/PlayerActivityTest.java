/*
 * Drives PlayerActivity under Robolectric with a local file path in its intent extras. It then
 * checks three things: the video view received that path and started, the controller's pause
 * button stops playback, and a user drag on the progress bar moves the playback position. The main
 * looper is idled by hand because playback begins from work that is posted back to the main
 * thread.
 */
package com.valravan.videorecording.screen.recorder.main.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The player: a local video opens, plays, pauses from the controller and seeks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void videoPlaysPausesAndSeeks() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        // Written so that the path names a real, non-empty file when the activity opens it.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The path extra and the "localVideo" source are what the activity reads to choose what to
        // play.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("path", video.getAbsolutePath()).putExtra("from", "localVideo");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        DuVideoView videoView = activity.findViewById(R.id.local_player_video_view);
        // The intent is read off the main thread; playback starts once the path is back on it.
        for (int i = 0; i < 100 && !videoView.isPlaying(); i++) {
            // Up to 100 rounds of 20 ms, about two seconds in all: each sleep gives the background
            // read time, and each idle runs whatever it has posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's VideoView plays nothing; it keeps what the player hands it.
        assertEquals(video.getAbsolutePath(), shadowOf(videoView).getVideoPath());
        assertTrue(videoView.isPlaying());

        activity.findViewById(R.id.media_controller_pause).performClick();
        // Idled so that any work the click posted has run before playback is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(videoView.isPlaying());

        // A drag on the progress bar seeks the video.
        SeekBar progress = activity.findViewById(R.id.media_controller_progress);
        // Called with fromUser true, as a real drag would be; afterwards the position reads 4000,
        // so here the progress value maps one to one onto milliseconds of video.
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 4000, true);
        assertEquals(4000, videoView.getCurrentPosition());
    }
}
