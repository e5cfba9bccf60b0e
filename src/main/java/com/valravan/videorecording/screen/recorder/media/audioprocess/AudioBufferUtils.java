package com.valravan.videorecording.screen.recorder.media.audioprocess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * PCM buffer helpers: volume scaling, channel conversion, 8 to 16 bit conversion,
 * mixing and copying between buffers.
 */
public class AudioBufferUtils {
    /*
     * Change volume size
     * @param src      Source buffer
     * @param dst      Destination buffer where result put into
     * @param volumeDB Linear factor the samples are multiplied by (0 to 10)
     */
    public static void scaleVolume(ByteBuffer src, ByteBuffer dst, float volumeDB, int offset, int size, int bitDepth) {
        // volumeDB is used as a linear factor: 1 keeps the level, 2 doubles it and 0 silences.
        if (volumeDB < 0 || volumeDB > 10) {
            throw new IllegalArgumentException("Make sure volume >= 0 and <= 10");
        }
        if (bitDepth != 8 && bitDepth != 16) {
            throw new IllegalArgumentException("Only support 8bit and 16bit pcm");
        }
        if (src == null || dst == null) {
            throw new IllegalArgumentException("Make sure src != null && dst != null");
        }
        if (offset < 0 || offset >= src.capacity()) {
            throw new IllegalArgumentException("Make sure offset >= 0 && offset < src.capacity()");
        }
        if (size < 0 || (offset + size) > src.capacity()) {
            throw new IllegalArgumentException("Make sure size >= 0 && (offset + size) <= src.capacity()");
        }
        if (dst.capacity() < size) {
            throw new IllegalArgumentException("Make sure dst.capacity() >= size");
        }
        // Clear the buffer so that we can use its capacity to read
        dst.clear();
        src.clear();

        // Restrict the source to the requested range
        src.position(offset);
        src.limit(offset + size);

        if (bitDepth == 16) {
            // Sets both buffers to little-endian order as a side effect. The views start at
            // offset, so index i is relative to the range. src and dst may be the same buffer,
            // since each sample is read before its slot is written.
            ShortBuffer in = src.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            ShortBuffer out = dst.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            // An odd size leaves the last byte unscaled.
            for (int i = 0; i < size / 2; i++) {
                short value = in.get(i);

                float pcmInFloat = value;
                float pcmOutFloat = pcmInFloat * (volumeDB);

                // Clamped to the 16-bit range: 20000 * 2 = 40000 becomes 32767.
                int result = Math.max(Math.min((int) pcmOutFloat, 32767), -32768);
                out.put((short) result);
            }
        } else {
            for (int i = 0; i < size; i++) {
                byte b = src.get(offset + i);

                float pcmInFloat = u8ToPcm16(b);
                float pcmOutFloat = pcmInFloat * (volumeDB);

                int result = Math.max(Math.min((int) pcmOutFloat, 32767), -32768);
                byte result8bit = pcm16ToU8((short) result);
                dst.put(result8bit);
            }
        }

        // dst ends with position 0 and limit size, ready to read.
        dst.position(0);
        dst.limit(size);
    }

    /**
     * Convert between mono and stereo
     *
     * @param buffer        Buffer holding the input
     * @param inChannels    Number of channels in the input buffer
     * @param expectedCount The number of channels to output
     */
    public static ByteBuffer convertChannels(ByteBuffer buffer, int inChannels, int expectedCount) {
        if (buffer == null) {
            throw new IllegalArgumentException("Make sure buffer != null");
        }
        // Equal counts return the same buffer unconsumed, so the caller must consume it.
        if (inChannels == expectedCount) {
            return buffer;
        }

        // Less than one frame is consumed and replaced by one silent frame at the target count.
        if (buffer.remaining() < (inChannels * 2)) {
            buffer.position(buffer.limit());
            return ByteBuffer.wrap(new byte[expectedCount * 2]);
        }

        if (inChannels == 1 && expectedCount == 2) {
            // Each 16-bit sample is written twice, so 2 mono bytes become 4 stereo bytes.
            byte[] data = new byte[buffer.remaining() * 2];
            for (int i = 0, j = buffer.position(); i < data.length - 3; i += 4, j += 2) {
                data[i + 0] = buffer.get(j + 0);
                data[i + 1] = buffer.get(j + 1);
                data[i + 2] = buffer.get(j + 0);
                data[i + 3] = buffer.get(j + 1);
            }
            buffer.position(buffer.limit());
            return ByteBuffer.wrap(data);
        } else if (inChannels == 2 && expectedCount == 1) {
            byte[] data = new byte[buffer.remaining() / 2];
            int samples = buffer.remaining() / 4;
            ByteBuffer output = ByteBuffer.wrap(data);

            ShortBuffer input = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            ShortBuffer out = output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

            for (int i = 0; i < samples; i++) {
                // Summed in int so it cannot overflow before halving: (1000 + -2000) / 2 = -500.
                out.put((short) ((input.get() + input.get()) / 2));
            }
            buffer.position(buffer.limit());
            return output;
        }


        // Any other channel pair throws.
        throw new IllegalArgumentException("Only support mono and stereo channel");
    }

