/*
 * Writes an MP4 file directly through RandomAccessFile. The box helpers push each box's start on a
 * stack and write a zero size placeholder and the type; endBox later seeks back to patch in the
 * real size. Callers write ftyp, then the moov box built from TrackSource tables and the mdat box
 * (beginMdat, writeSample or writeRaw, endMdat), in either order. When moov comes first and a
 * track keeps offsets relative to the mdat data, its stco or co64 table is only reserved, and
 * beginMdat fills it in once the data start is known. Track timing is aligned to the earliest
 * first timestamp among all tracks.
 */
package com.valravan.videorecording.screen.recorder.media.muxer2;

import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.valravan.videorecording.screen.recorder.media.mp4repair.util.SeekableFileReader;
import com.valravan.videorecording.screen.recorder.media.util.ByteUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import lombok.SneakyThrows;

/**
 * Create mp4 file from multiple tracks.
 * It should work even if multiple tracks have different first timestamp.
 */
public class Mp4Muxer extends RandomAccessFile {

    /**
     * Supplies what writeMovie needs per track: format fields for the sample entry and headers,
     * and the tables copied into stts, stss, stsz, stsc and stco or co64. Offsets come from
     * getChunkOffsets32 unless that list is empty, in which case getChunkOffsets64 is used.
     */
    public interface TrackSource {
        boolean isAudio();

        byte[] getCodecSpecificData();

        int getCodecSpecificDataLength();

        long getDurationUs(long firstTimestamp);

        int getTrackId();

        int getWidth();

        int getHeight();

        int getSampleRate();

        int getChannelCount();

        long getFirstTimestamp();

        int getTimescale();

        String getMimeType();

        List<Integer> getSampleSizes();

        List<Integer> getChunkOffsets32();

        List<Long> getChunkOffsets64();

        List<Integer> getSyncSamples();

        /**
         * Each entry is read as {sample count, sample delta} for stts; writeTimeToSample adds the
         * start delay to the first entry's delta in the returned list.
         */
        List<int[]> getTimeToSample();

        /**
         * Each entry is read as {first chunk, samples per chunk}; the sample description index is
         * always written as 1.
         */
        List<int[]> getSampleToChunk();

        /** If returns true, the chunk offsets are relative to the mdat data start, and
         *  the chunk offset boxes (stco or co64) are filled in once the mdat box is begun */
        boolean isOffsetDeferred();
    }

    /**
     * Polled by copyMdat: isCancelled before each block is written and onProgress after it.
     */
    public interface ProgressListener {
        void onProgress(int progress);
        boolean isCancelled();
    }

    private static final String tag = "mpf";

    private static final boolean isApi24OrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    /**
     * The rotation degrees of the output mp4 video.
     */
    private int rotation = 0;
    /**
     * The start offset of the mdat atom's data, or -1 before mdat has begun.
     */
    private long mdatStart = -1;

    private boolean recording = false;
    /**
     * Set by beginMdat; tells endMdat whether the size goes in the 4-byte header field or the
     * 8-byte large-size field.
     */
    private boolean mdat32Bit = true;

    // Chunk offset tables still to be filled in once the mdat start is known.
    // Key is the table's file offset, val is the track the table belongs to.
    private LongSparseArray<TrackSource> deferredTables = new LongSparseArray<>(2);

    /**
     * Stack of starting pointers of atoms
     */
    private Stack<Long> boxStarts = new Stack<>();

