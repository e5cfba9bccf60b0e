/*
 * Drives VideoStitcher and VideoEditSession end to end under Robolectric and reads their MP4
 * output back, with shadows that pass frames and samples on as a device would. Static maps join
 * the shadows: an encoder's input surface to its codec, an EGL window surface to the Surface it
 * wraps, and each EGL surface to its last presentation time. Together they let a buffer swap queue
 * one frame on the right encoder. A decoder records its output surface when configured and, on
 * each rendered release, fires that texture's frame-available event. writeClip, writeSound and
 * withMusic build inputs with Mp4TrackMuxer; save and the stitch test poll the main looper until a
 * listener reports; readSound checks the saved AAC track through the Mp4Extractor shadow.
 */
package com.valravan.videorecording.screen.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import com.valravan.videorecording.screen.recorder.main.videos.edit.VideoEditSession;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4TrackMuxer;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4TrackMuxerTest;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedConfig;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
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
 * RecordServiceTest.addVideoEncoder(), addVideoDecoder() and a clip from writeClip; a clip with
 * sound also needs addAudioCodecs().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class})
public class VideoStitcherTest {
    // Filled by createInputSurface and cleared for a codec by signalEndOfInputStream;
    // eglSwapBuffers reads it to find the encoder behind a window.
    private static final Map<Surface, FrameCodec> INPUT_SURFACES = new ConcurrentHashMap<>();
    // Filled by eglCreateWindowSurface. A swap of an EGL surface not listed here queues nothing.
    private static final Map<EGLSurface, Surface> WINDOWS = new ConcurrentHashMap<>();
    // Values are in nanoseconds and each new value overwrites the last, so every swap uses the
    // most recent time set for its surface; a swap before any time is set queues nothing.
    private static final Map<EGLSurface, Long> PRESENTATION_TIMES = new ConcurrentHashMap<>();
    // Only the last configured video decoder's surface is kept. It is volatile because the codec
    // thread writes it and release calls read it, possibly on another thread.
    private static volatile Surface decoderSurface;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A codec whose decoder renders into its output surface and whose encoder takes swapped frames. */
    @Implements(MediaCodec.class)
    public static class FrameCodec extends ShadowMediaCodec {
        /**
         * All zeros, so an encoded frame's content carries nothing; only its size, time and flags
         * matter. Sizes above 64 cannot be copied from it.
         */
        private static final byte[] PICTURE = new byte[64];
        /**
         * Per codec instance, reused as the end-of-stream buffer's time so that buffer does not go
         * back in time.
         */
        private long lastPtsUs;

        /**
         * A real Surface over a SurfaceTexture, so it can serve as a map key and be handed to EGL
         * as a window.
         */
        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            INPUT_SURFACES.put(surface, this);
            return surface;
        }

