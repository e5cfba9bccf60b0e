/*
 * Parses an encoder's H.264 codec config into a SeqParamSet. parse copies the bytes, checks for an
 * SPS NAL header after the start code and strips emulation prevention bytes. It then hands the
 * payload to a parser instance that reads the fields in bitstream order. The only instance state
 * is the bitPosition cursor, which readBits, readUe and readSe all advance, so every read must
 * follow the syntax order exactly; a skipped field misaligns all the fields after it.
 */
package com.valravan.videorecording.screen.recorder.media.codec.avc;

import java.nio.ByteBuffer;

/**
 * Reads the H.264 sequence parameter set (ITU-T H.264 7.3.2.1) out of an encoder's csd-0 buffer,
 * which holds one NAL unit after an Annex B start code. The VUI is read up to its timing info.
 */
public final class AvcConfigParser {

    private final byte[] data;
    /**
     * Bit offset from the start of data, reading the top bit of each byte first; it only grows.
     */
    private int bitPosition;

    private AvcConfigParser(byte[] data) {
        this.data = data;
    }

    /**
     * The buffer's position is left as it was. Throws IllegalArgumentException when the buffer
     * holds no SPS NAL unit.
     */
    public static SeqParamSet parse(ByteBuffer buffer) {
        // A duplicate has its own position, so reading all its remaining bytes moves nothing in
        // the caller's buffer.
        ByteBuffer copy = buffer.duplicate();
        byte[] raw = new byte[copy.remaining()];
        copy.get(raw);
        int start = 0;
        // skip the start code, 00 00 01 or 00 00 00 01
        while (start < raw.length && raw[start] == 0) {
            start++;
        }
        // Needs the 01 byte followed by a NAL header whose low five bits, the unit type, are 7,
        // e.g. 00 00 00 01 67 passes because 0x67 & 0x1f is 7. The length check also rejects an
        // all-zero buffer or one that ends at the 01.
        if (start >= raw.length - 1 || raw[start] != 1 || (raw[start + 1] & 0x1f) != 7) {
            throw new IllegalArgumentException("csd-0 holds no sequence parameter set");
        }
        // The payload starts after the 01 byte and the one-byte NAL header.
        return new AvcConfigParser(unescape(raw, start + 2)).readSps();
    }

    /**
     * Drops the emulation prevention bytes: 00 00 03 stands for 00 00 in the NAL payload.
     */
    private static byte[] unescape(byte[] raw, int from) {
        // Sized for the case where nothing is removed, then trimmed to the real length.
        byte[] out = new byte[raw.length - from];
        int length = 0;
        int zeros = 0;
        for (int i = from; i < raw.length; i++) {
            // After two zero bytes a 03 is dropped and the zero count resets, so 00 00 03 00 comes
            // out as 00 00 00; a 03 after fewer zeros is kept.
            if (zeros >= 2 && raw[i] == 3) {
                zeros = 0;
                continue;
            }
            zeros = raw[i] == 0 ? zeros + 1 : 0;
            out[length++] = raw[i];
        }
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }

    private SeqParamSet readSps() {
        SeqParamSet sps = new SeqParamSet();
        sps.profileIdc = readBits(8);
        sps.constraintSetFlags = readBits(8);
        sps.levelIdc = readBits(8);
        sps.spsId = readUe();
        // The default for profiles that don't write chroma_format_idc; only the listed profiles
        // carry it, along with bit depths and scaling matrices.
        sps.chromaFormatIdc = 1;
        if (sps.profileIdc == 100 || sps.profileIdc == 110 || sps.profileIdc == 122
                || sps.profileIdc == 244 || sps.profileIdc == 44 || sps.profileIdc == 83
                || sps.profileIdc == 86 || sps.profileIdc == 118 || sps.profileIdc == 128
                || sps.profileIdc == 138 || sps.profileIdc == 139 || sps.profileIdc == 134) {
            sps.chromaFormatIdc = readUe();
            if (sps.chromaFormatIdc == 3) {
                sps.residualColorTransformFlag = readBits(1);
            }
            // Bit depths are coded minus 8, so a coded 0 means 8 bits.
            sps.bitDepthLuma = readUe() + 8;
            sps.bitDepthChroma = readUe() + 8;
            sps.transformBypass = readBits(1);
            sps.scalingMatrixPresent = readBits(1) == 1;
            if (sps.scalingMatrixPresent) {
                // Chroma format 3 carries twelve lists instead of eight; the first six are 4x4
                // lists and the rest 8x8, e.g. i 7 fills scalingMatrix8[1].
                int lists = sps.chromaFormatIdc == 3 ? 12 : 8;
                for (int i = 0; i < lists; i++) {
                    if (readBits(1) == 1) {
                        readScalingList(i < 6 ? sps.scalingMatrix4[i] : sps.scalingMatrix8[i - 6]);
                    }
                }
            }
        }
        // Coded minus 4, e.g. a coded 0 gives 4 bits for frame_num.
        sps.log2MaxFrameNum = readUe() + 4;
        sps.pocType = readUe();
        if (sps.pocType == 0) {
            sps.log2MaxPocLsb = readUe() + 4;
        } else if (sps.pocType == 1) {
            sps.deltaPicOrderAlwaysZeroFlag = readBits(1);
            sps.offsetForNonRefPic = readSe();
            sps.offsetForTopToBottomField = readSe();
            sps.pocCycleLength = readUe();
            sps.offsetForRefFrame = new short[sps.pocCycleLength];
            for (int i = 0; i < sps.pocCycleLength; i++) {
                sps.offsetForRefFrame[i] = (short) readSe();
            }
        }
        sps.refFrameCount = readUe();
        sps.gapsInFrameNumAllowedFlag = readBits(1);
        // Sizes are in macroblocks, coded minus 1, e.g. a coded 119 gives 120, which is 1920
        // pixels; cropping is read but not applied here.
        sps.mbWidth = readUe() + 1;
        sps.mbHeight = readUe() + 1;
        sps.frameMbsOnlyFlag = readBits(1);
        if (sps.frameMbsOnlyFlag == 0) {
            sps.mbAff = readBits(1);
        }
        sps.direct8x8InferenceFlag = readBits(1);
        sps.cropFlag = readBits(1) == 1;
        if (sps.cropFlag) {
            sps.cropLeft = readUe();
            sps.cropRight = readUe();
            sps.cropTop = readUe();
            sps.cropBottom = readUe();
        }
        sps.vuiParametersPresentFlag = readBits(1) == 1;
        if (sps.vuiParametersPresentFlag) {
            sps.vui = readVui();
        }
        return sps;
    }

