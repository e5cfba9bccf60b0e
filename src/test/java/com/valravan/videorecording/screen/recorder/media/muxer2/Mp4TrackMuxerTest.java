/*
 * Round-trips MP4 files through Mp4TrackMuxer and MediaAnalyzer. record writes one AVC track and
 * one AAC track of synthetic samples, and the tests parse the result back to compare formats,
 * sample counts, timestamps and sizes. Helper methods scan or cut the written bytes directly, to
 * check the avcC record and to simulate a recording killed before its moov box. AvcConfigParser is
 * tested on the same SPS that the video format carries as csd-0.
 */
package com.valravan.videorecording.screen.recorder.media.muxer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.codec.avc.AvcConfigParser;
import com.valravan.videorecording.screen.recorder.media.codec.avc.SeqParamSet;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Writes an MP4 with the project's muxer and reads it back with its own parser.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp4TrackMuxerTest {

    /** A baseline SPS of a 320x240 stream, profile 66, level 30. */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x05, 0x07, (byte) 0xe4};
    /**
     * PPS with a start code, passed as csd-1 beside the SPS.
     */
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * AVC format at 320x240 carrying the SPS and PPS as csd-0 and csd-1; the avcC record checked
     * in avcConfigStart comes from these.
     */
    public static MediaFormat videoFormat() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        return format;
    }

    public static MediaFormat audioFormat() {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // AAC LC, 44100 Hz, two channels
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
        return format;
    }

    /**
     * Writes frames video frames at 10 fps, a key frame each second, and an audio frame every
     * 100 ms; returns the muxer still recording.
     */
    public static Mp4TrackMuxer record(String path, int frames) throws Exception {
        // Both tracks are added before start, and the indices returned by addTrack pick the track
        // for each writeSampleData call.
        Mp4TrackMuxer muxer = new Mp4TrackMuxer(path);
        muxer.setSampleLogging(true);
        int video = muxer.addTrack(videoFormat());
        int audio = muxer.addTrack(audioFormat());
        muxer.start();
        for (int i = 0; i < frames; i++) {
            // Timestamps are in microseconds, so frame i sits at i * 100 ms, which is the 10 fps
            // of the format; for example, frame 10 is at 1_000_000.
            long pts = i * 100_000L;
            // Every tenth frame differs in its fifth byte and carries BUFFER_FLAG_KEY_FRAME, so
            // frames 0, 10 and 20 are the key frames; the sixth byte makes each frame's content
            // distinct.
            byte[] frame = {0, 0, 0, 1, (byte) (i % 10 == 0 ? 0x65 : 0x41), (byte) i, 1, 2, 3};
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, frame.length, pts, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(video, ByteBuffer.wrap(frame), info);
            // Audio sizes cycle from 20 to 24 bytes with i % 5, so a size read back identifies its
            // sample; for example, sample 2 is 22 bytes.
            byte[] sound = new byte[20 + i % 5];
            info = new MediaCodec.BufferInfo();
            info.set(0, sound.length, pts, 0);
            muxer.writeSampleData(audio, ByteBuffer.wrap(sound), info);
        }
        // Left running, so callers choose when to stop, or cut the file after stopping.
        return muxer;
    }

    @Test
    public void recordedFileIsReadBackWithItsTracks() throws Exception {
        File file = folder.newFile("clip.mp4");
        record(file.getPath(), 30).stop();

        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(file.getPath());
        AnalysisResult video = analyzer.getVideoTrack();
        assertEquals("video/avc", video.format.mimeType);
        assertEquals(320, video.format.width);
        assertEquals(240, video.format.height);
        assertEquals(30, video.sampleTable.sampleCount);
        // Key frames 0, 10 and 20, at 100 ms apart, give sync timestamps of 0, 1 s and 2 s in
        // microseconds.
        assertArrayEquals(new long[]{0, 1_000_000, 2_000_000}, video.sampleTable.syncTimestamps);
        // Third frame: 2 * 100_000.
        assertEquals(200_000, video.sampleTable.timestamps[2]);

        AnalysisResult audio = analyzer.getAudioTrack();
        assertEquals("audio/mp4a-latm", audio.format.mimeType);
        assertEquals(2, audio.format.channelCount);
        assertEquals(44100, audio.format.sampleRate);
        assertEquals(30, audio.sampleTable.sampleCount);
        // Sample 2 was written as 20 + 2 % 5 = 22 bytes.
        assertEquals(22, audio.sampleTable.sizes[2]);
    }

    @Test
    public void avcConfigTakesProfileAndLevelFromSps() throws Exception {
        File file = folder.newFile("profile.mp4");
        record(file.getPath(), 10).stop();

        // Version, then profile, compatibility and level as the SPS has them.
        assertArrayEquals(new byte[]{1, 0x42, (byte) 0xc0, 0x1e}, avcConfigStart(file));
    }

    /** The first four bytes of the file's avcC record. */
    public static byte[] avcConfigStart(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset;
        // adding 4 skips the four type letters to the record's first byte.
        int at = new String(data, StandardCharsets.ISO_8859_1).indexOf("avcC") + 4;
        return Arrays.copyOfRange(data, at, at + 4);
    }

    @Test
    public void fileCutOffBeforeMoovHasNoTracks() throws Exception {
        File file = folder.newFile("cut.mp4");
        record(file.getPath(), 12).stop();
        // Stopping first completes the file, so the cut removes a moov box that was fully written.
        truncateBeforeMoov(file);

        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(file.getPath());
        // Without moov, the parser finds no track and returns null instead of throwing.
        assertNull(analyzer.getVideoTrack());
    }

    @Test(expected = MediaAnalyzer.MediaAnalyzerException.class)
    public void fileWithoutMp4BrandIsRejected() throws Exception {
        File file = folder.newFile("text.mp4");
        // A 16-byte ftyp box made of the size, the type, a major brand that isn't an MP4 brand and
        // a zero minor version; start is expected to throw MediaAnalyzerException on it.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.writeInt(16);
            out.writeBytes("ftypabcd");
            out.writeInt(0);
        }
        new MediaAnalyzer().start(file.getPath());
    }

    @Test
    public void spsOfCodecConfigGivesProfileLevelAndSize() {
        SeqParamSet sps = AvcConfigParser.parse(ByteBuffer.wrap(SPS));
        assertEquals(66, sps.profileIdc);
        assertEquals(30, sps.levelIdc);
        // Macroblock counts: 320 / 16 = 20 and 240 / 16 = 15.
        assertEquals(20, sps.mbWidth);
        assertEquals(15, sps.mbHeight);
        assertEquals(2, sps.pocType);
    }

    /**
     * Drops moov and everything after it, as when a recording is killed before its end.
     */
    public static void truncateBeforeMoov(File file) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "rw")) {
            long position = 0;
            // Walks the top-level boxes, each of which needs at least an 8-byte header of 32-bit
            // size and type.
            while (position + 8 <= in.length()) {
                in.seek(position);
                // The size is an unsigned 32-bit value, so it is masked into a long.
                long size = in.readInt() & 0xffffffffL;
                int type = in.readInt();
                if (type == 0x6d6f6f76) {
                    // Cutting at the box's start drops that box and every box after it.
                    in.setLength(position);
                    return;
                }
                // A size of 1 means a 64-bit size follows the header and is read here; otherwise
                // the box spans size bytes from its start.
                position += size == 1 ? in.readLong() : size;
            }
        }
    }
}
