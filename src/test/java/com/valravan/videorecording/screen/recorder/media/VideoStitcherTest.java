package com.valravan.videorecording.screen.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.util.Pair;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4Muxer2;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4Muxer2Test;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Edit rendering: VideoStitcher renders a trimmed, sped-up and rotated recording into a new MP4.
 * Robolectric's EGL and GLES calls draw nothing and its codecs and extractor handle no picture,
 * so the shadows below stand in for the device's media server, handing frames on as it does: the
 * extractor reads samples through the project's own MP4 parser, a decoder's rendered buffer
 * reaches its output surface's SurfaceTexture, and each swap of an EGL window surface is one
 * frame, at the presentation time set for it, on the encoder whose input surface it wraps.
 * An editor's test renders the same way: these four shadows in its @Config, then
 * RecordServiceTest.addVideoEncoder(), addVideoDecoder() and a clip from writeClip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class})
public class VideoStitcherTest {
    private static final Map<Surface, FrameCodec> INPUT_SURFACES = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Surface> WINDOWS = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Long> PRESENTATION_TIMES = new ConcurrentHashMap<>();
    private static volatile Surface decoderSurface;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A codec whose decoder renders into its output surface and whose encoder takes swapped frames. */
    @Implements(MediaCodec.class)
    public static class FrameCodec extends ShadowMediaCodec {
        private static final byte[] PICTURE = new byte[64];
        private long lastPtsUs;

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            INPUT_SURFACES.put(surface, this);
            return surface;
        }

