/*
 * Records one audio and one video track into an MP4 laid out as ftyp, mdat, moov. Tracks are added
 * first. start writes ftyp and the mdat header and launches a write thread. Each sample then goes
 * to its TrackWriter, which passes full chunks to postSamples; on the write thread, writeSamples
 * appends the bytes and records each chunk's offset. stop drains that thread, ends mdat and writes
 * moov from the tracks' tables, and close releases the file and the sample log.
 */
package com.valravan.videorecording.screen.recorder.media.muxer2;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.media.muxer.Muxer;
import com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov.MoovWriter;
import com.valravan.videorecording.screen.recorder.media.util.ExceptionUtil;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The muxer for MP4 file. Sample chunks are written to the file on a background thread.
 * Take a look at {@link Mp4Muxer} for detailed information of the IO class and Mp4 file structure
 */
public class Mp4TrackMuxer implements Muxer {

    /**
     * Used by the write thread for sample bytes and by the caller's thread for ftyp, mdat and
     * moov; stop joins the write thread before using it again.
     */
    private Mp4Muxer outputFile;
    /**
     * At most two, one audio and one video; a track's position in the list is the index addTrack
     * returned.
     */
    private final List<TrackWriter> tracks = new ArrayList<>(2);
    /**
     * Cleared by close; after that, start fails and stop returns true without doing anything.
     */
    private boolean opened = false;                        // Indicates if recording opened
    private boolean recording;                    // Indicates if recording in progress
    private boolean limitPercentMode = false;    // Use 95% file size limit
    /**
     * Grown by addBuildInfo for each stored property, and added to the moov reservation.
     */
    private long headerSizeEstimate;            // Estimated size of header available space
    /**
     * Moov space counted when checking the size limit; zero until start estimates it.
     */
    private long reservedMoovBytes;
    /**
     * Written into moov by stop; filled by addBuildInfo at construction.
     */
    private final Map<String, String> fileProperties = new HashMap<>(10);
    private String filePath;                    // Used for sample log only
    private MoovWriter sampleLog;            // Input samples logging
    private long maxFileSize;                    // Max file size limit
    /**
     * Set on the write thread when a chunk fails and never cleared, so every later chunk is
     * refused.
     */
    private boolean writeError = false;
    /**
     * Reset to -1 by start until a track reports its first sample.
     */
    private long startTimestampUs;            // First track starting time. In microseconds.
    private boolean use32BitOffset;            // Make file offsets in 32 bits

    /**
     * Null until the first start, so chunks can only be posted after start.
     */
    private WriteHandler writeHandler;
    private HandlerThread writeThread;
    /**
     * Emptied chunk lists handed back by the write thread for postSamples to reuse; a concurrent
     * queue because both threads use it.
     */
    private ConcurrentLinkedQueue<List<MediaBuffer>> messageCache = new ConcurrentLinkedQueue<>();

    /**
     * The file is opened here, so a path that cannot be opened fails at construction rather than
     * at start.
     */
    public Mp4TrackMuxer(String path) throws FileNotFoundException {
        filePath = path;

        outputFile = new Mp4Muxer(path, "rw");
        opened = true;
        recording = false;
        headerSizeEstimate = 0L;
        reservedMoovBytes = 0;
        maxFileSize = 0L;
        // Offsets start as 32-bit; setMaxFileSize above 4294967295 or setUse64BitOffset(true)
        // switches to 64-bit.
        use32BitOffset = true;
        addBuildInfo();
    }

    /**
     * Enables or disables logging of sample info, stored next to the output file.
     * <p>
     * NOTE: <b>This method is for test</b>. It collects information of every sample.
     *
     * @param enable True to enable writing sample log
     */
    public void setSampleLogging(boolean enable) {
        // Any earlier log is finished first, so two calls never leave one open; disabling only
        // closes it.
        closeSampleLog();
        if (enable)
            sampleLog = new MoovWriter(filePath);
    }

    /**
     * Set the rotation for output video. Ignored after recording is started.
     *
     * @param rotation rotation in degrees
     */
    public void setRotation(int rotation) {
        if (recording) {
            logWarning("Attempt to set rotation AFTER recording is started");
        } else {
            outputFile.setRotation(rotation);
        }
    }

