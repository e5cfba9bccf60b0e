/*
 * Takes one track's encoded samples, copies each into a pooled buffer, and records the size,
 * timing and sync data that later fills the moov sample tables. If the muxer has a single track,
 * each sample is written at once and the whole track forms one chunk. With several tracks, samples
 * are buffered and handed to the muxer in chunks bounded by duration or by sample count. start
 * must be called before writeSample accepts data. stop closes the last chunk and time-to-sample
 * run and moves offsets to 64-bit when needed.
 */
package com.valravan.videorecording.screen.recorder.media.muxer2;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects one track's sample table (sizes, durations, sync samples, chunk layout and offsets) for
 * the moov, and groups samples into chunks that Mp4TrackMuxer writes.
 */
public class TrackWriter implements Mp4Muxer.TrackSource {

    private Mp4TrackMuxer muxer;
    private int trackId;
    private boolean audioTrack;
    private boolean videoTrack;
    private boolean avcCodec;
    private String mimeType;
    private int timescale;            // Integer, for MOOV
    private int width;                // Integer, for MOOV and edit list
    private int height;                // Integer, for MOOV and edit list
    private int sampleRate;            // For MOOV and AAC initialization
    private int channelCount;
    private long lastSampleTimeUs;

    /**
     * Recomputed by updateMetaSize from dataBytes plus a per-entry size for each table, once per
     * sample and before the file size limit is checked.
     */
    private long estimatedMetaBytes = 0;            // Estimated data and table size for this track
    private long dataBytes = 0;                        // Accumulated MDAT bytes

    // List of sample sizes
    private List<Integer> sampleSizes;
    // List of chunk offsets when using 32-bit offsets
    private List<Integer> chunkOffsets32;
    // List of chunk sample numbers
    private List<int[]> chunkSampleCounts;
    // Indices of sync samples
    private List<Integer> syncSamples;
    // Sample durations. Each entry is [0]=number of samples,
    // [1]=duration
    private List<int[]> sampleDurations;
    // List of sample composition offsets
    private List<int[]> compositionEntries;
    // List of chunk offsets when using 64-bit offsets
    private List<Long> chunkOffsets64;
    /**
     * While false, writeSample returns 1 without copying, and stop returns at once, so a second
     * stop adds no duplicate table entries.
     */
    private boolean started = false;
    private boolean useLongOffsets = false;      // Use 64-bit chunk offsets if true

    private ByteBufferPool samplePool;
    private int lastSampleSize;
    /**
     * Stays true only while every sample size equals the previous one; once false it is never set
     * back.
     */
    private boolean uniformSampleSize = true;
    /**
     * Delta in timescale ticks between the previous two samples; 0 after the first sample, because
     * that sample's delta is measured from time 0.
     */
    private long lastTickTime;  // Tick duration of the last sample
    /**
     * Number of consecutive samples sharing lastTickTime that have not yet been written to
     * sampleDurations.
     */
    private int sameDurationRun = 1;            // Count of same durations in runs
    /**
     * Used only when the muxer has more than one track; emptied by flushPendingSamples.
     */
    private List<MediaBuffer> pendingSamples = new ArrayList<>();
    private int chunkIndex = 0;
    private int lastChunkSize;
    private long chunkStartUs;
    private boolean keyFrameSeen = false;
    private byte[] codecSpecificData;        // Codec specific data, used for AVC and AAC codec
    private int codecDataLength = 0;
    private long firstTimestampUs;            // Timestamp of the first frame, microseconds
    private long lastOffset;
    private long maxTimestampUs;            // Max timestamp relative to the first frame, microseconds
    private int pendingError = 0;

    /**
     * One second by default; a chunk closes when a sample lands more than this after the chunk's
     * start.
     */
    private long maxChunkDurationUs = 1000000;
    /**
     * A sample count; 0 means chunks are not limited by count.
     */
    private long maxChunkSize = 0;