        /** The end of the input is one empty buffer flagged END_OF_STREAM. */
        @Implementation
        protected void signalEndOfInputStream() {
            // Removes this codec's entry; later swaps on that surface find no codec and are
            // dropped.
            INPUT_SURFACES.values().remove(this);
            queue(0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** Waits, as a device's input surface does, while every input buffer is taken. */
        synchronized void queue(int size, long ptsUs, int flags) {
            // Synchronized so a swap and the end of stream cannot interleave dequeue, fill and
            // queue on one codec. A timeout of 0 returns a negative index at once when no buffer
            // is free; up to 200 retries 5 ms apart wait about one second. If none frees up, the
            // frame is not queued and lastPtsUs is unchanged.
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
                // An end-of-stream call passes size 0, so nothing is copied and an empty buffer
                // carries the flag.
                getBuffer(true, index).put(PICTURE, 0, size);
                native_queueInputBuffer(index, 0, size, ptsUs, flags);
                lastPtsUs = ptsUs;
            }
        }

        /**
         * super runs first so the buffer is back in the codec before the frame event is raised.
         * The surface is read once into a local, so a concurrent reconfigure cannot change it
         * between the null check and its use.
         */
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
        /**
         * Delegates to Robolectric for a usable EGLSurface handle, then records which Surface it
         * was created over.
         */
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
            // A window that is not an encoder's input surface, such as a preview, maps to no
            // codec, and its swaps are ignored.
            FrameCodec codec = window == null ? null : INPUT_SURFACES.get(window);
            Long ptsNs = PRESENTATION_TIMES.get(surface);
            if (codec != null && ptsNs != null) {
                // Nanoseconds become microseconds, e.g. 500,000,000 ns gives 500,000 us. Every
                // swapped frame is flagged as a key frame.
                codec.queue(FrameCodec.PICTURE.length, ptsNs / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            }
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class PresentationTime {
        /**
         * Stores the time for the next swap of this surface and reports success.
         */
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            PRESENTATION_TIMES.put(surface, timeNs);
            return true;
        }
    }

    /** The samples of an MP4 file in file order, as the project's own parser reads them. */
    @Implements(MediaExtractor.class)
    public static class Mp4Extractor {
        /**
         * Video is added first, so when both tracks exist video is index 0 and audio index 1;
         * readSound's 1 - audio depends on exactly these two.
         */
        private final List<AnalysisResult> tracks = new ArrayList<>();
        /**
         * Each entry is {index into tracks, sample number in that track's table}.
         */
        private final List<int[]> samples = new ArrayList<>();
        /**
         * Kept in selection order; selecting a track twice lists its samples twice.
         */
        private final List<Integer> selected = new ArrayList<>();
        private RandomAccessFile file;
        /**
         * Index into samples. It starts at 0, so after selectTrack the first sample in file order
         * is current without a seek.
         */
        private int cursor;

        /**
         * The whole file is parsed up front; a track the parser does not find is left out of the
         * list.
         */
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
            // The duration comes from the parser in microseconds, and readSound compares it
            // against its time window.
            format.setLong(MediaFormat.KEY_DURATION, track.durationUs);
            return format;
        }

        /**
         * Rebuilds the list from scratch so samples of all selected tracks interleave; the cursor
         * is not reset.
         */
        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
            samples.clear();
            for (int t : selected) {
                for (int i = 0; i < tracks.get(t).sampleTable.sampleCount; i++) {
                    samples.add(new int[]{t, i});
                }
            }
            // Sorting by byte offset yields file order, as the muxer interleaved the samples,
            // rather than time order. The sort is stable.
            Collections.sort(samples, (a, b) -> Long.compare(sample(a).offsets[a[1]], sample(b).offsets[b[1]]));
        }