    /**
     * Converts a 8bit buffer to a 16bit one.
     *
     * @param src    Source buffer
     * @param dst    Destination buffer
     * @param offset The offset in the source buffer
     * @param size   The number of bytes to process
     */
    public static void convert8BitTo16Bit(ByteBuffer src, ByteBuffer dst,
                                          int offset, int size) {
        if (src == null || dst == null) {
            throw new IllegalArgumentException("Make sure src != null && dst != null");
        }
        if (offset < 0 || offset >= src.capacity()) {
            throw new IllegalArgumentException("Make sure offset >= 0 && offset < src.capacity() && offset < out.capacity()");
        }
        if (size < 0 || (offset + size) > src.capacity()) {
            throw new IllegalArgumentException("Make sure size >= 0 && (offset + size) <= src.capacity() && (offset + size) <= out.capacity()");
        }
        if (dst.capacity() < (size * 2)) {
            throw new IllegalArgumentException("Make sure dst.capacity() >= (size * 2)");
        }
        // Clear the buffer so that we can use its capacity to read
        dst.clear();
        src.clear();

        // Restrict the source to the requested range
        src.position(offset);
        src.limit(offset + size);

        ShortBuffer result = dst.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

        // Two output bytes per input byte; the dst limit ends at size * 2.
        for (int i = 0; i < size; i++) {
            byte b = src.get();
            int val = roundToInt(1d / 127d * ((b & 0xFF) - 128) * 32767d);
            result.put((short) val);
        }

        dst.position(0);
        dst.limit(size * 2);
    }


    /**
     * Convert an 8-bit pcm to a signed short (16bit)
     *
     * @param b the 8-bit pcm sample
     */
    public static short u8ToPcm16(byte b) {
        int val = roundToInt(1d / 127d * ((b & 0xFF) - 128) * 32767d);
        return (short) val;
    }

    /**
     * Convert signed short (16bit) pcm to an unsigned 8-bit pcm equivalent
     */
    public static byte pcm16ToU8(short s) {
        // Keeps the high byte and shifts it by 128: 32767 becomes 255 and 0 becomes 128.
        return (byte) ((s >> 8) + 128); // from signed to unsigned byte
    }
    /**
     * Mix/Blend several buffers together
     * @param inputs input buffers
     * @param out    output buffer
     *
     * @return mixedAudioSize   size of the mixed data in bytes
     */
    public static int mixBuffers(ByteBuffer[] inputs, ByteBuffer out) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("mulRoadAudios cannot be null or length == 0");
        }
        out.clear();
        // A single input is copied as is, consuming it, and put throws BufferOverflowException if
        // it exceeds out's capacity. out is left with its limit at capacity, so use the returned
        // size.
        if (inputs.length == 1) { // Only one audio no need to mix.
            int mixedAudioSize = inputs[0].remaining();
            out.put(inputs[0]);
            out.clear();
            return mixedAudioSize;
        }

        int audiosToMixedSize = inputs.length;
        // Create a shortBuffer for holding separate audios
        ShortBuffer[] buffArr = new ShortBuffer[audiosToMixedSize];

        // mixedAudioSize is the smallest of the input sizes and the output capacity
        int mixedAudioSize = out.capacity();
        // Example: inputs of 4096 and 2048 bytes into a 4096-byte out mix 2048 bytes, i.e. 1024
        // samples. The short views leave the inputs' positions unchanged.
        for (int i = 0; i < audiosToMixedSize; i++) {
            if (inputs[i].remaining() < mixedAudioSize) {
                mixedAudioSize = inputs[i].remaining();
            }
            buffArr[i] = inputs[i].order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        }

        int samples = mixedAudioSize / 2;

        // Calculate average values and add them into outputbuffer
        ShortBuffer outbuffer = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int i = 0; i < samples; i++) {
            int mixResult = 0;
            for (int j = 0; j < audiosToMixedSize; j++) {
                // Summed in int, then averaged with truncation toward zero, so the mix never clips
                // but each input is scaled by 1/n.
                mixResult += buffArr[j].get();
            }
            short outValue = (short) (mixResult / audiosToMixedSize);// calculate the average value of mixResult
            outbuffer.put(outValue);
        }

        out.clear();
        out.position(0);
        out.limit(mixedAudioSize);
        return mixedAudioSize;
    }

    private static int roundToInt(double d) {
        // Rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3.
        if (d >= 0) {
            return (int) (d + 0.5);
        }
        return (int) (d - 0.5);
    }

    /**
     * Copies as much of src as fits in dst and restores src's limit. It returns true and flips dst
     * once dst is full, including when it was already full on entry; a null dst returns false.
     * Example: with 1000 bytes free and 4096 in src, 1000 are copied and 3096 stay in src.
     */
    public static boolean transferTo(ByteBuffer src, ByteBuffer dst) {

        if (dst == null) return false;
        if (dst.remaining() > 0 && src != null) {
            int oldLimit = src.limit();
            if (dst.remaining() < src.remaining()) {
                src.limit(src.position() + dst.remaining());
            }
            dst.put(src);
            src.limit(oldLimit);
        }
        if (dst.remaining() == 0) {
            dst.flip();
            return true;
        }
        return false;
    }
}
