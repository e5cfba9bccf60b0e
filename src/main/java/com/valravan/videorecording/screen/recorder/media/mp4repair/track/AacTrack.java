/*
 * Splits raw AAC audio from a damaged file into samples. The constructor copies csd-0 and builds
 * an AacFrameDecoder from it. readSample then asks that decoder for the size of the frame at the
 * current position, records the frame through addSample with a running microsecond timestamp, and
 * skips past it. Every frame advances the timestamp by one fixed duration, which is estimated
 * once.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair.track;

import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.mp4repair.error.AacFrameDecoder;
import com.valravan.videorecording.screen.recorder.media.mp4repair.error.Mp4RepairException;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.SeekableFileReader;
import com.valravan.videorecording.screen.recorder.media.util.ByteUtils;

import java.nio.ByteBuffer;

public class AacTrack extends AbstractTrack {

    private byte[] codecSpecificData;
    private int codecSpecificSize = 0;
    private long presentationTime = 0;
    private long sampleDuration = -1;

    private byte[] inputBuffer;

    private AacFrameDecoder frameDecoder;

    public AacTrack(int trackId, MediaFormat format) {
        super(trackId, format);
        try {
            ByteBuffer configBuffer = format.getByteBuffer("csd-0");
            codecSpecificData = new byte[configBuffer.remaining()];
            configBuffer.mark();
            configBuffer.get(codecSpecificData);
            // mark/reset leaves the format's buffer position unchanged, so remaining() below gives
            // the full csd-0 length.
            configBuffer.reset();
            codecSpecificSize = configBuffer.remaining();

            frameDecoder = new AacFrameDecoder(codecSpecificData);

        } catch (Mp4RepairException ex) {
            // On failure frameDecoder stays null, and readSample then consumes nothing.
            ex.printStackTrace();
        }
    }

    @Override
    public long readSample(SeekableFileReader input, int avail) {
        if (frameDecoder == null) {
            return 0;
        }
        // The scratch buffer only grows, so it is reused across calls while avail fits in it.
        if (inputBuffer == null || inputBuffer.length < avail) {
            inputBuffer = new byte[avail];
        }
        long offset = input.getPosition();
        if (input.peek(inputBuffer, 0, avail) > 0) {
            try {
                int size = frameDecoder.getFrameSize(inputBuffer);
                // Example: a first frame of 256 bytes gives 256*8*1000000/128000 = 16000 us, and
                // every later frame reuses that value.
                if (sampleDuration < 0) {
                    // Estimated from the first frame's size at 128 kbit/s.
                    sampleDuration = size * 8 * 1000000L / 128000;
                }
                input.skip(size);
                addSample(offset, size, presentationTime, false);
                presentationTime += sampleDuration;
            } catch (Mp4RepairException ex) {
                ex.printStackTrace();
            }
        }
        // Returns the bytes consumed: the frame size on success, or 0 when peek returns nothing or
        // the decoder throws.
        return (input.getPosition() - offset);
    }

    @Override
    public boolean isSampleStart(byte[] buffer) {
        if (ByteUtils.readInt(buffer) >= 1000000) {
            return true;
        }
        if (buffer[4] == 62 && buffer[5] == 100) {
            return true;
        }
        return true;
    }

    @Override
    public byte[] getCodecSpecificData() {
        return codecSpecificData;
    }

    @Override
    public int getCodecSpecificDataLength() {
        return codecSpecificSize;
    }

}
