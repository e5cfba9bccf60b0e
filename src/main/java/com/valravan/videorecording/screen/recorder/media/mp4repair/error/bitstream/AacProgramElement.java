/*
 * Reads one program config element from a BitReader placed at its start. It keeps only the
 * profile, the rate index and a derived channel count, and leaves the reader just past the comment
 * field.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair.error.bitstream;

/**
 * An AAC program config element (ISO 14496-3, program_config_element): the channel layout that
 * an ADIF header carries for each program.
 */
public class AacProgramElement {

    public int profile;
    public int sampleFrequencyIndex;
    public int channelCount;

    public void read(BitReader in) {
        // element instance tag
        in.skipBits(4);
        profile = in.readBits(2);
        sampleFrequencyIndex = in.readBits(4);
        int front = in.readBits(4);
        int side = in.readBits(4);
        int back = in.readBits(4);
        int lfe = in.readBits(2);
        int assocData = in.readBits(3);
        int validCc = in.readBits(4);
        // mono and stereo mixdown, each a flag and a 4-bit element number
        if (in.readBool()) {
            in.skipBits(4);
        }
        if (in.readBool()) {
            in.skipBits(4);
        }
        // matrix mixdown: a flag, then a 2-bit index and a pseudo-surround flag
        if (in.readBool()) {
            in.skipBits(3);
        }
        // The count starts with one per LFE element, then adds one or two for each front, side and
        // back element. One front pair plus one LFE gives 3.
        channelCount = lfe;
        for (int i = 0; i < front + side + back; i++) {
            // A channel pair element counts two channels.
            channelCount += in.readBool() ? 2 : 1;
            in.skipBits(4);
        }
        // The LFE, associated-data and coupling entries take 4, 4 and 5 bits each and carry
        // nothing kept here.
        in.skipBits(4 * lfe + 4 * assocData + 5 * validCc);
        in.byteAlign();
        int commentBytes = in.readBits(8);
        in.skipBits(8 * commentBytes);
    }
}
