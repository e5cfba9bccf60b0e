/*
 * Reads an ADIF audio header from a BitReader. isAdif peeks the 32-bit identifier without
 * consuming it, so parse can follow on the same reader. parse then reads the header fields in
 * stream order and builds one AacProgramElement per entry, leaving the reader just past the last
 * entry.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair.box;

import com.valravan.videorecording.screen.recorder.media.mp4repair.error.bitstream.AacProgramElement;
import com.valravan.videorecording.screen.recorder.media.mp4repair.error.bitstream.BitReader;

public final class AacProgramHeader {
    private byte[] headerData = new byte[9];
    private boolean hasHeaderData;
    private boolean fixedOffsets;
    private int[] entryOffsets;
    private int entryCount;
    private AacProgramElement[] entries;

    public static boolean isAdif(BitReader bitReader) {
        return bitReader.peekBits(32) == 0x41444946; // ADIF
    }

    private AacProgramHeader() {}

    public static AacProgramHeader parse(BitReader bitReader) {
        AacProgramHeader aacProgramHeader = new AacProgramHeader();
        aacProgramHeader.readFields(bitReader);
        return aacProgramHeader;
    }

    private void readFields(BitReader bitReader) {
        // parse expects the reader to sit at the identifier, since these 32 bits are skipped
        // unconditionally; calling it elsewhere misaligns every later field.
        bitReader.skipBits(32); // Skip ADIF.
        hasHeaderData = bitReader.readBool();
        if (hasHeaderData) {
            for (int i = 0; i < headerData.length; i++) {
                headerData[i] = (byte) bitReader.readBits(8);
            }
        }
        bitReader.readBool();
        bitReader.readBool();
        fixedOffsets = bitReader.readBool();
        bitReader.readBits(23);
        // This is a 4-bit field plus one, so entryCount is 1 to 16 and getFirstEntry always has an
        // element.
        entryCount = bitReader.readBits(4) + 1;
        entries = new AacProgramElement[entryCount];
        entryOffsets = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            if (fixedOffsets) {
                entryOffsets[i] = -1;
            } else {
                entryOffsets[i] = bitReader.readBits(20);
            }
            entries[i] = new AacProgramElement();
            // Each element reads its own fields from the shared reader, so entries must be read in
            // stream order.
            entries[i].read(bitReader);
        }
    }

    public AacProgramElement getFirstEntry() {
        return entries[0];
    }

}