    /**
     * Timescale is 90000 ticks per second, except for audio, where it is the sample rate. Width
     * and height are read only for video, and rate and channel count only for audio, so other
     * tracks keep zeros. The codec data is built here, once, from the format.
     */
    TrackWriter(Mp4TrackMuxer muxer, MediaFormat format, int trackId) {
        this.muxer = muxer;
        this.trackId = trackId;
        this.sampleSizes = new ArrayList<>();
        this.chunkOffsets32 = new ArrayList<>();
        this.chunkSampleCounts = new ArrayList<>();
        this.syncSamples = new ArrayList<>();
        this.sampleDurations = new ArrayList<>();
        this.compositionEntries = new ArrayList<>();
        this.chunkOffsets64 = new ArrayList<>();

        String mime = format.getString(MediaFormat.KEY_MIME);
        this.audioTrack = mime.startsWith("audio/");
        this.videoTrack = mime.startsWith("video/");
        this.avcCodec = mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC);
        this.mimeType = mime;
        this.timescale = 90000;    // 90kHz
        if (videoTrack) {
            this.width = format.getInteger(MediaFormat.KEY_WIDTH);
            this.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        } else if (audioTrack) {
            this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            this.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            this.timescale = sampleRate;    // for audio, it's the sample rate
        }

        readCodecData(format);
        // -1 marks that no sample has been accepted yet; offsetFromFirst checks for it.
        this.firstTimestampUs = -1L;
        this.lastOffset = -1L;
        this.samplePool = new ByteBufferPool(500);
    }

    /**
     * Set the number of samples in an interleaved chunk.
     * This disables the duration based chunking.
     */
    public void setSamplesPerChunk(int samplesPerChunk) {
        // With the duration limit at zero, processSample uses the count branch. Passing 0 turns
        // off both limits, and each sample is then posted as soon as it arrives.
        maxChunkDurationUs = 0;
        maxChunkSize = samplesPerChunk;
    }

    public boolean isAvc() {
        return avcCodec;
    }

    /**
     * The switch is one-way: after the first offset above 0xFFFFFFFF, for example 0x100000000,
     * later offsets go to the 64-bit list. The earlier ones stay in the 32-bit list until stop
     * moves them.
     */
    public void addChunkOffset(long offset) {
        if (!muxer.is32BitOffset() && offset > 0xFFFFFFFFL)
            useLongOffsets = true;
        if (useLongOffsets)
            chunkOffsets64.add(offset);
        else
            chunkOffsets32.add((int) offset);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        if (!started)
            return;
        this.started = false;

        // A single track was written as one contiguous chunk, so a single entry (chunk 1, all
        // samples) describes it. With several tracks, the pending samples left over form the final
        // chunk.
        if (muxer.getTrackCount() == 1) {
            addChunkEntry(1, sampleSizes.size());
        } else if (!pendingSamples.isEmpty()) {
            ++chunkIndex;
            addChunkEntry(chunkIndex, pendingSamples.size());
            flushPendingSamples();
        }

        // The last sample's duration is unknown, so it reuses the previous delta. For 3 samples at
        // 0, 33333 and 66666 us with timescale 90000, processSample has added (1, 3000), and this
        // adds (2, 3000). With 2 samples, both get the single delta, and with 1 sample the
        // duration is 0.
        if (sampleSizes.size() == 1)
            lastTickTime = 0;
        else
            ++sameDurationRun;
        if (sampleSizes.size() <= 2) {
            addSampleDuration(1, (int) lastTickTime);
            if (sameDurationRun - 1 > 0)
                addSampleDuration(sameDurationRun - 1, (int) lastTickTime);
        } else
            addSampleDuration(sameDurationRun, (int) lastTickTime);

        // Shift to 64-bit chunk offset if needed
        if (useLongOffsets && !chunkOffsets32.isEmpty()) {
            // The earlier 32-bit offsets are placed ahead of the 64-bit ones, keeping chunk order,
            // so only one list is left for the moov.
            final List<Long> longList = new ArrayList<>(chunkOffsets32.size());
            for (int v : chunkOffsets32)
                longList.add((long) v);
            chunkOffsets32.clear();
            chunkOffsets64.addAll(0, longList);
        }
    }

    public long getEstimatedMetaBytes() {
        return estimatedMetaBytes;
    }

    /**
     * The source is cleared first so that leftover position or limit values don't cut the window
     * set by bufferInfo. The returned buffer comes from samplePool and keeps bufferInfo's original
     * offset, but its data starts at position 0.
     */
    private MediaBuffer copySample(ByteBuffer sample, MediaCodec.BufferInfo bufferInfo) {
        sample.clear();
        sample.position(bufferInfo.offset);
        sample.limit(bufferInfo.offset + bufferInfo.size);

        MediaBuffer buffer = samplePool.get(sample.remaining());
        buffer.bufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);

        final ByteBuffer destBuffer = buffer.buffer;
        destBuffer.clear();
        destBuffer.put(sample);
        destBuffer.flip();

        return buffer;
    }

    /**
     * Returns 0 when the sample is stored, 1 when it is ignored (not started, or video before the
     * first key frame), -1 when writing or posting fails, -2 at the file size limit, and -3 for a
     * timestamp that goes backward.
     */
    public int writeSample(ByteBuffer sample, MediaCodec.BufferInfo bufferInfo, long timestampUs) {
        if (!started)
            return 1;
        if (pendingError <= -1)
            return pendingError;

        MediaBuffer buffer = copySample(sample, bufferInfo);

        return processSample(buffer, timestampUs);
    }

    private int processSample(MediaBuffer sample, long timestampUs) {
        long frameTime = sample.bufferInfo.presentationTimeUs;
        int flags = sample.bufferInfo.flags;

        if (avcCodec) {
            // For AVC, the 4-byte start code is replaced in the output by a 4-byte length, so the
            // size counted stays the same when a start code is present.
            skipStartCode(sample.buffer);
        }
        int frameSize = sample.buffer.remaining();
        if (avcCodec)
            frameSize += 4;  // add 4-bytes with NAL unit size

        dataBytes += frameSize;
        updateMetaSize();            // update estimated size
        // Returns -2, which Mp4TrackMuxer turns into FileTooLargeException.
        if (muxer.isFileSizeLimitReached()) {
            return -2;
        }

        boolean keyFrame = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        if (videoTrack && !keyFrameSeen && !keyFrame) {
            logInfo("Video skip non-key frame");
            return 1;            // ignore non-key video frames at start
        }
        if (videoTrack && keyFrame)
            keyFrameSeen = true;

        // The first accepted sample fixes this track's zero time and reports it to the muxer. For
        // video, this is the first key frame.
        if (sampleSizes.isEmpty()) {
            firstTimestampUs = frameTime;
            muxer.setStartTimestampUs(frameTime);
        }
        long relativeTimeUs = frameTime - firstTimestampUs;

        if (relativeTimeUs > maxTimestampUs)
            maxTimestampUs = relativeTimeUs;
        // Tick time (in timescale)
        long tickTime = (relativeTimeUs * timescale + 500_000) / 1_000_000;
        long previousTime = (lastSampleTimeUs * timescale + 500_000) / 1_000_000;
        long tickTimeDelta = tickTime - previousTime;

        // Equal timestamps give a delta of 0 and are accepted; only a decrease is rejected.
        if (tickTimeDelta < 0) {
            logWarning("do not support out of order frames (timestamp: " + relativeTimeUs + " < last: " + lastSampleTimeUs + " for " + (audioTrack ? "Audio" : "Video") + " track");
            return -3;
        }

        // Small jitter is absorbed by reusing the previous delta. For example, at 90000 with
        // lastTickTime 3000 and a new delta of 2997, usDelta = (3000000 + 45000) / 90000 = 33, so
        // the delta becomes 3000 and the sample time moves forward 33 us, so the next delta is
        // measured from the adjusted time.
        if (lastTickTime > 0 && tickTimeDelta != lastTickTime) {
            // Check discrepancy with previous frame
            long delta = lastTickTime - tickTimeDelta;
            long usDelta = (delta * 1_000_000 + timescale / 2) / timescale;
            if (usDelta > -100 && usDelta < 100) {
                tickTimeDelta = lastTickTime;
                relativeTimeUs += usDelta;
            }
        }

        // Store frame size
        sampleSizes.add(frameSize);

        // Store runs of equal sample durations
        if (sampleSizes.size() > 2) {
            // The first entry is emitted at the third sample and covers sample 1, with the delta
            // to sample 2. After that, a run is closed whenever the delta changes.
            if ((sampleSizes.size() == 3) || (tickTimeDelta != lastTickTime)) {
                // It is a different duration
                addSampleDuration(sameDurationRun, (int) lastTickTime);
                sameDurationRun = 1;
            } else
                // It is a run of a previous duration
                ++sameDurationRun;
        }
        if (uniformSampleSize) {
            if ((sampleSizes.size() >= 2) && (lastSampleSize != frameSize))
                uniformSampleSize = false;
            lastSampleSize = frameSize;
        }
        lastTickTime = tickTimeDelta;
        lastSampleTimeUs = relativeTimeUs;

        // Sync sample numbers are 1-based: the first sample added gives 1.
        if (keyFrame)
            syncSamples.add(sampleSizes.size());

        // Samples are written one after another into the data, so only the first offset is kept;
        // stop describes the whole track as one chunk.
        if (muxer.getTrackCount() == 1) {
            // This is the only track: write the sample directly
            long offset;
            if (avcCodec) {
                offset = this.muxer.writeAvcSample(audioTrack, sample);
            } else {
                offset = this.muxer.writeRawSample(audioTrack, sample);
            }

            if (offset < 0) {
                return -1;
            }

            if (chunkOffsets32.size() + chunkOffsets64.size() == 0) {
                // Store first chunk offset (in MDAT)
                addChunkOffset(offset);
            }

            // 这里要把资源释放了
            sample.release();

        } else {

            pendingSamples.add(sample);

            if (maxChunkDurationUs > 0 || maxChunkSize > 0) {
                // Interleave (use chunks)
                boolean success;
                if (maxChunkDurationUs > 0) {
                    // A zero start is treated as unset. When the first sample is at relative time
                    // 0, the first chunk's window therefore starts from the next sample.
                    if (chunkStartUs == 0) {
                        chunkStartUs = relativeTimeUs;
                    } else if (relativeTimeUs - chunkStartUs > maxChunkDurationUs) {
                        ++chunkIndex;
                        // Chunk entries are run-length: a new entry is added only for chunk 1 or
                        // when the samples-per-chunk count changes.
                        if (chunkIndex == 1 || lastChunkSize != pendingSamples.size()) {
                            lastChunkSize = pendingSamples.size();
                            addChunkEntry(chunkIndex, lastChunkSize);
                        }

                        success = flushPendingSamples();
                        if (!success) {
                            return -1;
                        }
                        chunkStartUs = relativeTimeUs;
                    }
                } else if (pendingSamples.size() >= maxChunkSize) {
                    ++chunkIndex;
                    if (chunkIndex == 1 || lastChunkSize != pendingSamples.size()) {
                        lastChunkSize = pendingSamples.size();
                        addChunkEntry(chunkIndex, lastChunkSize);
                    }

                    success = flushPendingSamples();
                    if (!success) {
                        return -1;
                    }
                }

            } else if (!flushPendingSamples()) {
                return -1;
            }
        }

        return 0;
    }

    private void updateMetaSize() {
        // Offsets still in the 32-bit list are counted at 8 bytes once 64-bit offsets are in use,
        // since stop will move them to the 64-bit list.
        int fixedPortionSize = (chunkOffsets32.size() * (useLongOffsets ? 8 : 4)) + (chunkOffsets64.size() * 8);
        this.estimatedMetaBytes = this.dataBytes;
        // Bytes per entry: 12 for sample-to-chunk, 4 for sync samples, 8 for durations and
        // composition entries, and 4 for sample sizes.
        this.estimatedMetaBytes += chunkSampleCounts.size() * 12
                + syncSamples.size() * 4
                + sampleDurations.size() * 8
                + compositionEntries.size() * 8
                + fixedPortionSize
                + sampleSizes.size() * 4;
    }

    private boolean flushPendingSamples() {
        // The list is cleared whether or not posting succeeded, so a failed chunk is not posted
        // again.
        boolean success = muxer.postSamples(this, pendingSamples);
        pendingSamples.clear();
        return success;
    }

    /**
     * Gives how much earlier the given time is than this track's first sample. For example, with a
     * first sample at 2000000 and a given time of 1500000, the result is 500000, which
     * getDurationUs adds. It returns 0 when no sample has arrived, the time is negative, or the
     * two are equal.
     */
    private long offsetFromFirst(long timestamp) {
        if (timestamp < 0 || firstTimestampUs == -1 || firstTimestampUs == timestamp)
            return 0;
        return firstTimestampUs - timestamp;
    }

    private void addSampleDuration(int count, int delta) {
        if (delta == 0)
            logInfo("0-duration samples found: " + count);
        sampleDurations.add(new int[]{count, delta});
    }

    private void addChunkEntry(int chunkNumber, int sampleCount) {
        chunkSampleCounts.add(new int[]{chunkNumber, sampleCount});
    }

    /**
     * Advances past a leading 00 00 00 01 only; with any other start, including a 3-byte code, the
     * position is reset. Buffers shorter than 4 bytes are left untouched.
     */
    private static void skipStartCode(ByteBuffer buffer) {
        if (buffer.remaining() < 4)
            return;
        buffer.mark();
        if (((buffer.get() & 0xFF) != 0) || ((buffer.get() & 0xFF) != 0) ||
                ((buffer.get() & 0xFF) != 0) || ((buffer.get() & 0xFF) != 1)) {
            buffer.reset();
        }
    }

    private void readCodecData(MediaFormat source) {
        // Both entries are read for every track, but csd-1 is used only for video.
        final ByteBuffer sps = MediaFormatUtils.getByteBuffer(source, "csd-0");
        final ByteBuffer pps = MediaFormatUtils.getByteBuffer(source, "csd-1");

        if (videoTrack) {
            buildAvcCodecData(sps, pps);
        } else {
            // Other tracks store csd-0 as is
            storeRawCodecData(sps);
        }
    }

    /**
     * mark and reset leave the source position unchanged, so codecDataLength equals the number of
     * bytes copied.
     */
    private void storeRawCodecData(ByteBuffer data) {
        if (data == null) {
            return;
        }

        this.codecSpecificData = new byte[data.remaining()];

        data.mark();
        data.get(codecSpecificData);
        data.reset();
        this.codecDataLength = data.remaining();
    }

    /**
     * Lays out an avcC decoder configuration record: header bytes, SPS count, each SPS with a
     * 2-byte big-endian length, then the PPS count and each PPS. Only units that follow a 4-byte
     * start code are found, and bytes before the first start code are dropped. If either buffer is
     * absent, the codec data stays null.
     */
    private void buildAvcCodecData(ByteBuffer sps, ByteBuffer pps) {
        if (sps == null || pps == null) {
            return;
        }

        int index;
        int spsNumber = 0;
        byte[] spsSection = new byte[sps.remaining()];

        sps.mark();
        {
            sps.get(spsSection);
            sps.reset();
        }
        int ppsNumber = 0;
        byte[] ppsSection = new byte[pps.remaining()];

        pps.mark();
        {
            pps.get(ppsSection);
            pps.reset();
        }
        // Fixed 1024-byte record; codecDataLength marks how much is used. Bytes 1 to 3 start as
        // defaults and are taken from the first SPS once it is copied.
        this.codecSpecificData = new byte[1024];
        codecSpecificData[0] = 0x01;     // version
        codecSpecificData[1] = 0x64;     // profile
        codecSpecificData[2] = 0x00;     // profile compat
        codecSpecificData[3] = 0x0D;     // level
        // The low two bits 11 give NAL length fields of 4 bytes, matching the 4-byte prefix
        // counted for each AVC sample.
        codecSpecificData[4] = (byte) 0xFF; // 6 bits reserved (111111) + 2 bits nal size length - 1 (11)
        int writeIndex = 6;
        {
            int endIndex;
            int prevIndex = 0;
            int length = spsSection.length;
            index = 0;
            // Stopping before length - 4 keeps index + 3 inside the array.
            while (index < length - 4) {
                if ((spsSection[index] != 0) || (spsSection[index + 1] != 0) ||
                        (spsSection[index + 2] != 0) || (spsSection[index + 3] != 0x01)) {
                    ++index;
                    continue;
                }
                endIndex = index;

                index += 4;
                // When a start code was already seen, the unit runs from just after that code to
                // the start code found now.
                if (prevIndex > 0) {
                    int spsLength = endIndex - prevIndex;
                    codecSpecificData[writeIndex++] = (byte) (spsLength >> 8);
                    codecSpecificData[writeIndex++] = (byte) (spsLength & 0xff);
                    System.arraycopy(spsSection, prevIndex, codecSpecificData, writeIndex, spsLength);
                    writeIndex += spsLength;
                    ++spsNumber;
                }
                prevIndex = index;
            }
            // The last unit has no start code after it, so it extends to the end of the data.
            index = length;
            if (prevIndex > 0) {
                int lastIndex = index - prevIndex;
                codecSpecificData[writeIndex++] = (byte) (lastIndex >> 8);
                codecSpecificData[writeIndex++] = (byte) (lastIndex & 0xff);
                System.arraycopy(spsSection, prevIndex, codecSpecificData, writeIndex, lastIndex);
                writeIndex += lastIndex;
                ++spsNumber;
            }
        }
        logInfo("csd0 contains " + spsNumber + " params");
        // The three top bits are set, as 0xE0; the SPS count occupies the low five bits.
        codecSpecificData[5] = (byte) (0xE0 | spsNumber);
        // The first SPS starts at byte 8 (after its 2-byte length); profile, compat and level
        // follow its NAL header byte.
        if (spsNumber > 0 && (((codecSpecificData[6] & 0xff) << 8) | (codecSpecificData[7] & 0xff)) >= 4) {
            codecSpecificData[1] = codecSpecificData[9];
            codecSpecificData[2] = codecSpecificData[10];
            codecSpecificData[3] = codecSpecificData[11];
        }

        // The PPS count is known only after scanning, so its byte is reserved now and filled in
        // afterward.
        int ppsCountIndex = writeIndex++; // 1 reserved byte for number of pps
        {
            int endIndex;
            int prevIndex = 0;
            int length = ppsSection.length;
            index = 0;
            while (index < length - 4) {
                if ((ppsSection[index] != 0) || (ppsSection[index + 1] != 0) ||
                        (ppsSection[index + 2] != 0) || (ppsSection[index + 3] != 0x01)) {
                    ++index;
                    continue;
                }
                endIndex = index;

                index += 4;
                if (prevIndex > 0) {
                    int ppsLength = endIndex - prevIndex;
                    codecSpecificData[writeIndex++] = (byte) (ppsLength >> 8);
                    codecSpecificData[writeIndex++] = (byte) (ppsLength & 0xff);
                    System.arraycopy(ppsSection, prevIndex, codecSpecificData, writeIndex, ppsLength);
                    writeIndex += ppsLength;
                    ++ppsNumber;
                }
                prevIndex = index;
            }
            index = length;
            if (prevIndex > 0) {
                int lastIndex = index - prevIndex;
                codecSpecificData[writeIndex++] = (byte) (lastIndex >> 8);
                codecSpecificData[writeIndex++] = (byte) (lastIndex & 0xff);
                System.arraycopy(ppsSection, prevIndex, codecSpecificData, writeIndex, lastIndex);
                writeIndex += lastIndex;
                ++ppsNumber;
            }
        }
        codecSpecificData[ppsCountIndex] = (byte) ppsNumber;
        // Only the first codecDataLength bytes of the 1024-byte array are valid.
        codecDataLength = writeIndex;
    }


    @Override
    public boolean isOffsetDeferred() {
        return false;
    }

    @Override
    public boolean isAudio() {
        return audioTrack;
    }

    @Override
    public int getTrackId() {
        return trackId;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getTimescale() {
        return timescale;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public long getDurationUs(long offsetUs) {
        return maxTimestampUs + offsetFromFirst(offsetUs);
    }

    @Override
    public long getFirstTimestamp() {
        return firstTimestampUs;
    }

    @Override
    public byte[] getCodecSpecificData() {
        return codecSpecificData;
    }

    @Override
    // Get the valid data length in the codecSpecificData.
    public int getCodecSpecificDataLength() {
        return codecDataLength;
    }


    @Override
    public List<Integer> getSampleSizes() {
        return sampleSizes;
    }

    @Override
    public List<Integer> getChunkOffsets32() {
        return chunkOffsets32;
    }

    @Override
    public List<Long> getChunkOffsets64() {
        return chunkOffsets64;
    }

    @Override
    public List<Integer> getSyncSamples() {
        return syncSamples;
    }

    @Override
    public List<int[]> getTimeToSample() {
        return sampleDurations;
    }

    @Override
    public List<int[]> getSampleToChunk() {
        return chunkSampleCounts;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    private static void logInfo(String info) {
        MediaLog.logInfo("trk", info);
    }

    private static void logWarning(String warning) {
        // Warnings are logged at error level.
        MediaLog.logError("trk", warning);
    }
}
