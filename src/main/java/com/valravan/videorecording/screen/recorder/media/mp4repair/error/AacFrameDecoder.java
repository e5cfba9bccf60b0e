/*
 * Parses the AudioSpecificConfig once in the constructor, then measures AAC frames one at a time
 * from raw byte arrays through BitReader. getFrameSize first consumes an ADIF header if one is
 * present, taking the channel count from its first program. It then expects an ADTS header and
 * returns the header bytes plus the ADTS frame length.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair.error;

import com.valravan.videorecording.screen.recorder.media.mp4repair.box.AacProgramHeader;
import com.valravan.videorecording.screen.recorder.media.mp4repair.error.bitstream.BitReader;

/**
 * Finds where an AAC frame ends in the raw bytes of a broken file, for the AAC format that the
 * codec specific data (an AudioSpecificConfig) gives. A frame with an ADTS header carries its own
 * length; an ADIF stream starts with a header whose program gives the channels.
 */
public class AacFrameDecoder {

    /**
     * These come from the first 13 config bits: a 5-bit object type, a 4-bit rate index and a
     * 4-bit channel configuration.
     */
    private final int objectType;
    private final int sampleRateIndex;
    /**
     * Not final, because an ADIF header seen by getFrameSize replaces the config's value, and the
     * new value stays for later calls.
     */
    private int channelCount;

    public AacFrameDecoder(byte[] codecSpecificData) throws Mp4RepairException {
        if (codecSpecificData == null || codecSpecificData.length < 2) {
            throw new Mp4RepairException("AAC config too short");
        }
        BitReader reader = new BitReader(codecSpecificData);
        objectType = reader.readBits(5);
        sampleRateIndex = reader.readBits(4);
        channelCount = reader.readBits(4);
        // Index 15 means an explicit 24-bit rate follows, which no recording here writes.
        if (objectType == 0 || sampleRateIndex > 12) {
            throw new Mp4RepairException("Unsupported AAC config " + objectType + "/" + sampleRateIndex);
        }
    }

    /**
     * The length in bytes of the frame at the start of data. A leading ADIF header is read for
     * its channel count and counted into the frame that follows it.
     */
    public int getFrameSize(byte[] data) throws Mp4RepairException {
        BitReader reader = new BitReader(data);
        int headerBytes = 0;
        if (AacProgramHeader.isAdif(reader)) {
            channelCount = AacProgramHeader.parse(reader).getFirstEntry().channelCount;
            reader.byteAlign();
            // The ADIF header length is rounded up to whole bytes so it can be added to the ADTS
            // length.
            headerBytes = reader.getPosition() / 8;
        }
        // ADTS: a 12-bit sync word, then the 13-bit frame length at bit 30.
        if (reader.peekBits(12) == 0xFFF) {
            // peekBits did not move the position, so skipping 30 bits from the frame start lands
            // on the length field. A 7-byte header with 100 payload bytes reads as 107.
            reader.skipBits(30);
            int length = reader.readBits(13);
            // A length under 7 cannot hold the fixed ADTS header, and a frame running past the end
            // of data means the buffer holds only part of it.
            if (length < 7 || headerBytes + length > data.length) {
                throw new Mp4RepairException("Invalid ADTS frame length " + length);
            }
            return headerBytes + length;
        }
        throw new Mp4RepairException("No AAC frame header found for a "
                + channelCount + " channel stream");
    }
}
