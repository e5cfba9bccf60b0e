/*
 * Adapts Mp4TrackMuxer to the Muxer calls a recording makes, adding a start offset to every sample
 * time and an optional storage sync after stop. The constructor opens the file and turns on sample
 * logging, so the log covers every track added. setRotation must come before start, because the
 * wrapped muxer ignores it once recording.
 */
package com.valravan.videorecording.screen.recorder.media.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4TrackMuxer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * The muxer that a recording writes its temp file through: the project's Mp4TrackMuxer, with the
 * sample log kept beside the file, which is the moov cache that Mp4Repairer rebuilds a recording
 * from when it was cut off before moov was written. Mp4TrackMuxer always writes moov after mdat and
 * interleaves the tracks in chunks, so fastStart and interleaved are only kept for the log.
 */
class RecordMuxer implements Muxer {

    private final Mp4TrackMuxer output;
    private final String path;
    private final boolean fastStart;
    private boolean flushOnStop;
    private boolean interleaved;
    /**
     * Zero unless set.
     */
    private long startOffsetUs;

    /**
     * Only the MPEG-4 output format (0, as in MediaMuxer.OutputFormat) is written. A file that
     * cannot be opened throws IllegalStateException, as MediaMuxer does.
     */
    RecordMuxer(String path, int format, boolean fastStart) {
        if (format != 0) {
            throw new IllegalArgumentException("unsupported output format " + format);
        }
        try {
            output = new Mp4TrackMuxer(path);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("can't open " + path, e);
        }
        this.path = path;
        this.fastStart = fastStart;
        // Logging is turned on before any addTrack, so each track's format reaches the log.
        output.setSampleLogging(true);
    }

    void setRotation(int rotation) {
        output.setRotation(rotation);
    }

    @Override
    public int addTrack(MediaFormat format) {
        return output.addTrack(format);
    }

    @Override
    public boolean start() {
        return output.start();
    }

    void setFlushOnStop(boolean flushOnStop) {
        this.flushOnStop = flushOnStop;
    }

    void setInterleaved(boolean interleaved) {
        this.interleaved = interleaved;
    }

    /**
     * Added to every sample's presentation time.
     */
    void setStartOffsetUs(long startOffsetUs) {
        this.startOffsetUs = startOffsetUs;
    }

    @Override
    public int writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) throws Exception {
        // The caller's BufferInfo is changed in place and keeps the shifted time after this call.
        // An offset of 500000 with a time of 33000 writes 533000.
        info.presentationTimeUs += startOffsetUs;
        return output.writeSampleData(trackIndex, buffer, info);
    }

    /**
     * With flushOnStop the finished file is synced to the storage before this returns.
     */
    @Override
    public boolean stop() {
        // The wrapped stop ends mdat, writes moov and closes its file, so the sync reopens the
        // path afterwards.
        boolean stopped = output.stop();
        if (flushOnStop) {
            try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
                file.getFD().sync();
            } catch (IOException ignored) {
                // nothing was written
            }
        }
        return stopped;
    }

    @Override
    public void close() {
        output.close();
    }

    /**
     * Same as close; the wrapped close returns at once when already closed.
     */
    void release() {
        close();
    }

    @Override
    public String toString() {
        return "RecordMuxer[" + path + " fastStart:" + fastStart + " interleaved:" + interleaved + "]";
    }
}