        private AnalysisResult.Batch sample(int[] at) {
            return tracks.get(at[0]).sampleTable;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // previous defaults to the first sample; next equal to size means no later sync sample
            // was found.
            int previous = 0;
            int next = samples.size();
            for (int i = 0; i < samples.size(); i++) {
                int[] at = samples.get(i);
                // Bit 0 of the parsed flags marks a sync sample, the same bit getSampleFlags maps
                // to SAMPLE_FLAG_SYNC; other samples are never seek targets.
                if ((sample(at).flags[at[1]] & 1) == 0) {
                    continue;
                }
                long time = sample(at).timestamps[at[1]];
                // previous ends as the last sync sample at or before timeUs, and next as the first
                // after it, both in file order. With writeClip's key frames at 0, 1 s and 2 s, a
                // seek to 500,000 us gives previous at 0 s and next at 1 s.
                if (time <= timeUs) {
                    previous = i;
                } else if (next == samples.size()) {
                    next = i;
                }
            }
            // With no later sync sample, every mode lands on previous.
            if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC || next == samples.size()) {
                cursor = previous;
            } else if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                cursor = next;
            } else {
                // Closest sync sample, with ties going to previous: for 500,000 us, 500,000 - 0 <=
                // 1,000,000 - 500,000 picks the 0 s frame.
                cursor = timeUs - getTime(previous) <= getTime(next) - timeUs ? previous : next;
            }
        }

        private long getTime(int i) {
            int[] at = samples.get(i);
            return sample(at).timestamps[at[1]];
        }

        @Implementation
        protected boolean advance() {
            // The cursor moves even past the end; after that the getters report -1 or 0.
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
            // -1 past the end is what ends readSound's loop.
            return cursor < samples.size() ? samples.get(cursor)[0] : -1;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) throws IOException {
            if (cursor >= samples.size()) {
                return -1;
            }
            int[] at = samples.get(cursor);
            // Reads the sample's bytes from its offset in the file.
            byte[] data = new byte[sample(at).sizes[at[1]]];
            file.seek(sample(at).offsets[at[1]]);
            file.readFully(data);
            // The buffer must fit offset plus the sample size. Afterwards position is at offset
            // and limit at its end, so the caller sees exactly this sample.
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
                // file is null when setDataSource never ran.
                file.close();
            }
        }
    }

    /** An H.264 decoder that renders each frame into the surface it is configured with. */
    public static void addVideoDecoder() {
        // Input and output buffers are 1024 bytes each, ample for the 6-byte frames writeClip
        // writes.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // The output bytes themselves are not used further; the picture reaches
                        // the encoder through the surface event and the EGL swap.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        // Stored statically, so the most recently configured decoder's surface is
                        // the one that receives frame events.
                        decoderSurface = surface;
                    }
                }));
    }

    /**
     * The AAC codecs. A frame here holds the level of its sound and its channel count (three
     * bytes), which the decoder turns into 1024 PCM frames at that level; the encoder turns each
     * PCM buffer back into one such frame at the buffer's mean level.
     */
    public static void addAudioCodecs() {
        // Registered in the codec list so a lookup for an AAC encoder finds "aac.encoder", which
        // addEncoder below gives its behaviour.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2))
                        .setIsEncoder(true).build()).build());
        // An 8192-byte output fits one decoded stereo frame: 1024 frames x 2 channels x 2 bytes =
        // 4096 bytes.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(64, 8192,
                (in, out) -> {
                    // A buffer under three bytes, such as an empty end-of-stream buffer, produces
                    // no PCM.
                    if (in.remaining() >= 3) {
                        short level = in.order(ByteOrder.LITTLE_ENDIAN).getShort();
                        // The third byte is the channel count, so a stereo frame writes 2048
                        // shorts, 1024 frames with both channels at the level.
                        int samples = 1024 * in.get();
                        for (int i = 0; i < samples; i++) {
                            out.order(ByteOrder.LITTLE_ENDIAN).putShort(level);
                        }
                    }
                }));
        ShadowMediaCodec.addEncoder("aac.encoder", new ShadowMediaCodec.CodecConfig(32768, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Set in onConfigured before any process call.
                    private int channels;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // The mean is taken over every short across both channels. For example,
                        // 4096 samples of which three quarters are 6000 and one quarter 2000
                        // average to 5000.
                        ShortBuffer pcm = in.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                        long sum = 0;
                        int count = pcm.remaining();
                        while (pcm.hasRemaining()) {
                            sum += pcm.get();
                        }
                        // An empty buffer, such as end of stream, yields no frame instead of
                        // dividing by zero.
                        if (count > 0) {
                            // Integer division truncates toward zero before the cast to short.
                            out.order(ByteOrder.LITTLE_ENDIAN).putShort((short) (sum / count)).put((byte) channels);
                        }
                    }

                    /** Its output format has the AudioSpecificConfig of AAC LC at the rate and channels asked for. */
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // The list position is the AAC sampling-frequency index: 48000 is 3 and
                        // 44100 is 4.
                        int rate = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000)
                                .indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                        // The two bytes hold a 5-bit object type 2, a 4-bit frequency index and a
                        // 4-bit channel configuration. For 44100 Hz stereo, index 4 gives 2 << 3 |
                        // 4 >> 1 = 0x12 and (4 & 1) << 7 | 2 << 3 = 0x10.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{
                                (byte) (2 << 3 | rate >> 1), (byte) ((rate & 1) << 7 | channels << 3)}));
                    }
                }));
    }

    /**
     * Writes AAC frames of 1024 samples at 44.1 kHz in two channels, each at one level, from the
     * given frame on up to untilUs; returns the next frame.
     */
    public static int writeSound(Mp4TrackMuxer muxer, int track, int level, int frame, long untilUs) throws Exception {
        // The time of frame n is n x 1024 samples at 44100 Hz: frame 43 is 998,458 us, and frame
        // 130 is 3,018,594 us. The loop stops at the first frame whose time reaches untilUs.
        for (long pts; (pts = frame * 1024 * 1_000_000L / 44100) < untilUs; frame++) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, 3, pts, 0);
            // Absolute puts leave the position at 0, so all three bytes, the level and a channel
            // count of two, are written.
            muxer.writeSampleData(track, ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort(0, (short) level).put(2, (byte) 2), info);
        }
        // Returned so the next call continues the frame numbering, as writeClip does for each
        // video slot.
        return frame;
    }

    // A clip with no sound track.
    public static File writeClip(File file) throws Exception {
        return writeClip(file, 0);
    }

    /**
     * Writes a 3 s 320x240 recording at 10 fps, a key frame each second, with the project's
     * muxer, and gives the platform's metadata its duration; a sound level other than 0 adds an
     * AAC track at that level (see writeSound).
     */
    public static File writeClip(File file, int soundLevel) throws Exception {
        // A non-zero level is required for an audio track; level 0 gives a file with video only.
        Mp4TrackMuxer muxer = new Mp4TrackMuxer(file.getPath());
        int video = muxer.addTrack(Mp4TrackMuxerTest.videoFormat());
        // -1 marks the absence of an audio track for the check in the loop.
        int audio = soundLevel != 0 ? muxer.addTrack(Mp4TrackMuxerTest.audioFormat()) : -1;
        muxer.start();
        int soundFrame = 0;
        for (int i = 0; i < 30; i++) {
            // The sixth byte is the frame number, so no two samples are the same. Key frames fall
            // at i = 0, 10 and 20, which are 0, 1 s and 2 s.
            byte[] frame = {0, 0, 0, 1, (byte) (i % 10 == 0 ? 0x65 : 0x41), (byte) i};
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Frames are 100 ms apart, so the 30 frames run from 0 to 2.9 s.
            info.set(0, frame.length, i * 100_000L, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(video, ByteBuffer.wrap(frame), info);
            if (audio >= 0) {
                // Sound is written up to the end of this frame's 100 ms slot, so audio interleaves
                // with video in the file. Over the whole clip this adds frames 0 to 129, 130 in
                // all, since frame 130 falls at 3,018,594 us.
                soundFrame = writeSound(muxer, audio, soundLevel, soundFrame, (i + 1) * 100_000L);
            }
        }
        muxer.stop();
        // The shadowed retriever answers only with metadata registered for the data source, so the
        // 3000 ms duration is added by path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        return file;
    }

    @Test
    public void rendersATrimmedFasterRotatedRecordingToANewMp4() throws Exception {
        // The encoder and the decoder must both be registered before the stitcher starts.
        RecordServiceTest.addVideoEncoder();
        addVideoDecoder();
        File clip = writeClip(folder.newFile("clip.mp4"));
        File out = new File(folder.getRoot(), "edit.mp4");

        // 0.5 s to 2.5 s of the clip, twice as fast, turned a quarter.
        List<SpeedConfig> speeds = Collections.singletonList(new SpeedConfig(null, 2f));
        // The trim bounds are in microseconds, 0.5 s and 2.5 s, matching the comment above.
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
        // 0 means the stitch was accepted; the work goes on asynchronously and reports through the
        // listener.
        assertEquals(0, stitcher.start(out.getPath(), Collections.singletonList(source)));
        long end = System.currentTimeMillis() + 20000;
        // Each pass advances the main looper 50 ms so posted listener calls run, and sleeps so the
        // worker threads make progress, until a result or error arrives or 20 s of wall time pass.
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

    /**
     * The editor's save of a clip with sound, its own sound at half volume, music laid over the
     * whole of it and all of it twice as fast: the sound is decoded, sped up, mixed with the music
     * and encoded to AAC beside the video.
     */
    @Test
    public void savesAnEditsSoundSpedUpAndMixedWithItsMusic() throws Exception {
        // Each test that calls withMusic calls it once, because TemporaryFolder.newFile throws
        // when song.m4a already exists.
        File clip = writeClip(folder.newFile("clip.mp4"), 4000);
        // As the music and speed editors hand them to the edit screen (times in ms of the clip).
        VideoEditPlayerInfo edit = withMusic(3000);
        // audioVolume scales the clip's own sound, so 4000 becomes 2000.
        edit.music.audioVolume = 0.5f;
        twiceAsFast(edit);

        // The 3 s clip at twice the speed lasts about 1.5 s, so both tracks must end between 1.35
        // and 1.6 s.
        List<long[]> sound = readSound(save(clip, edit), 1_350_000, 1_600_000);
        for (long[] frame : sound) {
            // The clip's 4000 at half volume, averaged with the music's 8000.
            assertEquals(5000, frame[1]);
        }
    }

    /** As the speed editor hands it on: the clip, up to 3000 ms, plays twice as fast. */
    private static void twiceAsFast(VideoEditPlayerInfo edit) {
        // endTime 3000 ms covers the whole 3 s clip.
        edit.speed = new VideoEditPlayerInfo.SpeedInfo();
        VideoEditPlayerInfo.SpeedItem fast = new VideoEditPlayerInfo.SpeedItem();
        fast.speed = 2f;
        fast.endTime = 3000;
        edit.speed.speeds = Collections.singletonList(fast);
    }

    /**
     * A recording's sound, twice as fast, is encoded to its last sample: the end of the decoded
     * sound is told to the encoder once, after the last buffer, not on a buffer before it.
     */
    @Test
    public void savesASpedUpEditsSoundToItsLastSample() throws Exception {
        // No music here, so only the clip's sound, sped up, is encoded.
        File clip = writeClip(folder.newFile("clip.mp4"), 4000);
        VideoEditPlayerInfo edit = new VideoEditPlayerInfo();
        twiceAsFast(edit);

        List<long[]> sound = readSound(save(clip, edit), 1_350_000, 1_600_000);
        // The clip's 130 frames of 1024 samples (3.02 s) last 1.51 s at twice the speed; the last
        // encoded frame (4096 samples, 92.9 ms) starts less than one frame before that.
        long lastUs = sound.get(sound.size() - 1)[0];
        // The bound is 1,509,000 - 92,900 = 1,416,100 us; 4096 samples at 44100 Hz last 92.9 ms.
        assertTrue(lastUs + " us", lastUs > 1_509_000 - 92_900);
    }

    /**
     * Music laid over the first second of a recording without sound: the save makes silence to
     * mix it into, so the new file has sound, the music's while it plays and silence after.
     */
    @Test
    public void savesMusicOverARecordingWithoutSound() throws Exception {
        // Without a sound level the clip has no audio track, and with no speed change both tracks
        // should last about 3 s.
        File clip = writeClip(folder.newFile("clip.mp4"));

        List<long[]> sound = readSound(save(clip, withMusic(1000)), 2_800_000, 3_100_000);
        // Frames between 0.9 and 1.1 s are not checked, since a 4096-sample frame there can
        // straddle the end of the music at 1 s.
        for (long[] frame : sound) {
            if (frame[0] < 900_000) {
                // The music's 8000 averaged with silence.
                assertEquals(frame[0] + " us", 4000, frame[1]);
            } else if (frame[0] > 1_100_000) {
                assertEquals(frame[0] + " us", 0, frame[1]);
            }
        }
    }

    /**
     * A song that ends before its place in the video does (the 2 s song over all of a 3 s
     * recording with sound) is mixed in to its last sample, and the clip's sound alone follows.
     */
    @Test
    public void savesMusicShorterThanItsPlaceToItsLastSample() throws Exception {
        File clip = writeClip(folder.newFile("clip.mp4"), 4000);

        List<long[]> sound = readSound(save(clip, withMusic(3000)), 2_800_000, 3_100_000);
        for (long[] frame : sound) {
            // Frames of 4096 samples: the song's 87 frames of 1024 (to 2.02 s) fill 21 of them
            // and three quarters of the 22nd. The clip's 4000 mixed with the music's 8000 gives
            // 6000, and mixed with silence 2000.
            long level = frame[0] < 1_900_000 ? 6000 : frame[0] < 2_000_000 ? 5000 : 2000;
            assertEquals(frame[0] + " us", level, frame[1]);
        }
    }

    /** An edit with the first 2 s of a song at level 8000 laid from the clip's start to positionRight (ms). */
    private VideoEditPlayerInfo withMusic(long positionRight) throws Exception {
        // The song is 87 AAC frames, about 2.02 s, since writeSound stops at the first frame at or
        // past 2 s; musicEndTime then uses its first 2000 ms.
        File song = folder.newFile("song.m4a");
        Mp4TrackMuxer muxer = new Mp4TrackMuxer(song.getPath());
        int track = muxer.addTrack(Mp4TrackMuxerTest.audioFormat());
        muxer.start();
        writeSound(muxer, track, 8000, 0, 2_000_000L);
        muxer.stop();
        VideoEditPlayerInfo edit = new VideoEditPlayerInfo();
        edit.music = new VideoEditPlayerInfo.MusicInfo();
        VideoEditPlayerInfo.MusicItem music = new VideoEditPlayerInfo.MusicItem();
        music.musicPath = song.getPath();
        music.musicVolume = 1f;
        music.musicEndTime = 2000;
        music.positionRight = positionRight;
        edit.music.musics = Collections.singletonList(music);
        return edit;
    }

    /** Saves the edit of the clip as the edit screen's save does, with codecs for sound and picture. */
    private static String save(File clip, VideoEditPlayerInfo edit) throws Exception {
        // Storage is mounted and permissions granted on every call, as each test saves once with
        // its own setup.
        Application app = RuntimeEnvironment.getApplication();
        StorageTestSupport.mount();
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE);
        RecordServiceTest.addVideoEncoder();
        addVideoDecoder();
        addAudioCodecs();
        final String[] saved = new String[1];
        final Exception[] error = new Exception[1];
        // 0 means the session accepted the edit; the result arrives through the CutListener.
        assertEquals(0, new VideoEditSession(clip.getPath(), "edit").start(edit, new VideoCutter.CutListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }

            @Override
            public void onFinished(String path, long duration) {
                saved[0] = path;
            }

            @Override
            public void onComplete() {
                // An onComplete is recorded as a failure named cancelled. The error is checked
                // before the saved path, so it wins if both are set.
                error[0] = new Exception("cancelled");
            }
        }));
        // The same polling as in the stitch test, with a 30 s wall-clock deadline.
        long end = System.currentTimeMillis() + 30000;
        while (saved[0] == null && error[0] == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        if (error[0] != null) {
            throw error[0];
        }
        return saved[0];
    }

    /**
     * Reads the saved file's AAC track back, checks that sound and picture both last between the
     * given times and that no two sound frames share a time, and returns each frame's time and
     * level.
     */
    private static List<long[]> readSound(String path, long minUs, long maxUs) throws Exception {
        // The extractor here is the Mp4Extractor shadow, so formats and samples come from the
        // project's own parser.
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        int audio = 0;
        // A file without an audio track runs past the track list and fails with an index exception
        // rather than an assertion.
        while (!extractor.getTrackFormat(audio).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
            audio++;
        }
        MediaFormat sound = extractor.getTrackFormat(audio);
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, sound.getString(MediaFormat.KEY_MIME));
        assertEquals(44100, sound.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, sound.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        long soundUs = sound.getLong(MediaFormat.KEY_DURATION);
        assertTrue(soundUs + " us", soundUs >= minUs && soundUs <= maxUs);
        // 1 - audio assumes exactly two tracks, with video at the other index.
        long pictureUs = extractor.getTrackFormat(1 - audio).getLong(MediaFormat.KEY_DURATION);
        assertTrue(pictureUs + " us", pictureUs >= minUs && pictureUs <= maxUs);
        // Only audio is selected, so the sample list holds audio alone; the index check below
        // still skips any other track.
        extractor.selectTrack(audio);
        // 64 bytes hold one 3-byte encoded frame; the buffer's little-endian order survives the
        // clear in readSampleData.
        ByteBuffer frame = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        List<long[]> frames = new ArrayList<>();
        for (; extractor.getSampleTrackIndex() >= 0; extractor.advance()) {
            if (extractor.getSampleTrackIndex() == audio) {
                long lastUs = frames.isEmpty() ? -1 : frames.get(frames.size() - 1)[0];
                // Times must rise strictly, so no two frames share a time; the first frame is
                // compared against -1.
                assertTrue(extractor.getSampleTime() + " us after " + lastUs, extractor.getSampleTime() > lastUs);
                extractor.readSampleData(frame, 0);
                // The first short of each frame is its level, read little-endian at index 0.
                frames.add(new long[]{extractor.getSampleTime(), frame.getShort(0)});
            }
        }
        extractor.release();
        // More than ten frames, so the callers' loops over the frames check something.
        assertTrue(frames.size() > 10);
        return frames;
    }
}