    public Mp4Muxer(String name, String mode) throws FileNotFoundException {
        super(name, mode);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @SneakyThrows
    public void writeFtyp() throws IOException {
        // Major brand mp42, minor version 0, then the compatible brands isom and mp42.
        beginBox("ftyp");
        writeBytes("mp42");
        writeInt(0);
        writeBytes("isom");
        writeBytes("mp42");
        endBox();
    }

    @SneakyThrows
    public void writeFree(int size) {
        beginBox("free");
        // beginBox already wrote 8 header bytes, so skipping size - 8 more makes the whole box
        // exactly size bytes. For example, 1024 gives an 8-byte header and 1016 bytes left as they
        // are in the file.
        seek(getFilePointer() + size - 8);
        endBox();
    }

    public void writeMovie(List<? extends TrackSource> track, Map<String, String> meta) throws IOException {
        // Find the earliest first timestamp among all tracks.
        long firstTs = -1;
        for (TrackSource source : track) {
            long ts = source.getFirstTimestamp();
            if (firstTs < 0 || firstTs > ts) {
                firstTs = ts;
            }
        }

        // Each track's duration is measured from the shared earliest timestamp, so a track that
        // starts late ends later; the longest becomes the movie duration in mvhd.
        long maxDur = 0;
        long minDur = Long.MAX_VALUE;
        for (TrackSource source : track) {
            long dur = source.getDurationUs(firstTs);
            if (dur > maxDur) maxDur = dur;
            if (dur < minDur) minDur = dur;
        }

        if (track.size() > 1) {
            MediaLog.logInfo(tag, "Duration from tracks range is [" + minDur + ", " + maxDur + "] us");
        }

        // meta comes first inside moov, then mvhd, then one trak per track in list order.
        beginBox("moov");
        writeMeta(meta);
        writeMovieHeader(maxDur, track.size());
        for (TrackSource source : track) {
            writeTrack(firstTs, source);
        }
        endBox();
    }

    @SneakyThrows
    public void beginMdat(boolean atom32) throws IOException {
        // A second call while mdat is open does nothing, so the stack never holds two mdat starts.
        if (recording) return;
        recording = true;
        mdat32Bit = atom32;

        boxStarts.push(getFilePointer());

        // The 32-bit form is a 4-byte size placeholder plus the type. The 64-bit form writes size
        // 1, the type and an 8-byte large-size placeholder. So the data starts 8 or 16 bytes after
        // the box start.
        if (atom32) {
            writeBytes("????mdat");
        } else {
            writeInt(1);
            writeBytes("mdat"+"????????");
        }
        mdatStart = getFilePointer();

        // Now that mdatStart is known, chunk offset tables reserved by an earlier writeMovie are
        // filled in; the file pointer is restored, so samples follow directly.
        patchChunkOffsets();
    }

    @SneakyThrows
    public void endMdat() throws IOException {
        if (!recording) return;
        recording = false;

        // The mdat start is taken from the top of the stack, so every box opened after beginMdat
        // must already be closed.
        if (boxStarts.isEmpty()) return;

        long pos = getFilePointer();
        long start = boxStarts.pop();

        // The size counts the header too: a box begun at 100 and ended at 1100 gets 1000. The
        // 64-bit size goes to start + 8, after the size-1 marker and the type.
        if (mdat32Bit) {
            seek(start);
            writeInt((int) (pos - start));
        } else {
            seek(start+8);
            writeLong(pos - start);
        }

        seek(pos);
    }

    @SneakyThrows
    public long writeSample(ByteBuffer buffer) {
        // Returns the number of bytes written, or 0 when no mdat is open.
        if (!recording) return 0;

        long start = getFilePointer();
        // On API 24 and above, each part between 00 00 01 start codes is written with a 4-byte
        // length prefix in place of its start code. Below API 24 the whole sample gets one length
        // prefix.
        if (isApi24OrAbove) {
            // Split the sample at its start codes and write each part with a length prefix.
            int startPos = buffer.position();

            while (buffer.remaining() > 0) {
                // skipStartCode moves past the next start code, or to the limit if none is left,
                // so the bytes from startPos up to that code form one part. For example, with
                // 4-byte start codes at 0 and 100, the second pass reaches position 104 and writes
                // 96 bytes from offset 4.
                int codeLen = skipStartCode(buffer);
                int pos = buffer.position();
                int nalLen = pos - startPos - codeLen;
                writeLengthPrefixed(buffer.array(), buffer.arrayOffset() + startPos, nalLen);
                startPos = pos;
            }
        } else {
            writeLengthPrefixed(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        }

        return getFilePointer() - start;
    }

    /**
     * Scans forward from the current position for the first start code and leaves the position
     * just after it, returning the code's length. When none is found, the position ends at the
     * limit and 0 is returned.
     */
    private int skipStartCode(ByteBuffer buffer) {
        int codeLen = 0;
        int pos = buffer.position();
        int limit = buffer.limit();
        for (; pos < limit; pos++) {
            codeLen = matchStartCode(buffer, pos);
            if (codeLen > 0) {
                break;
            }
        }

        ((Buffer) buffer).position(pos + codeLen);
        return codeLen;
    }

    private int matchStartCode(ByteBuffer buffer, int begin) {
        int i = begin;
        // Accepts any run of zero bytes ending in 00 00 01 and returns the run's length counted
        // from begin: 00 00 01 gives 3 and 00 00 00 01 gives 4. A nonzero byte in either of the
        // first two places gives 0.
        while (i + 2 < buffer.limit()) {
            if (buffer.get(i) != 0 || buffer.get(i+1) != 0) {
                break;
            }
            if (buffer.get(i+2) == 1) {
                return i-begin+3;
            }
            i++;
        }
        return 0;
    }

    @SneakyThrows
    private void writeLengthPrefixed(byte[] buffer, int start, int len) {
        // The length is a 4-byte big-endian int, the prefix size that writeAvcConfig announces in
        // avcC.
        writeInt(len);
        write(buffer, start, len);
    }

    @SneakyThrows
    public long writeRaw(ByteBuffer buffer) {
        if (!recording) return 0;

        long start = getFilePointer();

        int size = buffer.remaining();
        // Copies the remaining bytes unchanged through the backing array, so the buffer must be
        // array-backed; its position is not advanced.
        write(buffer.array(), buffer.arrayOffset() + buffer.position(), size);
        return getFilePointer() - start;
    }

    @SneakyThrows
    public void copyMdat(SeekableFileReader in, boolean atom32, ProgressListener listener) {
        beginMdat(atom32);
        // If an mdat was already open, beginMdat did nothing, and the data start becomes the
        // current pointer here.
        mdatStart = getFilePointer();

        // Copies everything from the reader's current position to its end.
        long size = in.getLength() - in.getPosition();

        // Number of 1 MB blocks to copy, used for the progress.
        int total = (int) Math.ceil(size * 1.0 / 1048576.0);
        int written = 0;
        int progress;

        byte[] buffer = new byte[1048576];
        int read;
        while ((read = in.read(buffer, 0, buffer.length)) > 0) {
            // A cancelled copy returns without endMdat, leaving the mdat size placeholder in the
            // file and recording still set.
            if (listener != null && listener.isCancelled()) {
                MediaLog.logInfo(tag, "write mdat is canceled");
                return;
            }

            write(buffer, 0, read);

            written++;
            if (listener != null) {
                // For example, 2.5 MB to copy gives total 3 and progress 33, 66, 100; the cap at
                // 100 covers short reads that take more passes than total.
                progress = Math.min(written * 100 / total, 100);
                listener.onProgress(progress);
            }
        }

        endMdat();
    }

    private void writeMeta(Map<String, String> meta) {
        // No meta box is written for a null or empty map.
        if (meta == null || meta.isEmpty()) return;

        beginBox("meta");
        writeMetaHandler();
        // Keys and values come from the same map, so the ilst item with index i holds the value of
        // the i-th key listed in keys.
        writeKeys(meta.keySet());
        writeIlst(meta.values());
        endBox();
    }

    @SneakyThrows
    private void writeMetaHandler() {
        // Version and flags, pre-defined 0, handler type mdta, three reserved ints, and a single
        // zero byte as the empty name.
        beginBox("hdlr");
        writeInt(0); // Version & flags.
        writeInt(0);
        writeBytes("mdta");
        writeInt(0);
        writeInt(0);
        writeInt(0);
        write(0);
        endBox();
    }

    @SneakyThrows
    private void writeKeys(Set<String> keys) {
        beginBox("keys");
        writeInt(0);
        // Entry count, followed by one mdta box per key holding the key's bytes.
        writeInt(keys.size());
        for (String key : keys) {
            beginBox("mdta");
            writeBytes(key);
            endBox();
        }
        endBox();
    }

    @SneakyThrows
    private void writeIlst(Collection<String> values) {
        beginBox("ilst");
        int i = 0;
        for (String value : values) {
            // Indices start at 1, the position of the matching key in the keys box.
            int index = ++i;
            beginIndexedBox(index);

            beginBox("data");
            writeInt(1); // Type text.
            writeInt(0); // Empty area(?).
            writeBytes(value);
            endBox();

            endBox();
        }
        endBox();
    }

    @SneakyThrows
    private void writeMovieHeader(long duration, int trackCount) {
        // Seconds since the Unix epoch, used for both creation and modification time.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        beginBox("mvhd");
        writeInt(0); // Version & flags.
        writeInt(timestamp);
        writeInt(timestamp);
        writeInt(1000); // Time scale.
        // Converts microseconds to the 1000 scale with rounding: 1,234,567 us gives (1,234,567,000
        // + 500,000) / 1e6 = 1235.067, truncated to 1235.
        writeInt((int) ((duration * 1000 + 500000.0) / 1E06));
        writeInt(0x00010000); // Preferred playback speed.
        writeShort(0x0100); // Preferred volume.
        writeShort(0); // Reserved.
        writeInt(0); // Reserved.
        writeInt(0); // Reserved.
        writeRotationMatrix(0); // Transformation matrix for video.
        writeInt(0); // Preview time.
        writeInt(0); // Preview duration.
        writeInt(0); // Poster time.
        writeInt(0); // Selection time.
        writeInt(0); // Selection duration.
        writeInt(0); // Current time.
        writeInt(trackCount + 1); // Next track ID.
        endBox();
    }

    /**
     * delta is the earliest first timestamp across all tracks, passed on to the headers and the
     * sample table.
     */
    private void writeTrack(long delta, TrackSource source) {
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        beginBox("trak");
        writeTrackHeader(timestamp, delta, source);
        beginBox("mdia");
        writeMediaHeader(timestamp, delta, source);
        writeTrackHandler(source);
        beginBox("minf");
        if (source.isAudio()) {
            writeSoundMediaHeader();
        } else {
            writeVideoMediaHeader();
        }
        writeDataInfo();
        writeSampleTable(delta, source);
        // Closes minf, mdia and trak in that order.
        endBox();
        endBox();
        endBox();
    }

    @SneakyThrows
    private void writeSampleTable(long firstTs, TrackSource source) {
        beginBox("stbl");
        beginBox("stsd");
        writeInt(0); // Version & flags.
        writeInt(1); // Entry count.
        if (source.isAudio()) {
            writeAudioSampleEntry(source);
        } else {
            writeVideoSampleEntry(source);
        }
        endBox();

        writeTimeToSample(firstTs, source);

        // No stss table for audio tracks.
        if (!source.isAudio()) {
            writeSyncSamples(source);
        }

        writeSampleSizes(source);
        writeSampleToChunk(source);

        // The table is written now unless its offsets are relative to mdat data that has not
        // started yet; in that case only its space is reserved.
        if (source.isOffsetDeferred() && mdatStart < 0) {
            deferChunkOffsets(source);
        } else {
            writeChunkOffsets(source);
        }
        endBox();
    }

    @SneakyThrows
    private void writeTrackHeader(int timestamp, long firstTs, TrackSource source) {
        beginBox("tkhd");
        writeInt(0x00000007); // Version & flags (tracks enabled & in movie & in preview).
        writeInt(timestamp);
        writeInt(timestamp);
        writeInt(source.getTrackId());
        writeInt(0); // Reserved.
        // Duration (in mvhd time scale).
        writeInt((int) ((source.getDurationUs(firstTs) * 1000 + 500000.0) / 1E06));
        writeInt(0); // Reserved.
        writeInt(0); // Reserved.
        writeShort(0); // Video layer & audio z-order.
        writeShort(0); // Audio balance.
        // Volume in 8.8 fixed point: 256 is full volume for audio, 0 for video.
        writeShort(source.isAudio() ? 256 : 0);
        writeShort(0); // Reserved.
        writeRotationMatrix(rotation); // Transformation matrix for video.
        if (source.isAudio()) {
            writeInt(0);
            writeInt(0);
        } else {
            // Width and height as 16.16 fixed point; for example, 1280 becomes 0x05000000.
            writeInt(source.getWidth() << 16);
            writeInt(source.getHeight() << 16);
        }

        endBox();
    }

    @SneakyThrows
    private void writeMediaHeader(int timestamp, long firstTs, TrackSource source) {
        long duration = source.getDurationUs(firstTs);
        beginBox("mdhd");
        writeInt(0); // Version & flags.
        writeInt(timestamp);
        writeInt(timestamp);
        writeInt(source.getTimescale());
        // Duration in the track's own timescale with rounding; for example, 2,000,000 us at 44100
        // gives 88200.
        writeInt((int) ((duration * source.getTimescale() + 500000.0) / 1E06));
        writeShort(0); // Language.
        writeShort(0); // Quality.
        endBox();
    }

    @SneakyThrows
    private void writeTrackHandler(TrackSource source) {
        beginBox("hdlr");
        writeInt(0); // Version & flags.
        writeInt(0); // Component type: should be mhlr.
        writeBytes(source.isAudio() ? "soun" : "vide"); // Component subtype.
        writeInt(0); // Vendor.
        writeInt(0); // Component flags.
        writeInt(0); // Component flags mask.
        writeBytes(source.isAudio() ? "SoundHandle\n" : "VideoHandle\n"); // Component name.
        endBox();
    }

    @SneakyThrows
    private void writeSoundMediaHeader() {
        beginBox("smhd");
        writeInt(0); // Version & flags.
        writeShort(0); // Balance.
        writeShort(0); // Reserved.
        endBox();
    }

    @SneakyThrows
    private void writeVideoMediaHeader() {
        beginBox("vmhd");
        writeInt(1); // Version & flags.
        writeShort(0); // Graphics mode.
        writeShort(0); // Opcolor red.
        writeShort(0); // Opcolor green.
        writeShort(0); // Opcolor blue.
        endBox();
    }

    @SneakyThrows
    private void writeDataInfo() {
        beginBox("dinf");
        beginBox("dref");
        writeInt(0); // Version & flags.
        writeInt(1); // Entry count.
        beginBox("url ");
        writeInt(1); // Version & flags (self-contained).
        endBox();
        endBox();
        endBox();
    }

    @SneakyThrows
    private void writeAudioSampleEntry(TrackSource source) {
        beginBox("mp4a");
        writeInt(0); // Reserved.
        writeShort(0); // Reserved.
        writeShort(1); // Data reference index.
        writeInt(0); // Reserved.
        writeInt(0); // Reserved.
        writeShort(source.getChannelCount());
        writeShort(16); // Sample size.
        writeShort(0); // Compression type.
        writeShort(0); // Reserved.
        // Sample rate as 16.16 fixed point.
        writeInt(source.getSampleRate() << 16);
        writeEsds(source);
        endBox();
    }

    @SneakyThrows
    private void writeVideoSampleEntry(TrackSource source) {
        String mime = source.getMimeType();
        String cc = getCodecFourCc(mime);
        beginBox(cc);
        writeInt(0); // Reserved.
        writeShort(0); // Reserved.
        writeShort(1); // Data reference index.
        writeShort(0); // Predefined.
        writeShort(0); // Reserved.
        writeInt(0); // Predefined.
        writeInt(0); // Predefined.
        writeInt(0); // Predefined.
        writeShort(source.getWidth());
        writeShort(source.getHeight());
        writeInt(0x00480000); // Horizontal resolution.
        writeInt(0x00480000); // Vertical resolution.
        writeInt(0); // Data size.
        writeShort(1); // Frame count.
        // The 32-byte compressor name field: a zero length byte followed by 31 spaces.
        write(0); // Length byte of encoder name.
        writeBytes("                               ");
        // Depth 24, then pre-defined -1.
        writeShort(0x0018);
        writeShort(0xffff);
        // avcC is written only for AVC; other video types get just the pasp box.
        if (TextUtils.equals(mime, MediaFormat.MIMETYPE_VIDEO_AVC)) {
            writeAvcConfig(source);
        }
        beginBox("pasp");
        writeInt(0x00010000); // Horizontal spacing.
        writeInt(0x00010000); // Vertical spacing.
        endBox();
        endBox();
    }

    @SneakyThrows
    private void writeAvcConfig(TrackSource source) {
        byte[] csd = source.getCodecSpecificData();
        int csdLen = source.getCodecSpecificDataLength();
        // Sets the low two bits of the fifth avcC byte (lengthSizeMinusOne) to 3, announcing
        // 4-byte length prefixes; this changes the array the source returned.
        csd[4] = (byte) (csd[4] & 0xfc | 3); // Set NAL unit size to 4 bytes.

        beginBox("avcC");
        write(csd, 0, csdLen);
        endBox();
    }

    @SneakyThrows
    private void writeEsds(TrackSource source) {
        beginBox("esds");
        byte[] csd = source.getCodecSpecificData();
        int csdLen = source.getCodecSpecificDataLength();

        writeInt(0); // Version & flags.
        // ES descriptor.
        writeByte(3);
        // Descriptor lengths are single bytes. The ES descriptor holds ES_ID and flags (3 bytes),
        // the decoder config descriptor (2 + 15 + csdLen) and the SL config descriptor (3 bytes),
        // for 23 + csdLen in total. These sizes hold while that total stays below 128.
        writeByte(23 + csdLen);
        writeShort(0);
        writeByte(0);
        // Decoder config descriptor.
        writeByte(4);
        writeByte(15 + csdLen);
        // Object type 64 (MPEG-4 audio) and stream type byte 21 (audio stream, upstream bit clear,
        // reserved bit set).
        writeByte(64);
        writeByte(21);
        // A 24-bit buffer size written as a short plus a byte, followed by the max and average
        // bitrate.
        writeShort(3);
        writeByte(0);
        writeInt(96000);
        writeInt(96000);

        // Decoder specific info start code.
        writeByte(5);
        writeByte(csdLen);
        write(csd, 0, csdLen);
        // SL config descriptor: tag 6, length 1, predefined value 2.
        byte[] data = {6, 1, 2};
        write(data, 0, data.length);
        endBox();
    }

    @SneakyThrows
    private void writeTimeToSample(long delta, TrackSource source) {
        // The track's start delay relative to the earliest track. It is 0 when the track has no
        // first timestamp (-1) or is itself the earliest.
        long ts = source.getFirstTimestamp();
        if (ts != -1 && ts != delta) {
            ts -= delta;
        } else {
            ts = 0;
        }

        // Converted to the track timescale with rounding: a 20,000 us delay at 90000 gives
        // (1,800,000,000 + 500,000) / 1,000,000 = 1800.
        int d = (int) ((ts * source.getTimescale() + 500000) / 1000000);

        List<int[]> timeToSample = source.getTimeToSample();
        if (!timeToSample.isEmpty()) {
            int[] timeToSampleEntry = timeToSample.get(0);
            // Adding the delay to the first entry's delta holds the first sample that much longer;
            // the change is made in the list the source returned.
            timeToSampleEntry[1] += d;
        }

        beginBox("stts");
        writeInt(0); // Version & flags.
        writeInt(timeToSample.size());

        // Use intermediate buffer for saving system calls of 'RandomAccessFile.write()'.
        byte[] buffer = new byte[timeToSample.size() * 4 * 2];
        for (int i = 0; i < timeToSample.size(); i++) {
            // Each entry takes 8 bytes: sample count, then sample delta.
            ByteUtils.writeInt(timeToSample.get(i)[0], buffer, i * 8);
            ByteUtils.writeInt(timeToSample.get(i)[1], buffer, i * 8 + 4);
        }

        write(buffer);

        endBox();
    }

    @SneakyThrows
    private void writeSyncSamples(TrackSource source) {
        beginBox("stss");
        writeInt(0); // Version & flags.
        List<Integer> syncSamples = source.getSyncSamples();
        writeInt(syncSamples.size());
        byte[] buffer = new byte[syncSamples.size() * 4];
        for (int i = 0; i < syncSamples.size(); i++) {
            ByteUtils.writeInt(syncSamples.get(i), buffer, i * 4);
        }

        write(buffer);

        endBox();
    }

    @SneakyThrows
    private void writeSampleSizes(TrackSource source) {
        beginBox("stsz");
        writeInt(0); // Version & flags.
        // A zero sample size means every sample's size is listed after the count.
        writeInt(0); // Sample size.

        List<Integer> sampleSizes = source.getSampleSizes();
        writeInt(sampleSizes.size());

        byte[] buffer = new byte[sampleSizes.size() * 4];
        for (int i = 0; i < sampleSizes.size(); i++) {
            ByteUtils.writeInt(sampleSizes.get(i), buffer, i * 4);
        }

        write(buffer);

        endBox();
    }

    @SneakyThrows
    private void writeSampleToChunk(TrackSource source) {
        beginBox("stsc");
        writeInt(0); // Version & flags.

        List<int[]> sampleToChunk = source.getSampleToChunk();

        if (sampleToChunk.isEmpty()) {
            // When there is only one chunk.
            writeInt(1);
            writeInt(1);
            writeInt(1);
            writeInt(1);
        } else {
            writeInt(sampleToChunk.size());
            byte[] buffer = new byte[sampleToChunk.size() * 4 * 3];
            for (int i = 0; i < sampleToChunk.size(); i++) {
                ByteUtils.writeInt(sampleToChunk.get(i)[0], buffer, i * 12);
                ByteUtils.writeInt(sampleToChunk.get(i)[1], buffer, i * 12 + 4);
                // Sample description index, always 1 because stsd holds a single entry.
                ByteUtils.writeInt(1, buffer, i * 12 + 8);
            }

            write(buffer);
        }

        endBox();
    }

    @SneakyThrows
    private void writeChunkOffsets(TrackSource source) {
        // Relative offsets are shifted by the mdat data start; absolute ones are written as they
        // are.
        long delta = source.isOffsetDeferred() ? mdatStart : 0;

        int offsetSize = 4;
        List<?> chunkOffsets = source.getChunkOffsets32();

        // The 32-bit list is used when it has entries; only an empty one switches to co64 and
        // 8-byte entries.
        if (chunkOffsets.isEmpty()) {
            offsetSize = 8;
            chunkOffsets = source.getChunkOffsets64();
        }

        String atom = offsetSize == 4 ? "stco" : "co64";
        beginBox(atom);
        writeInt(0); // Version & flags.

        writeInt(chunkOffsets.size());

        byte[] buffer = new byte[chunkOffsets.size() * offsetSize];
        if (offsetSize == 4) {
            for (int i = 0; i < chunkOffsets.size(); i++) {
                ByteUtils.writeInt((int)(((Integer) chunkOffsets.get(i)) + delta), buffer, i * offsetSize);
            }
        } else {
            for (int i = 0; i < chunkOffsets.size(); i++) {
                ByteUtils.writeLong((((Long) chunkOffsets.get(i)) + delta), buffer, i * offsetSize);
            }
        }

        write(buffer);

        endBox();
    }

    @SneakyThrows
    private void deferChunkOffsets(TrackSource source) {
        int offsetSize = 4;
        List<?> chunkOffsets = source.getChunkOffsets32();

        if (chunkOffsets.isEmpty()) {
            offsetSize = 8;
            chunkOffsets = source.getChunkOffsets64();
        }

        String atom = offsetSize == 4 ? "stco" : "co64";
        beginBox(atom);
        writeInt(0); // Version & flags.

        writeInt(chunkOffsets.size());
        // The key is where the entries start; their space is skipped with seek and left for
        // patchChunkOffsets.
        long tableStart = getFilePointer();
        deferredTables.put(tableStart, source);
        // For example, 50 chunks in stco skip 200 bytes, so endBox still records the full table
        // size.
        seek(tableStart + (chunkOffsets.size()) * offsetSize);

        endBox();
    }

    @SneakyThrows
    private void patchChunkOffsets() {
        // Nothing to do before mdat has begun or when no table was deferred.
        if (deferredTables.size() == 0 || mdatStart < 0) return;

        long pos = getFilePointer();
        byte[] buff = null;

        for (int i = 0; i < deferredTables.size(); i++) {
            seek(deferredTables.keyAt(i));

            int offsetSize = 4;
            TrackSource source = deferredTables.valueAt(i);
            List<?> chunkOffsets = source.getChunkOffsets32();

            if (chunkOffsets.isEmpty()) {
                offsetSize = 8;
                chunkOffsets = source.getChunkOffsets64();
            }

            // One scratch array is reused across tracks and only ever grows.
            if (buff == null || buff.length < offsetSize * chunkOffsets.size()) {
                buff = new byte[offsetSize * chunkOffsets.size()];
            }

            if (offsetSize == 4) {
                for (int j = 0; j < chunkOffsets.size(); j++) {
                    // Same encoding as writeChunkOffsets, with every offset shifted by the mdat
                    // data start.
                    ByteUtils.writeInt((int)(((Integer) chunkOffsets.get(j)) + mdatStart), buff, j * offsetSize);
                }
            } else {
                for (int j = 0; j < chunkOffsets.size(); j++) {
                    ByteUtils.writeLong((((Long) chunkOffsets.get(j)) + mdatStart), buff, j * offsetSize);
                }
            }

            write(buff, 0, chunkOffsets.size() * offsetSize);
        }
        seek(pos);
        // Clearing the tables stops a later call from rewriting them.
        deferredTables.clear();
    }

    @SneakyThrows
    private void writeRotationMatrix(int rotation) {
        int b;
        int c;
        int d;
        int a;

        // a, b, c and d are 16.16 fixed point, so 0x00010000 is 1 and 0xffff0000 is -1. The matrix
        // is written as a, b, 0, c, d, 0, 0, 0, then w = 0x40000000, which is 1.0 in 2.30.
        if (rotation == 0) {
            a = 0x00010000;
            b = 0;
            c = 0;
            d = 0x00010000;
        } else if (rotation == 90) {
            a = 0;
            b = 0x00010000;
            c = 0xffff0000;
            d = 0;
        } else if (rotation == 180) {
            a = 0xffff0000;
            b = 0;
            c = 0;
            d = 0xffff0000;
        } else if (rotation == 270) {
            a = 0;
            b = 0xffff0000;
            c = 0x00010000;
            d = 0;
        } else {
            // Any other angle throws an IOException, which SneakyThrows lets escape undeclared, so
            // setRotation must be given 0, 90, 180 or 270.
            throw new IOException("Should never reach this unknown rotation");
        }

        writeInt(a);
        writeInt(b);
        writeInt(0);
        writeInt(c);
        writeInt(d);
        writeInt(0);
        writeInt(0);
        writeInt(0);
        writeInt(0x40000000);
    }

    @SneakyThrows
    private void beginIndexedBox(int index) {
        // Same as beginBox, but with a 4-byte index in place of the type, as used for ilst items.
        boxStarts.push(getFilePointer());
        writeInt(0);
        writeInt(index);
    }

    @SneakyThrows
    private void beginBox(String name) {
        // Pushes the box start and writes a zero size that endBox replaces.
        boxStarts.push(getFilePointer());
        writeInt(0);
        writeBytes(name);
    }

    @SneakyThrows
    private void endBox() {
        // An endBox with no open box does nothing.
        if (boxStarts.isEmpty()) return;

        long pos = getFilePointer();
        long start = boxStarts.pop();
        seek(start);
        // The size counts from the box start to the current pointer, header included, and must fit
        // in 32 bits; the pointer is then put back so writing continues after the box.
        writeInt((int) (pos - start));
        seek(pos);
    }

    /**
     * Returns mp4a for AAC, avc1 for AVC, and null for every other type; writeVideoSampleEntry
     * uses the result as the sample entry type.
     */
    private String getCodecFourCc(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) return null;

        String cc = null;
        if (mimeType.startsWith("audio/")) {
            if (TextUtils.equals(mimeType, MediaFormat.MIMETYPE_AUDIO_AAC)) {
                cc = "mp4a";
            }
        } else if (mimeType.startsWith("video/")) {
            if (TextUtils.equals(mimeType, MediaFormat.MIMETYPE_VIDEO_AVC)) {
                cc = "avc1";
            }
        } else {
            MediaLog.logError(tag, "Track (" + mimeType + ") other than video/audio/metadata is not supported");
        }

        return cc;
    }

}