    private void readScalingList(byte[] list) {
        int last = 8;
        int next = 8;
        for (int j = 0; j < list.length; j++) {
            if (next != 0) {
                // Each delta is added modulo 256 to the last value, and a result of 0 stops
                // reading; e.g. last 8 with delta -8 gives 0, so that entry and every later one
                // stay 8.
                next = (last + readSe() + 256) % 256;
            }
            list[j] = (byte) (next == 0 ? last : next);
            // & 0xff undoes the byte's sign so values from 128 to 255 stay positive.
            last = list[j] & 0xff;
        }
    }

    private SeqParamSet.Vui readVui() {
        SeqParamSet.Vui vui = new SeqParamSet.Vui();
        if (readBits(1) == 1) {
            // Codes other than 255 are read but not stored.
            int aspectRatioIdc = readBits(8);
            // 255 is Extended_SAR, with the ratio written out
            if (aspectRatioIdc == 255) {
                vui.sar = new SeqParamSet.AvRational();
                vui.sar.num = readBits(16);
                vui.sar.den = readBits(16);
            }
        }
        if (readBits(1) == 1) {
            // overscan appropriate
            readBits(1);
        }
        vui.videoSignalTypePresentFlag = readBits(1) == 1;
        if (vui.videoSignalTypePresentFlag) {
            // video format
            readBits(3);
            vui.fullRange = readBits(1);
            vui.colourDescriptionPresentFlag = readBits(1) == 1;
            if (vui.colourDescriptionPresentFlag) {
                vui.colorPrimaries = readBits(8);
                vui.colorTrc = readBits(8);
                vui.colorSpace = readBits(8);
            }
        }
        vui.chromaLocationInfoPresentFlag = readBits(1) == 1;
        if (vui.chromaLocationInfoPresentFlag) {
            vui.chromaSampleLocation = readUe();
            // The bottom-field chroma location is read and thrown away to keep the bit position
            // right.
            readUe();
        }
        vui.timingInfoPresentFlag = readBits(1) == 1;
        if (vui.timingInfoPresentFlag) {
            vui.numUnitsInTick = readBits(32);
            vui.timeScale = readBits(32);
            vui.fixedFrameRateFlag = readBits(1) == 1;
        }
        // Reading stops after the timing info; the fields after it come later in the stream, so
        // they can't change anything already read.
        return vui;
    }

    private int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bitPosition++) {
            // Past the end of data the bits read as zero, so a short SPS gives zero values instead
            // of an exception.
            int b = (bitPosition >> 3) < data.length ? data[bitPosition >> 3] : 0;
            // For example, position 10 reads byte 1 shifted right by 5, its third bit from the
            // top.
            value = (value << 1) | ((b >> (7 - (bitPosition & 7))) & 1);
        }
        return value;
    }

    /**
     * Unsigned Exp-Golomb: n leading zeros, a one, then n bits.
     */
    private int readUe() {
        int zeros = 0;
        // Capped at 32 zeros because the end of data reads as zeros and would otherwise loop
        // forever.
        while (readBits(1) == 0 && zeros < 32) {
            zeros++;
        }
        // For example, bits 00111 are two zeros, a one, then 11, giving 4 - 1 + 3 = 6; the long
        // shift keeps 1 << 32 from wrapping.
        return (int) ((1L << zeros) - 1 + readBits(zeros));
    }

    private int readSe() {
        int value = readUe();
        // Maps 1, 2, 3, 4 to 1, -1, 2, -2, and 0 stays 0.
        return (value & 1) == 1 ? (value + 1) / 2 : -(value / 2);
    }
}