        /** The end of the input is one empty buffer flagged END_OF_STREAM. */
        @Implementation
        protected void signalEndOfInputStream() {
            INPUT_SURFACES.values().remove(this);
            queue(0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** Waits, as a device's input surface does, while every input buffer is taken. */
        synchronized void queue(int size, long ptsUs, int flags) {
            int index = native_dequeueInputBuffer(0);
            for (int i = 0; i < 200 && index < 0; i++) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
                index = native_dequeueInputBuffer(0);
            }
            if (index >= 0) {
                getBuffer(true, index).put(PICTURE, 0, size);
                native_queueInputBuffer(index, 0, size, ptsUs, flags);
                lastPtsUs = ptsUs;
            }
        }

        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            Surface surface = decoderSurface;
            if (render && surface != null) {
                // As the media server does: the frame-available event goes to the texture's handler.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class,
                                new WeakReference<>(shadowOf(surface).getSurfaceTexture())));
            }
        }
    }

    /** Each swap of a window surface over an encoder's input surface queues one frame there. */
    @Implements(EGL14.class)
    public static class WindowEgl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                           int[] attribs, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
            WINDOWS.put(surface, (Surface) window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Surface window = WINDOWS.get(surface);
            FrameCodec codec = window == null ? null : INPUT_SURFACES.get(window);
            Long ptsNs = PRESENTATION_TIMES.get(surface);
            if (codec != null && ptsNs != null) {
                codec.queue(FrameCodec.PICTURE.length, ptsNs / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            }
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class PresentationTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            PRESENTATION_TIMES.put(surface, timeNs);
            return true;
        }
    }

    /** The samples of an MP4 file in file order, as the project's own parser reads them. */
    @Implements(MediaExtractor.class)
    public static class Mp4Extractor {
        private final List<AnalysisResult> tracks = new ArrayList<>();
        private final List<int[]> samples = new ArrayList<>();
        private final List<Integer> selected = new ArrayList<>();
        private RandomAccessFile file;
        private int cursor;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            MediaAnalyzer analyzer = new MediaAnalyzer();
            analyzer.start(path);
            if (analyzer.getVideoTrack() != null) {
                tracks.add(analyzer.getVideoTrack());
            }
            if (analyzer.getAudioTrack() != null) {
                tracks.add(analyzer.getAudioTrack());
            }
            file = new RandomAccessFile(path, "r");
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            AnalysisResult track = tracks.get(index);
            MediaFormat format = track.type == AnalysisResult.TYPE_VIDEO
                    ? MediaFormat.createVideoFormat(track.format.mimeType, track.format.width, track.format.height)
                    : MediaFormat.createAudioFormat(track.format.mimeType, track.format.sampleRate,
                    track.format.channelCount);
            format.setLong(MediaFormat.KEY_DURATION, track.durationUs);
            return format;
        }

        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
            samples.clear();
            for (int t : selected) {
                for (int i = 0; i < tracks.get(t).sampleTable.sampleCount; i++) {
                    samples.add(new int[]{t, i});
                }
            }
            Collections.sort(samples, (a, b) -> Long.compare(sample(a).offsets[a[1]], sample(b).offsets[b[1]]));
        }

        private AnalysisResult.Batch sample(int[] at) {
            return tracks.get(at[0]).sampleTable;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            int previous = 0;
            int next = samples.size();
            for (int i = 0; i < samples.size(); i++) {
                int[] at = samples.get(i);
                if ((sample(at).flags[at[1]] & 1) == 0) {
                    continue;
                }
                long time = sample(at).timestamps[at[1]];
                if (time <= timeUs) {
                    previous = i;
                } else if (next == samples.size()) {
                    next = i;
                }
            }
            if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC || next == samples.size()) {
                cursor = previous;
            } else if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                cursor = next;
            } else {
                cursor = timeUs - getTime(previous) <= getTime(next) - timeUs ? previous : next;
            }
        }

        private long getTime(int i) {
            int[] at = samples.get(i);
            return sample(at).timestamps[at[1]];
        }

        @Implementation
        protected boolean advance() {
            return ++cursor < samples.size();
        }

        @Implementation
        protected long getSampleTime() {
            return cursor < samples.size() ? getTime(cursor) : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            if (cursor >= samples.size()) {
                return 0;
            }
            int[] at = samples.get(cursor);
            return (sample(at).flags[at[1]] & 1) != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return cursor < samples.size() ? samples.get(cursor)[0] : -1;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) throws IOException {
            if (cursor >= samples.size()) {
                return -1;
            }
            int[] at = samples.get(cursor);
            byte[] data = new byte[sample(at).sizes[at[1]]];
            file.seek(sample(at).offsets[at[1]]);
            file.readFully(data);
            buffer.clear();
            buffer.position(offset);
            buffer.put(data);
            buffer.limit(offset + data.length);
            buffer.position(offset);
            return data.length;
        }

        @Implementation
        protected void release() throws IOException {
            if (file != null) {
                file.close();
            }
        }
    }

    /** An H.264 decoder that renders each frame into the surface it is configured with. */
    public static void addVideoDecoder() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        decoderSurface = surface;
                    }
                }));
    }

    /**
     * Writes a 3 s video-only 320x240 recording at 10 fps, a key frame each second, with the
     * project's muxer, and gives the platform's metadata its duration.
     */
    public static File writeClip(File file) throws Exception {
        Mp4Muxer2 muxer = new Mp4Muxer2(file.getPath());
        int video = muxer.addTrack(Mp4Muxer2Test.videoFormat());
        muxer.start();
        for (int i = 0; i < 30; i++) {
            byte[] frame = {0, 0, 0, 1, (byte) (i % 10 == 0 ? 0x65 : 0x41), (byte) i};
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, frame.length, i * 100_000L, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(video, ByteBuffer.wrap(frame), info);
        }
        muxer.stop();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        return file;
    }

    @Test
    public void rendersATrimmedFasterRotatedRecordingToANewMp4() throws Exception {
        RecordServiceTest.addVideoEncoder();
        addVideoDecoder();
        File clip = writeClip(folder.newFile("clip.mp4"));
        File out = new File(folder.getRoot(), "edit.mp4");

        // 0.5 s to 2.5 s of the clip, twice as fast, turned a quarter.
        List<SpeedConfig> speeds = Collections.singletonList(new SpeedConfig(null, 2f));
        VideoStitcher.Source<String> source = new VideoStitcher.Source<>(clip.getPath(), 500_000L, 2_500_000L,
                1f, 90, null, false, speeds);
        final String[] result = new String[1];
        final Exception[] error = new Exception[1];
        VideoStitcher stitcher = new VideoStitcher();
        stitcher.setListener(new VideoStitcher.StitchListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(Exception exp) {
                error[0] = exp;
            }

            @Override
            public void onFinished(String videoPath, long duration) {
                result[0] = videoPath;
            }

            @Override
            public void onCancelled() {
                error[0] = new Exception("cancelled");
            }
        });
        assertEquals(0, stitcher.start(out.getPath(), Collections.singletonList(source)));
        long end = System.currentTimeMillis() + 20000;
        while (result[0] == null && error[0] == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        if (error[0] != null) {
            throw error[0];
        }

        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(result[0]);
        AnalysisResult video = analyzer.getVideoTrack();
        assertNotNull(video);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, video.format.mimeType);
        // Turned a quarter: 320x240 becomes 240x320.
        assertEquals(240, video.format.width);
        assertEquals(320, video.format.height);
        // Two seconds of the clip at twice the speed last about one.
        assertTrue(video.durationUs + " us", video.durationUs >= 800_000 && video.durationUs <= 1_100_000);
    }
}
