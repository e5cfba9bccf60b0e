/*
 * Checks that VideoRepairController rebuilds a readable MP4 from a recording whose end, moov
 * included, has been cut off. Each test writes a recording with Mp4TrackMuxer or the helpers of
 * Mp4TrackMuxerTest and truncates it before moov. It then points the controller at the broken
 * input and a new output and runs it through repair. Finally it reads the output back with
 * MediaAnalyzer to count samples and check formats. The test without a cache also hands the
 * controller a healthy recording and size and audio params, set before start.
 */
package com.valravan.videorecording.screen.recorder.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.mp4repair.Mp4Repairer;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4TrackMuxer;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4TrackMuxerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A recording cut off before moov is rebuilt from the moov cache that was kept beside it, or from
 * its data when there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRepairControllerTest {

    /**
     * Each test gets a fresh directory that is deleted afterwards, so the rec, fixed and other
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cutOffRecordingIsRebuiltFromItsMoovCache() throws Exception {
        File broken = new File(folder.getRoot(), "rec.mp4");
        // Writes a recording whose video and audio tracks each hold 40 samples, as the asserts
        // below expect, and stops it so the file is complete before it is cut.
        Mp4TrackMuxerTest.record(broken.getPath(), 40).stop();
        // Keeps the sample data but drops the index, which the controller must rebuild.
        Mp4TrackMuxerTest.truncateBeforeMoov(broken);
        File fixed = new File(folder.getRoot(), "fixed.mp4");

        VideoRepairController controller = new VideoRepairController(RuntimeEnvironment.getApplication());
        controller.setInputPath(broken.getPath());
        controller.setOutputPath(fixed.getPath());
        repair(controller, fixed);
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(fixed.getPath());
        AnalysisResult video = analyzer.getVideoTrack();
        assertNotNull(video);
        // Every sample the cache lists comes back, the last one included.
        assertEquals(40, video.sampleTable.sampleCount);
        assertEquals(320, video.format.width);
        assertEquals(40, analyzer.getAudioTrack().sampleTable.sampleCount);
        // avcConfigStart reads the leading bytes of the rebuilt file's codec configuration, so
        // this checks that the codec data came through the repair.
        assertArrayEquals(new byte[]{1, 0x42, (byte) 0xc0, 0x1e}, Mp4TrackMuxerTest.avcConfigStart(fixed));
    }

    /**
     * With no moov cache, the samples are found in the data: each ADTS frame of the sound is one
     * sample. The size params are fitted to the 2:3 screen, giving the other recording's 320x480.
     */
    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void cutOffRecordingWithoutACacheIsRebuiltFromItsData() throws Exception {
        MediaFormat videoFormat = Mp4TrackMuxerTest.videoFormat();
        videoFormat.setInteger(MediaFormat.KEY_HEIGHT, 480);
        File other = folder.newFile("other.mp4");
        // An extractor opened on other.mp4 now reports the 480-high video format and the shared
        // audio format, with empty sample data, so only their formats can be read from it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(other.getPath()), videoFormat, new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(other.getPath()), Mp4TrackMuxerTest.audioFormat(), new byte[0]);
        File broken = new File(folder.getRoot(), "rec.mp4");
        Mp4TrackMuxer muxer = new Mp4TrackMuxer(broken.getPath());
        int video = muxer.addTrack(videoFormat);
        int audio = muxer.addTrack(Mp4TrackMuxerTest.audioFormat());
        muxer.start();
        for (int i = 0; i < 20; i++) {
            // Frames 0 and 10 get the 0x65 byte after the start code and the key-frame flag; the
            // others get 0x41 and no flags. Each frame ends with its index and three filler bytes.
            byte[] frame = {0, 0, 0, 1, (byte) (i % 10 == 0 ? 0x65 : 0x41), (byte) i, 1, 2, 3};
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Timestamps are 100 ms apart, from 0 to 1,900,000 microseconds for the 20 frames. The
            // audio below reuses the same times.
            info.set(0, frame.length, i * 100_000L, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(video, ByteBuffer.wrap(frame), info);
            // An ADTS header (AAC LC, 44100 Hz, two channels) carrying the frame's length.
            int length = 10 + i % 5;
            byte[] sound = new byte[length];
            // The length is split across bytes 4 and 5. For length 11, byte 4 is 11>>3 = 1 and
            // byte 5 is (11&7)<<5 | 0x1f = 0x7f. Bytes after the header stay zero.
            byte[] header = {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1f), (byte) 0xfc};
            System.arraycopy(header, 0, sound, 0, header.length);
            info = new MediaCodec.BufferInfo();
            info.set(0, length, i * 100_000L, 0);
            muxer.writeSampleData(audio, ByteBuffer.wrap(sound), info);
        }
        muxer.stop();
        Mp4TrackMuxerTest.truncateBeforeMoov(broken);
        File fixed = new File(folder.getRoot(), "fixed.mp4");

        VideoRepairController controller = new VideoRepairController(RuntimeEnvironment.getApplication());
        controller.setInputPath(broken.getPath());
        controller.setOutputPath(fixed.getPath());
        controller.addVideoFiles(Collections.singletonList(other));
        VideoRepairController.RepairParams params = new VideoRepairController.RepairParams();
        params.set(320, 480, 10, 44100, 2);
        controller.setRepairParams(params);
        repair(controller, fixed);

        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(fixed.getPath());
        // Twenty video samples show that every start-code frame was found. Twenty audio samples,
        // with sample 1 at 11 bytes, show that the sound was split at each header's length rather
        // than kept as one block.
        assertEquals(20, analyzer.getVideoTrack().sampleTable.sampleCount);
        assertEquals(20, analyzer.getAudioTrack().sampleTable.sampleCount);
        assertEquals(11, analyzer.getAudioTrack().sampleTable.sizes[1]);
    }

    /** Runs the repair and waits for its success. */
    private static void repair(VideoRepairController controller, File fixed) throws Exception {
        // The listener writes into one-element arrays because an anonymous class can capture only
        // effectively final locals. The latch holds one count, so the first of onError, onSuccess
        // and onDone to fire ends the wait.
        final CountDownLatch done = new CountDownLatch(1);
        final String[] result = new String[1];
        final Exception[] error = new Exception[1];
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

        // Waits up to 20 seconds. A timeout fails here, and an error or a different output path
        // fails on the next two checks.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(null, error[0]);
        assertEquals(fixed.getPath(), result[0]);
    }
}
