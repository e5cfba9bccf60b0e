/*
 * Builds a 40-sample recording with the muxer test's helpers, cuts it off before its moov box, and
 * lets VideoRepairController write a repaired copy. The test waits on a latch that the repair
 * listener releases. It then parses the output with MediaAnalyzer and checks the video and audio
 * sample counts, the width and the start of the AVC configuration.
 */
package com.valravan.videorecording.screen.recorder.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.mp4repair.Mp4Repairer;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4TrackMuxerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A recording cut off before moov is rebuilt from the moov cache that was kept beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRepairControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The listener callbacks write into one-element arrays because the anonymous class can only
     * capture effectively final locals.
     */
    @Test
    public void cutOffRecordingIsRebuiltFromItsMoovCache() throws Exception {
        File broken = new File(folder.getRoot(), "rec.mp4");
        // Both tracks get 40 samples, the counts checked after the repair.
        Mp4TrackMuxerTest.record(broken.getPath(), 40).stop();
        Mp4TrackMuxerTest.truncateBeforeMoov(broken);
        File fixed = new File(folder.getRoot(), "fixed.mp4");

        // The count is one, so the first of onError, onSuccess or onDone releases the wait, and
        // the result and error are read as they stand at that moment.
        final CountDownLatch done = new CountDownLatch(1);
        final String[] result = new String[1];
        final Exception[] error = new Exception[1];
        VideoRepairController controller = new VideoRepairController(RuntimeEnvironment.getApplication());
        controller.setInputPath(broken.getPath());
        controller.setOutputPath(fixed.getPath());
        controller.setListener(new Mp4Repairer.RepairListener() {
            @Override
            public void onStarted(Mp4Repairer repairer) {
            }

            @Override
            public void onProgress(Mp4Repairer repairer, int progress) {
            }

            @Override
            public void onError(Mp4Repairer repairer, Exception e) {
                error[0] = e;
                done.countDown();
            }

            @Override
            public void onSuccess(Mp4Repairer repairer, String destPath) {
                result[0] = destPath;
                done.countDown();
            }

            @Override
            public void onDone(Mp4Repairer repairer) {
                done.countDown();
            }
        });
        controller.start();

        // await returns false after 20 s, which fails the test instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(null, error[0]);
        assertEquals(fixed.getPath(), result[0]);
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(fixed.getPath());
        AnalysisResult video = analyzer.getVideoTrack();
        assertNotNull(video);
        // Every sample the cache lists comes back, the last one included.
        assertEquals(40, video.sampleTable.sampleCount);
        assertEquals(320, video.format.width);
        // Audio must come back whole too, the same 40 samples as video.
        assertEquals(40, analyzer.getAudioTrack().sampleTable.sampleCount);
        assertArrayEquals(new byte[]{1, 0x42, (byte) 0xc0, 0x1e}, Mp4TrackMuxerTest.avcConfigStart(fixed));
    }
}