    /**
     * Sets maximum output file size. When the file size reaches the limit, writing samples fails
     * with a file-too-large error.
     *
     * @param maxSize Maximum file size limit
     */
    public void setMaxFileSize(long maxSize) {
        if (recording) {
            logWarning("Attempt to set max file size AFTER recording is started");
        } else {
            // Raising the limit past 32 bits switches to 64-bit offsets, and lowering it again
            // does not switch back.
            maxFileSize = maxSize;
            // A limit beyond what a 32-bit offset can address forces 64-bit chunk offsets.
            if (maxFileSize > 4294967295L) {    // if > 0xFFFFFFFF
                use32BitOffset = false;
            }
        }
    }

    /**
     * Enables or disables 64 bit (Large File Support) offsets in MP4 file.
     * Default is a 32 bit file offsets
     *
     * @param use64bit offsets in mp4 file.
     */
    public void setUse64BitOffset(boolean use64bit) {
        if (recording) {
            logWarning("Attempt to set use 32-bit offset AFTER recording is started");
        } else {
            use32BitOffset = !use64bit;
        }
    }

    /**
     * The setters refuse changes while recording, so this value holds steady from start to stop.
     */
    boolean is32BitOffset() {
        return use32BitOffset;
    }

    /**
     * Adds media track defined by MediaFormat. This method must be called before Start()(#start).<br>
     * Only one audio and one video track can be added.<br>
     * Format for audio:<ul><code><li>
     * KEY_MIME starting with "audio/"<li>
     * KEY_CHANNEL_COUNT (Integer) - number of channels<li>
     * KEY_SAMPLE_RATE (Integer) - sampling rate<li>
     * csd-0 (ByteBuffer) - optional</code></ul>Format for video:<ul>
     * <code><li>
     * KEY_MIME starting with "video/"<li>
     * KEY_WIDTH (Integer)<li>
     * KEY_HEIGHT (Integer)<li>
     * csd-0 (ByteBuffer)<li>
     * csd-1 (ByteBuffer)</code></ul>
     *
     * @param format Format of track.
     * @return Track index  or -1 if error
     */
    @Override
    public int addTrack(MediaFormat format) {
        // Rejections only log and return -1; nothing is thrown.
        if (recording) {
            logWarning("Attempt to add source AFTER recording is started");
            return -1;
        } else if (tracks.size() >= 2) {
            logWarning("Too many tracks (" + tracks.size() + ") to add");
            return -1;
        } else {
            String mimeType = format.getString(MediaFormat.KEY_MIME);
            boolean isAudio = mimeType.startsWith("audio/");
            boolean isVideo = mimeType.startsWith("video/");
            if (!isAudio && !isVideo) {
                logWarning("Track (" + mimeType + ") other than video or audio is not supported");
                return -1;
            } else {
                for (TrackWriter track : tracks) {
                    if (track.isAudio() == isAudio) {
                        logWarning((isAudio ? "Audio" : "Video") + " track already exists");
                        return -1;
                    }
                }

                logTrackFormat(isAudio, format);
                int trackIndex = tracks.size();
                // The returned index is 0-based while the track id passed here is 1-based: the
                // first track gets index 0 and id 1.
                TrackWriter newTrack = new TrackWriter(this, format, trackIndex + 1);

                // Ten samples per chunk; this also disables duration-based chunking in
                // TrackWriter.
                newTrack.setSamplesPerChunk(10);
                tracks.add(newTrack);
                return trackIndex;
            }
        }
    }

