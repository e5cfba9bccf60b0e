/*
 * Reads an MP4 or QuickTime stream box by box in a single forward pass and turns its moov box into
 * per-track results. start opens the input and runs parse, a loop that alternates between reading
 * a box header and handling its body. Container boxes are pushed on a stack with the offset where
 * they end, known leaf boxes are loaded whole and attached to the innermost open container, and
 * other boxes are skipped. When the byte position reaches a container's end it is popped into its
 * parent; popping moov builds the tracks through Mp4BoxParser and stops the loop. Results are then
 * read with getVideoTrack and getAudioTrack, and the input is closed whether parsing succeeds or
 * fails.
 */
package com.valravan.videorecording.screen.recorder.media.e;

import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.e.b.ByteBuf;
import com.valravan.videorecording.screen.recorder.media.e.b.FourCc;
import com.valravan.videorecording.screen.recorder.media.e.b.Mp4BoxParser;
import com.valravan.videorecording.screen.recorder.media.e.b.Mp4BoxParser.BoxTypes;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class MediaAnalyzer {
    /**
     * parse's loop runs while the state is one of the two read states; STATE_FINISHED falls to the
     * default branch and ends it.
     */
    private static final int STATE_READ_ATOM_HEADER = 0b1;
    private static final int STATE_READ_ATOM_DATA = 0b10;
    private static final int STATE_FINISHED = 0b11;

    /**
     * Brands accepted by parseFtyp; isCompatibleBrand also accepts brands that pass its 3gp prefix
     * test.
     */
    private static final int[] COMPATIBLE_BRANDS = new int[]{
            FourCc.toInt("isom"), FourCc.toInt("iso2"), FourCc.toInt("avc1"), FourCc.toInt("hvc1"), FourCc.toInt("hev1"),
            FourCc.toInt("mp41"), FourCc.toInt("mp42"), FourCc.toInt("3g2a"), FourCc.toInt("3g2b"), FourCc.toInt("3gr6"),
            FourCc.toInt("3gs6"), FourCc.toInt("3ge6"), FourCc.toInt("3gg6"), FourCc.toInt("M4V "), FourCc.toInt("M4A "),
            FourCc.toInt("f4v "), FourCc.toInt("kddi"), FourCc.toInt("M4VP"), FourCc.toInt("qt  "), FourCc.toInt("MSNV")};
    private static final int QT_BRAND = FourCc.toInt("qt  ");

    private StringBuilder debugLog;
    private InputStream input;
    /**
     * Count of bytes consumed from the input since parse began; container end offsets are measured
     * in this same count.
     */
    private long position;
    private int state;
    /**
     * Bytes of the current box header read so far: 8, or 16 when a 64-bit size follows.
     */
    private int headerSize;
    private long atomSize;
    private int atomType;
    /**
     * Sixteen bytes hold the 8-byte header plus the optional 64-bit size.
     */
    private ByteBuf headerBuf = new ByteBuf(16);
    private ByteBuf atomBuf;
    /**
     * Open containers, innermost on top, each with the position at which it ends.
     */
    private Stack<BoxTypes.ContainerAtom> atomStack = new Stack<BoxTypes.ContainerAtom>();
    private boolean isQuickTime;
    private AnalysisResult[] tracks;
    private Map<String, String> metadata;
    private long minTrackOffset;

    /**
     * Parses to completion before returning; the stream is closed at the end, whether or not
     * parsing succeeds.
     */
    public synchronized void start(FileDescriptor fd) throws MediaAnalyzerException {
        input = new FileInputStream(fd);
        parse();
    }

    public synchronized void start(String path) throws MediaAnalyzerException {
        try {
            input = new FileInputStream(path);
            parse();
        } catch (FileNotFoundException e) {
            throw sneakyThrow(new MediaAnalyzerException("File " + path + " not found.", e));
        }
    }

    public void setDebug(boolean debug) {
        // When enabled, each box's type name is appended followed by an underscore, with 64bit_
        // placed before boxes that use a large size.
        debugLog = debug ? new StringBuilder("") : null;
    }

    public String getDebugLog() {
        return debugLog != null ? debugLog.toString() : "";
    }

    private void parse() {
        try {
            boolean continueReading = true;
            // All per-parse state is reset here so one instance can parse several files in turn.
            headerBuf.setPosition(0);
            atomStack.clear();
            position = 0;
            tracks = null;
            metadata = null;
            isQuickTime = false;

            reset();

            while (continueReading) {
                switch (state) {
                    case STATE_READ_ATOM_HEADER:
                        // Returns false when the full header could not be read, which is the end
                        // of the stream.
                        continueReading = readAtomHeader();
                        break;
                    case STATE_READ_ATOM_DATA:
                        readAtomData();
                        break;
                    default:
                        continueReading = false;
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a MediaAnalyzerException already thrown inside, is wrapped
            // with the type of the box being handled when it happened.
            throw sneakyThrow(new MediaAnalyzerException(
                    "Parse mp4 file error when parsing atom " + atomType + " "
                            + BoxTypes.getTypeName(atomType), e));
        } finally {
            cleanup();
        }
    }

    /**
     * Returns the first video track built from moov, or null before a successful parse or when no
     * kept track is video.
     */
    public AnalysisResult getVideoTrack() {
        if (tracks != null) {
            for (AnalysisResult track : tracks) {
                if (track.type == AnalysisResult.TYPE_VIDEO) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getVideoTrack, for the first audio track.
     */
    public AnalysisResult getAudioTrack() {
        if (tracks != null) {
            for (AnalysisResult track : tracks) {
                if (track.type == AnalysisResult.TYPE_AUDIO) {
                    return track;
                }
            }
        }
        return null;
    }

    private void closeInput() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void cleanup() {
        closeInput();
        atomStack.clear();
    }

    private void reset() {
        state = STATE_READ_ATOM_HEADER;
        headerSize = 0;
    }

    private boolean readAtomHeader() {
        int headerBytesRead;
        // Each call follows reset, which zeroes headerSize, so the 8-byte size and type are read
        // here.
        if (headerSize == 0) {
            headerBytesRead = 8;
            if (!readBytes(headerBuf.data, 0, headerBytesRead)) {
                return false;
            }
            headerSize += headerBytesRead;
            headerBuf.setPosition(0);
            // The size is an unsigned 32-bit value, so sizes up to 4 GiB fit without going
            // negative.
            atomSize = headerBuf.readUnsignedInt();
            atomType = headerBuf.readInt();
        }

        // A size field of 1 means the real size is the 64-bit value after the type; the two reads
        // above left headerBuf at offset 8, so readLong reads bytes 8 to 15.
        if (atomSize == 1) { // Read 64bit size
            headerBytesRead = 8;
            readBytes(headerBuf.data, 8, headerBytesRead);
            headerSize += headerBytesRead;
            atomSize = headerBuf.readLong();
            if (debugLog != null) {
                debugLog.append("64bit_");
            }
        }

        if (debugLog != null) {
            debugLog.append(BoxTypes.getTypeName(atomType)).append("_");
        }

        if (isContainerType(atomType)) {
            // position is already past the header, so subtracting headerSize gives the box's end
            // offset: a moov at offset 32 with size 1000 and an 8-byte header gives 40 + 1000 - 8
            // = 1032.
            long atomEndPosition = position + atomSize - headerSize;
            atomStack.add(new BoxTypes.ContainerAtom(atomType, atomEndPosition));
            // A container with no children ends right at its header, so it is closed at once
            // instead of waiting for a header that would belong to the next box.
            if (atomSize == headerSize) {
                finishContainers(atomEndPosition);
            } else {
                reset();
            }
        } else if (isLeafType(atomType)) {
            // Leaf boxes are held in one int-indexed array, so sizes above Integer.MAX_VALUE,
            // sizes smaller than the header, and bodies larger than the bytes left in the file are
            // rejected before allocating.
            if (atomSize < headerSize || atomSize > Integer.MAX_VALUE
                    || atomSize - headerSize > availableBytes()) {
                throw sneakyThrow(new MediaAnalyzerException("Invalid atom size " + atomSize + "."));
            }
            atomBuf = new ByteBuf((int) atomSize);
            // Only the first 8 header bytes are copied; the body is read at offset headerSize, so
            // with a 16-byte header bytes 8 to 15 of atomBuf stay zero.
            System.arraycopy(headerBuf.data, 0, atomBuf.data, 0, 8);
            state = STATE_READ_ATOM_DATA;
        } else {
            // A null atomBuf tells readAtomData to skip this box's body.
            atomBuf = null;
            state = STATE_READ_ATOM_DATA;
        }

        return true;
    }

    private void readAtomData() {
        try {
            long atomDataSize = atomSize - headerSize;
            // The end offset is computed before reading moves position, so it marks where this box
            // ends.
            long atomEndPosition = position + atomDataSize;
            if (atomBuf != null) {
                readBytes(atomBuf.data, headerSize, (int) atomDataSize);
                // ftyp is checked, not stored; any other leaf box read while no container is open
                // is dropped.
                if (atomType == BoxTypes.FTYP) {
                    if (!parseFtyp(atomBuf)) {
                        throw new MediaAnalyzerException("Not a valid mp4 file.");
                    }
                } else if (!atomStack.isEmpty()) {
                    BoxTypes.ContainerAtom topContainer = atomStack.peek();
                    topContainer.add(new BoxTypes.LeafAtom(atomType, atomBuf));
                }
            } else {
                if (!skipBytes(atomDataSize)) {
                    throw new MediaAnalyzerException("Failed to skip atom data.");
                }
            }
            // Closes every container that ends where this box ends, then resets for the next
            // header unless moov was finished.
            finishContainers(atomEndPosition);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void finishContainers(long atomEndPosition) {
        // Matching on the exact position lets nested containers that end at the same byte close
        // together; the innermost pops first and is added to its parent. A top-level container
        // other than moov has no parent and is discarded.
        while (!atomStack.isEmpty() && atomStack.peek().endPosition == atomEndPosition) {
            BoxTypes.ContainerAtom poppedAtom = atomStack.pop();
            if (poppedAtom.type == BoxTypes.MOOV) {
                buildTracks(poppedAtom);
                // Clearing the stack and setting STATE_FINISHED stops parse's loop, so anything
                // after moov is never read.
                atomStack.clear();
                state = STATE_FINISHED;
            } else if (!atomStack.isEmpty()) {
                atomStack.peek().add(poppedAtom);
            }
        }
        if (state != STATE_FINISHED) {
            reset();
        }
    }

    private boolean parseFtyp(ByteBuf atomData) {
        boolean isValidMp4 = false;
        // Offset 8 skips the box size and type; the next int is the major brand.
        atomData.setPosition(8);
        if (atomData.readInt() == QT_BRAND) {
            isQuickTime = true;
            isValidMp4 = true;
        } else {
            // Skips the 4-byte minor version that sits between the major brand and the compatible
            // brand list.
            atomData.skipBytes(4);
            boolean compatibleBrandFound = false;
            // keep scanning after a match so a later QuickTime brand is still detected
            while (atomData.bytesLeft() > 0) {
                int brand = atomData.readInt();
                if (isCompatibleBrand(brand)) {
                    compatibleBrandFound = true;
                    if (brand == QT_BRAND) {
                        isQuickTime = true;
                        break;
                    }
                }
            }
            isValidMp4 = compatibleBrandFound;
        }
        return isValidMp4;
    }

    private static boolean isCompatibleBrand(int brand) {
        // Drops the last byte of the brand and compares the rest with the three-character code, so
        // one test covers every brand sharing that prefix.
        if (brand >>> 8 == FourCc.toInt("3gp")) {
            return true;
        }
        for (int i = 0, len = COMPATIBLE_BRANDS.length; i < len; i++) {
            if (COMPATIBLE_BRANDS[i] == brand) {
                return true;
            }
        }
        return false;
    }

    private void buildTracks(BoxTypes.ContainerAtom moovAtom) {
        List<AnalysisResult> prepareTracks = new ArrayList<>();
        long trackOffset = Long.MAX_VALUE;
        // A later udta replaces metadata from an earlier one; tracks keep their order within moov.
        for (int i = 0; i < moovAtom.containerChildren.size(); i++) {
            BoxTypes.ContainerAtom child = moovAtom.containerChildren.get(i);
            if (child.type == BoxTypes.UDTA) {
                metadata = Mp4BoxParser.parseMetadata(child);
            } else if (child.type == BoxTypes.TRAK) {
                AnalysisResult prepareTrack = Mp4BoxParser.parseTrack(child,
                        moovAtom.getLeafAtomOfType(BoxTypes.MVHD), isQuickTime);
                if (prepareTrack != null) {
                    BoxTypes.ContainerAtom mdiaAtom = child.getContainerAtomOfType(BoxTypes.MDIA);
                    if (mdiaAtom == null) {
                        // Exceptions thrown here propagate to parse, which wraps them into
                        // MediaAnalyzerException.
                        throw new NullPointerException("mdiaAtom is null");
                    }
                    BoxTypes.ContainerAtom minfAtom = mdiaAtom.getContainerAtomOfType(BoxTypes.MINF);
                    if (minfAtom == null) {
                        throw new NullPointerException("minfAtom is null");
                    }
                    BoxTypes.ContainerAtom stblAtom = minfAtom.getContainerAtomOfType(BoxTypes.STBL);
                    AnalysisResult.Batch batch = Mp4BoxParser.parseSampleTable(prepareTrack, stblAtom);
                    // Tracks with no samples are dropped and do not affect minTrackOffset.
                    if (batch.sampleCount != 0) {
                        if (prepareTrack.durationUs > 0) {
                            // Bits per second from total sample bytes over duration in
                            // microseconds: 1,000,000 bytes over 2,000,000 us gives 1,000,000 * 8
                            // * 1,000,000 / 2,000,000 = 4,000,000. The 8L keeps the product in
                            // long arithmetic before the int cast.
                            prepareTrack.format.bitrate = (int) (batch.totalSize * 8L * 1000000L / prepareTrack.durationUs);
                        }
                        prepareTrack.sampleTable = batch;
                        prepareTracks.add(prepareTrack);

                        // Keeps the smallest first-sample offset across kept tracks; it stays
                        // Long.MAX_VALUE when no track is kept.
                        if (batch.offsets[0] < trackOffset) {
                            trackOffset = batch.offsets[0];
                        }
                    }
                }
            }
        }
        this.tracks = prepareTracks.toArray(new AnalysisResult[0]);
        this.minTrackOffset = trackOffset;
    }

    private boolean skipBytes(long bytes) {
        if (bytes > 0) {
            try {
                long remaining = bytes;
                while (remaining > 0) {
                    // skip may return 0 without being at the end; reading one byte tells a stall
                    // from end of stream, and a byte read this way counts as one skipped.
                    long skipped = input.skip(remaining);
                    if (skipped <= 0) {
                        if (input.read() == -1) {
                            break;
                        }
                        skipped = 1;
                    }
                    advancePosition(skipped);
                    remaining -= skipped;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private boolean readBytes(byte[] dest, int offset, int length) {
        try {
            int total = 0;
            while (total < length) {
                // read can return fewer bytes than asked, so the loop continues until length bytes
                // arrive or the stream ends; position advances by each chunk.
                int rc = input.read(dest, offset + total, length - total);
                if (rc == -1) {
                    break;
                }
                advancePosition(rc);
                total += rc;
            }
            return total == length;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private long availableBytes() {
        if (input instanceof FileInputStream) {
            try {
                FileChannel channel = ((FileInputStream) input).getChannel();
                long size = channel.size();
                if (size > 0) {
                    // FileInputStream and its channel share one position, so this is the number of
                    // unread bytes: a 5000-byte file read to offset 4000 leaves 1000.
                    return Math.max(0, size - channel.position());
                }
            } catch (IOException e) {
                // size unknown, e.g. for pipes
            }
        }
        // Unknown sizes, including a reported size of 0, return Long.MAX_VALUE so the leaf size
        // check never rejects on this ground.
        return Long.MAX_VALUE;
    }

    private void advancePosition(long acturalRead) {
        // Guards against a -1 end-of-stream value; the callers shown pass only counts of bytes
        // actually consumed.
        if (acturalRead != -1) {
            position += acturalRead;
        }
    }

    /**
     * Leaf boxes listed here are read fully into memory for Mp4BoxParser; a box type in neither
     * list is skipped.
     */
    private static boolean isLeafType(int atomTypeId) {
        return atomTypeId == BoxTypes.MDHD
                || atomTypeId == BoxTypes.MVHD
                || atomTypeId == BoxTypes.HDLR
                || atomTypeId == BoxTypes.STSD
                || atomTypeId == BoxTypes.STTS
                || atomTypeId == BoxTypes.STSS
                || atomTypeId == BoxTypes.CTTS
                || atomTypeId == BoxTypes.ELST
                || atomTypeId == BoxTypes.STSC
                || atomTypeId == BoxTypes.STSZ
                || atomTypeId == BoxTypes.STCO
                || atomTypeId == BoxTypes.CO64
                || atomTypeId == BoxTypes.TKHD
                || atomTypeId == BoxTypes.FTYP
                || atomTypeId == BoxTypes.KEYS
                || atomTypeId == BoxTypes.DATA;
    }

    /**
     * Boxes listed here are descended into; their children are parsed as separate boxes.
     */
    private static boolean isContainerType(int atomTypeId) {
        return atomTypeId == BoxTypes.MOOV
                || atomTypeId == BoxTypes.TRAK
                || atomTypeId == BoxTypes.MDIA
                || atomTypeId == BoxTypes.MINF
                || atomTypeId == BoxTypes.STBL
                || atomTypeId == BoxTypes.EDTS
                || atomTypeId == BoxTypes.UDTA
                || atomTypeId == BoxTypes.META
                || atomTypeId == BoxTypes.ILST;
    }

    /**
     * Throws the given throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
        // treats the call as ending the branch.
        throw (T) thrown;
    }


    /**
     * Extends IOException, so it is checked; parse and readAtomData throw it through sneakyThrow
     * without declaring it.
     */
    public static class MediaAnalyzerException extends IOException {
        public MediaAnalyzerException() {
            super();
        }

        public MediaAnalyzerException(String detailMessage) {
            super(detailMessage);
        }

        public MediaAnalyzerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
