/*
 * Drives MediaMuxerWrapper end to end on Robolectric. A fake AAC encoder is registered in the
 * codec list, and an AudioEncoder over the microphone is added as the only source. The recording
 * is then started, stopped with stopSources and parsed with MediaAnalyzer. Listener callbacks are
 * the only link between the recording threads and the test: onProgress signals that samples
 * reached the file, and onComplete or onStopped releases the done latch the test waits on before
 * it reads the file. The second test also inspects live thread stacks, so that it stops exactly
 * while a sample is on its way to the muxer.
 */
package com.valravan.videorecording.screen.recorder.media.muxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.encoder.audio.AudioEncoder;
import com.valravan.videorecording.screen.recorder.media.util.AudioRecordWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records the microphone (Robolectric's AudioRecord) through the AAC encoder and the muxer, as
 * RecorderCore joins them, into an MP4 that the project's parser reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An AAC encoder added to the codec list (the live tests use it beside the video encoder). */
    public static void addAudioEncoder() {
        // The capabilities advertise an AAC encoding format at 44100 Hz mono. This matches the
        // rate and channel mask the microphone source is built with in microphoneRecorder, so a
        // lookup for that format can match this entry.
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1))
                .setIsEncoder(true)
                .build();
        // Registering in ShadowMediaCodecList makes the codec visible to lookups, and addEncoder
        // below gives the codec of the same name its behaviour, so the two names must stay equal.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("aac.encoder").setIsEncoder(true).setCapabilities(caps).build());
        // The shadow codec passes PCM through; like an AAC encoder, its output format carries the
        // AudioSpecificConfig (LC, 44100 Hz, mono).
        ShadowMediaCodec.addEncoder("aac.encoder", new ShadowMediaCodec.CodecConfig(
                8192, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copies all remaining input bytes into the output, so each encoded sample
                        // is the raw PCM it came from.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
                    }
                }));
    }

    @Test
    public void microphoneIsRecordedToAnMp4() throws Exception {
        // The app's start has read the codec list already, and the platform keeps what it read:
        // it is read afresh, now with the encoder.
        ShadowMediaCodecList.reset();
        addAudioEncoder();

        // done is released by onComplete or onStopped; written is released by the first
        // onProgress, that is, the first sample reported as written.
        final CountDownLatch done = new CountDownLatch(1);
        final CountDownLatch written = new CountDownLatch(1);
        // One-element arrays let the listener callbacks, which run on recorder threads, hand
        // results back to the test.
        final String[] dest = new String[1];
        final Exception[] error = new Exception[1];
        File output = new File(folder.getRoot(), "rec.mp4");
        MediaMuxerWrapper recorder = microphoneRecorder(output, written::countDown, dest, error, done);
        // prepare must report success before startRecording is called.
        assertTrue(recorder.prepare());
        recorder.startRecording();
        // Stops once samples reach the file, however loaded the machine is.
        assertTrue(written.await(10, TimeUnit.SECONDS));
        // stopSources ends the recording, but the file is finished asynchronously, so the results
        // are read only after done is released.
        recorder.stopSources();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // error receives the exception passed to onComplete; if onStopped fired instead, dest
        // stays null and the next assertion fails.
        assertNull(error[0]);
        assertEquals(output.getPath(), dest[0]);
        MediaAnalyzer analyzer = new MediaAnalyzer();
        // Parsing the file back checks that the audio track's sample description and sample table
        // were written, not just that a file exists.
        analyzer.start(output.getPath());
        AnalysisResult audio = analyzer.getAudioTrack();
        assertEquals(44100, audio.format.sampleRate);
        assertTrue(audio.sampleTable.sampleCount > 0);
    }

    /**
     * RecorderCore stops a recording with stopSources: what the encoder drains after that still
     * goes into the file.
     */
    @Test
    public void samplesDrainedAfterStopReachTheFile() throws Exception {
        ShadowMediaCodecList.reset();
        addAudioEncoder();

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger progressed = new AtomicInteger();
        final String[] dest = new String[1];
        File output = new File(folder.getRoot(), "rec.mp4");
        // Every onProgress call bumps the counter, so it counts the samples reported while
        // recording.
        MediaMuxerWrapper recorder = microphoneRecorder(output, progressed::incrementAndGet, dest,
                new Exception[1], done);
        assertTrue(recorder.prepare());
        recorder.startRecording();
        // The user stops while the encoder holds a sample for the muxer: that sample, and what
        // the encoder drains after it, come in after the sources are let go.
        long end = System.currentTimeMillis() + 10000;
        // Waits until at least one sample was reported, failing at the 10-second deadline rather
        // than hanging.
        while (progressed.get() == 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // The polling and stopSources both run while the test holds the recorder's monitor.
        // stopSources is called only after the encoder output thread is seen blocked in
        // writeSampleData, so at least one sample is still in flight when the sources are
        // released.
        synchronized (recorder) {
            while (!encoderWaitsToWrite()) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
            recorder.stopSources();
        }

        // done is released by whichever of onComplete or onStopped arrives, and dest then shows
        // whether the file was completed at the requested path.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(output.getPath(), dest[0]);
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(output.getPath());
        // Each sample written while recording is reported once (its ms differ), the trailing
        // ones are written without a report.
        assertTrue(analyzer.getAudioTrack().sampleTable.sampleCount > progressed.get());
    }

    /**
     * The microphone recorded to output through the AAC encoder and the muxer, as RecorderCore
     * joins them: each sample reported runs onProgress, and the end is handed to dest and error.
     */
    private static MediaMuxerWrapper microphoneRecorder(File output, Runnable onProgress,
            String[] dest, Exception[] error, CountDownLatch done) {
        // Only onComplete, onStopped and onProgress feed back into the test; the other callbacks
        // are ignored.
        MediaMuxerWrapper recorder = new MediaMuxerWrapper(new MediaMuxerWrapper.MuxerListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(String destPath, long duration, Exception e) {
                // dest and error are written before the countdown, so the test thread sees them
                // once await returns.
                dest[0] = destPath;
                error[0] = e;
                done.countDown();
            }

            @Override
            public void onStopped() {
                // A stop without completion also releases done, leaving dest and error unset.
                done.countDown();
            }

            @Override
            public void onProgress(long ms, boolean isAudio) {
                onProgress.run();
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onResumed() {
            }

            @Override
            public void onAllStopped() {
            }
        });
        recorder.setOutputPath(output.getPath());
        // A single audio source: the mono 44100 Hz 16-bit PCM microphone matches the format
        // registered in addAudioEncoder.
        recorder.addSource(new AudioEncoder(new AudioRecordWrapper(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096)));
        return recorder;
    }

    /** Whether the encoder's output thread waits for the muxer to take a sample. */
    private static boolean encoderWaitsToWrite() {
        // Scans every live thread's stack, since the encoder's output thread can be found only by
        // its name.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            // Matches only the output thread that is BLOCKED on a monitor with writeSampleData at
            // the top of its stack; a thread that is running, or waiting anywhere else, doesn't
            // count.
            if (e.getKey().getName().equals("audioencode out thread")
                    && e.getKey().getState() == Thread.State.BLOCKED && stack.length > 0
                    && stack[0].getMethodName().equals("writeSampleData")) {
                return true;
            }
        }
        return false;
    }
}
