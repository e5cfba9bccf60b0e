/*
 * Writes two 3-second 320x240 clips to the app's files and wraps them as VideoItems the way the
 * picker does. It opens the merge screen through MediaNavigator and polls until the player is
 * started with the merged file. MediaAnalyzer then reads that file's video track. Storage must be
 * mounted and a video encoder and decoder registered before the merge starts.
 */
package com.valravan.videorecording.screen.recorder.main.videos.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.VideoItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.main.player.PlayerActivity;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Merge: the videos picked on the home screen's merge tool are stitched end to end into one new
 * recording (through the media part's stand-ins for the device's codecs and GL), then played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class})
public class MergeActivityTest {

    @Test
    public void pickedVideosAreJoinedIntoANewRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounts storage first so the merge has a place to write its output.
        StorageTestSupport.mount();
        // A video encoder and a decoder are registered before merging, since each clip is decoded
        // and the result is encoded.
        RecordServiceTest.addVideoEncoder();
        VideoStitcherTest.addVideoDecoder();
        ArrayList<VideoItem> picked = new ArrayList<>();
        for (String name : new String[]{"one.mp4", "two.mp4"}) {
            File clip = VideoStitcherTest.writeClip(new File(app.getFilesDir(), name));
            // As the picker gives them: the name is the file's path, the duration in ms.
            MediaItem item = new MediaItem();
            item.setName(clip.getPath());
            // Each clip is given as 3000 ms long, 320 wide and 240 high, matching the files
            // written above.
            picked.add(new VideoItem(item, clip.getPath(), 3000, 320, 240));
        }

        // openMerge starts the screen through the application, so its intent is taken from the
        // application's started queue to build the activity.
        MediaNavigator.openMerge(app, picked);
        Robolectric.buildActivity(MergeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent player = null;
        // Polls for up to 20 s. Each round advances the main looper by 50 ms, sleeps 20 ms for
        // background threads, and checks whether the player was started; the assertion fails the
        // test on timeout.
        long end = System.currentTimeMillis() + 20000;
        while (player == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            player = shadowOf(app).getNextStartedActivity();
        }

        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        MediaAnalyzer analyzer = new MediaAnalyzer();
        // The merged file's path reaches the player as the "path" extra.
        analyzer.start(player.getStringExtra("path"));
        // The width must stay 320 from the clips. The duration must fall between 5.5 s and 6.1 s
        // around the 6 s total.
        AnalysisResult video = analyzer.getVideoTrack();
        assertEquals(320, video.format.width);
        // Two clips of 3 s each, one after the other.
        assertTrue(video.durationUs + " us", video.durationUs >= 5_500_000 && video.durationUs <= 6_100_000);
    }
}