    /**
     * All tracks need to be added before calling Start().
     * Start writing process. All tracks should be added by now
     */
    @Override
    public boolean start() {
        // A closed muxer cannot be started again.
        if (!opened)
            return false;

        // In 32-bit mode a zero limit means the largest 32-bit file size, and any larger limit is
        // clamped to it, so chunk offsets always fit in 32 bits.
        if (use32BitOffset) {
            if (maxFileSize == 0) {
                maxFileSize = 4294967295L;
            }

            if (maxFileSize > 4294967295L) {
                logInfo("32-bit file size limit (" + maxFileSize + " bytes) too big. It is changed to 4294967295 bytes");
                maxFileSize = 4294967295L;
            }
        }

        // Reset before tracks report their first sample; setStartTimestampUs keeps the earliest
        // value seen after this.
        this.startTimestampUs = -1L;
        // A repeated start while recording returns true without writing another header, but only
        // after the limit adjustment and timestamp reset above.
        if (this.recording) {
            return true;
        } else if (this.tracks.isEmpty()) {
            logWarning("There is not tracks to start.");
            return false;
        } else {
            try {
                // ftyp must precede mdat; samples are appended after the mdat header from here on.
                outputFile.writeFtyp();
                // The mdat header form follows the offset mode, which the setters keep fixed from
                // here on.
                outputFile.beginMdat(use32BitOffset);
            } catch (IOException e) {
                return false;
            }

            // A value already set is kept; otherwise moov space is estimated now that the offset
            // width and limit are final.
            if (this.reservedMoovBytes == 0L) {
                this.reservedMoovBytes = estimateMoovSize();
            }

            for (TrackWriter track : tracks) {
                // Tracks are started in index order.
                track.start();
            }

            // A write thread left from an earlier start is quit before a new one replaces it.
            if (writeThread != null)
                writeThread.quit();

            // Chunk writes from postSamples run on this thread; single-track recordings write on
            // the caller's thread instead.
            writeThread = new HandlerThread("write-chunk-th");
            writeThread.start();
            writeHandler = new WriteHandler(writeThread.getLooper());

            // Set last, so a failed header write leaves the muxer not recording, and start can be
            // called again.
            this.recording = true;
            return true;
        }
    }

    @Override
    public int writeSampleData(int trackIndex, ByteBuffer ignore, MediaCodec.BufferInfo info) throws Exception {
        if (!recording)
            throw new IllegalStateException("WriteSampleData() is called " + "in invalid state");
        if (trackIndex >= tracks.size())
            throw new IllegalStateException("WriteSampleData() get an invalid index " + trackIndex);

        TrackWriter track = tracks.get(trackIndex);
        // TrackWriter results: 0 written or queued, 1 dropped (track not started or leading
        // non-key video frame), -2 size limit, other negatives are write or ordering errors.
        int res = track.writeSample(ignore, info, info.presentationTimeUs);
        // Failures become exceptions so the caller sees a failed write at once. For example, -2
        // becomes FileTooLargeException and -3 an IOException naming -3, while 0 and 1 are
        // returned as is.
        if (res <= -1) {
            if (res == -2) {
                throw new ExceptionUtil.FileTooLargeException("The file is too large!");
            }
            throw new IOException("Write file error! <" + res + ">");
        }

        return res;
    }

    /**
     * Tracks reporting 2000 and then 1500 leave 1500; a later 3000 changes nothing.
     */
    void setStartTimestampUs(long timestamp) {
        logInfo("setStartTimestampUs: " + timestamp);
        // Keeps the minimum across tracks; a negative value means unset.
        if (startTimestampUs < 0 || startTimestampUs > timestamp) {
            startTimestampUs = timestamp;
            logInfo("Earliest track starting time: " + startTimestampUs);
        }
    }

    int getTrackCount() {
        return tracks.size();
    }

    /**
     * Returns the file offset where the sample starts, or -1 on IOException. The size in
     * bufferInfo is replaced with the byte count written, so the sample log matches the file.
     */
    long writeAvcSample(boolean audioTrack, MediaBuffer buffer) {
        try {
            long offset = outputFile.getFilePointer();

            long bytes = outputFile.writeSample(buffer.buffer);

            buffer.bufferInfo.size = (int) bytes;
            logSample(audioTrack, buffer.bufferInfo);
            return offset;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same contract as writeAvcSample, but the buffer goes out unchanged through writeRaw, and an
     * IOException gives -1 without printing a stack trace.
     */
    long writeRawSample(boolean audioTrack, MediaBuffer buffer) {
        try {
            long offset = outputFile.getFilePointer();

            long bytes = outputFile.writeRaw(buffer.buffer);

            buffer.bufferInfo.size = (int) bytes;
            logSample(audioTrack, buffer.bufferInfo);

            return offset;
        } catch (IOException e) {
            return -1;
        }
    }


    /**
     * Stop writing process. Automatically called by close().
     *
     * @return False if ending mdat or writing the movie box fails, otherwise true.
     */
    @Override
    public boolean stop() {
        // A closed muxer reports success, and one that was never started is just closed.
        if (!opened)
            return true;

        if (!recording) {
            close();
            return true;
        }

        // Cleared before the tracks stop, so the close calls below do not re-enter stop.
        this.recording = false;
        // The loop leaves noData true if any track has no samples, in which case the file is
        // closed without ending mdat or writing moov.
        boolean noData = tracks.isEmpty();

        for (TrackWriter track : this.tracks) {
            track.stop();
            if (!(noData) && !track.getSampleSizes().isEmpty()) {
                noData = false;
            } else {
                noData = true;
            }
        }

        if (noData) {
            close();
            return true;
        }

        // quitSafely lets queued chunk writes finish and join waits for them, so every chunk
        // offset is recorded and all sample bytes are in mdat before mdat is ended and moov is
        // written.
        if (writeThread != null) {
            writeThread.quitSafely();
            try {
                writeThread.join();
            } catch (InterruptedException ignored) {
            }
        }

        try {
            // An IOException here makes stop return false; close still runs.
            outputFile.endMdat();
            // moov is built from the tables gathered by every track, plus fileProperties.
            outputFile.writeMovie(tracks, fileProperties);
        } catch (IOException e) {
            return false;
        } finally {
            // Runs on success and on failure, so the file and the sample log are released on
            // either path.
            close();
        }

        return true;
    }

    /**
     * Close Mp4TrackMuxer. Flushes all data to file.
     */
    @Override
    public void close() {
        if (!opened)
            return;
        // stop() calls close() again; recording is false by then, so that inner call does not call
        // stop() again.
        if (recording)
            stop();
        try {
            if (outputFile != null)
                outputFile.close();
        } catch (IOException e) {
        }
        // quit drops messages not yet handled; the stop path that writes moov has already joined
        // the thread before this.
        if (writeThread != null)
            writeThread.quit();
        // The tracks are dropped after the file is closed; opened is then false, so start on this
        // instance fails.
        tracks.clear();
        closeSampleLog();
        opened = false;
        recording = false;
    }

    /**
     * Called on the thread that feeds samples. The list is copied because the caller clears
     * pendingSamples right after, and the copy lists are reused from messageCache. Returns false
     * once any earlier write on the write thread has failed.
     */
    boolean postSamples(TrackWriter track, List<MediaBuffer> samples) {
        if (writeError) {
            return false;
        }

        List<MediaBuffer> buffers = messageCache.poll();
        if (buffers == null) {
            buffers = new ArrayList<>(samples.size());
        }

        buffers.clear();
        buffers.addAll(samples);

        // The track and the copied list travel together as one Pair in msg.obj, which
        // handleMessage unpacks without checking what.
        Message msg = writeHandler.obtainMessage(0, Pair.create(track, buffers));
        msg.sendToTarget();
        return true;

    }

    /**
     * Runs on the write thread, and each written buffer is released right after its bytes go out.
     */
    private boolean writeSamples(TrackWriter track, List<MediaBuffer> samples) {
        if (writeError) {
            return false;
        }

        long result;
        boolean wasFirst = true;
        boolean record = true;

        // The offset of the first sample in the list is the chunk offset; the rest follow it
        // contiguously. A failed write ends the chunk early and returns false.
        for (MediaBuffer buffer : samples) {
            if (track.isAvc()) {
                result = writeAvcSample(track.isAudio(), buffer);
            } else {
                result = writeRawSample(track.isAudio(), buffer);
            }

            if (result < 0L) {
                record = false;
                break;
            }

            // Only the first sample of the list records an offset. Samples written at 1000, 1400
            // and 1800 add 1000 as the chunk offset.
            if (wasFirst) {
                track.addChunkOffset(result);
                wasFirst = false;
            }

            // 释放内存呀
            buffer.release();
        }

        return record;
    }

    private class WriteHandler extends Handler {
        private WriteHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            Pair<TrackWriter, List<MediaBuffer>> result = (Pair<TrackWriter, List<MediaBuffer>>) msg.obj;

            TrackWriter track = result.first;
            List<MediaBuffer> samples = result.second;

            // A failure sets writeError, so later postSamples calls return false, which
            // TrackWriter turns into -1.
            if (!writeSamples(track, samples)) {
                writeError = true;
            }

            // The list goes back for reuse by postSamples, which clears it before filling.
            messageCache.add(samples);
        }
    }

    private void addBuildInfo() {
        // Header estimate is 66 bytes fixed plus key length, value length and 32 per property. A
        // two-character release and two-digit SDK give 66 + (24+2+32) + (20+2+32) = 178.
        this.headerSizeEstimate += 66L;
        String buildInfo = Build.VERSION.RELEASE;
        fileProperties.put("ro.build.version.release", buildInfo);
        headerSizeEstimate += ("ro.build.version.release".length() + buildInfo.length() + 32);
        buildInfo = (Build.VERSION.SDK_INT) + "";
        fileProperties.put("ro.build.version.sdk", buildInfo);
        headerSizeEstimate += ("ro.build.version.sdk".length() + buildInfo.length() + 32);
    }

    /**
     * Reserves 0.6% of the size limit, or 3072 bytes with no limit, clamped to 3072..405000, plus
     * the header estimate, doubled for 64-bit offsets. A 100,000,000-byte limit gives 600,000,
     * clamped to 405,000; with a 178-byte header and 32-bit offsets that is 405,178.
     */
    private long estimateMoovSize() {
        // A multiplier on the reservation: 1 for 32-bit offsets, 2 for 64-bit.
        int sizeBits = use32BitOffset ? 1 : 2;
        // A 4294967295 limit gives 25,769,803, clamped to 405,000; a 300,000 limit gives 1,800,
        // raised to 3072.
        long minReserve = (this.maxFileSize != 0L) ? this.maxFileSize * 6L / 1000L : 3072L;
        if (minReserve < 3072L) {
            minReserve = 3072L;
        }
        if (minReserve > 405000L) {
            minReserve = 405000L;
        }
        minReserve += this.headerSizeEstimate;
        logInfo("limits: " + maxFileSize + " bytes," + "  and the estimated moov size " + minReserve + " bytes");
        return minReserve * sizeBits;
    }

    /**
     * True when reserved moov space plus every track's data and table estimate comes within 1024
     * bytes of the limit, or reaches 95% of it in percent mode. A limit of zero or below never
     * triggers.
     */
    boolean isFileSizeLimitReached() {
        if (this.maxFileSize <= 0L)
            return false;
        // With a 1,000,000 limit, 405,178 reserved and tracks estimating 594,000, the total is
        // 999,178. Adding 1024 gives 1,000,202, which is not below the limit, so this returns
        // true.
        long size = reservedMoovBytes;
        for (TrackWriter track : tracks) {
            size += track.getEstimatedMetaBytes();
        }
        if (!limitPercentMode) {
            if (size + 1024L < this.maxFileSize)
                return false;
        } else {
            if (size < 95L * this.maxFileSize / 100L)
                return false;
        }
        return true;
    }

    /**
     * Runs on whichever thread writes the sample, which for posted chunks is the write thread.
     */
    private void logSample(boolean isAudio, MediaCodec.BufferInfo info) {
        if (sampleLog != null)
            sampleLog.writeSample(isAudio, info);
    }

    private void logTrackFormat(boolean audio, MediaFormat format) {
        // Called from addTrack before the track is created, so format entries appear in the log in
        // addTrack order.
        if (sampleLog != null)
            if (audio) {
                sampleLog.writeAudioFormat(format);
            } else {
                sampleLog.writeVideoFormat(format);
            }
    }

    /**
     * finish runs once per log, and the null keeps later samples from reaching it.
     */
    private void closeSampleLog() {
        if (sampleLog != null) {
            sampleLog.finish();
            sampleLog = null;
        }
    }

    private static void logInfo(String info) {
        MediaLog.logInfo("mpw", info);
    }

    /**
     * Warnings go to MediaLog at error level under tag mpw, as logInfo uses the same tag at info
     * level.
     */
    private static void logWarning(String warning) {
        MediaLog.logError("mpw", warning);
    }

}
