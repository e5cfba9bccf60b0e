/*
 * Call the setters first, since size, repeat and delay are read when the header and frames are
 * written. Then call start to open the output, addFrame for each bitmap, and finish or release to
 * write the trailer. The header is put off until the first frame, so a size left unset is taken
 * from that frame. addFrame and finish share the object lock, while cancel only sets a volatile
 * flag, so another thread can stop the encoder between frames.
 */
package com.valravan.videorecording.screen.recorder.main.gif.encoder;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF89a, frame by frame. Each frame gets its own 256-colour table: the most
 * frequent colours of the frame (sampled every "quality" pixels, at 4 bits a channel) are kept
 * and every pixel is mapped to the nearest of them. Pixel data is LZW-compressed as GIF requires.
 */
public class GifEncoder {
    private int width;
    private int height;
    /**
     * The default of -1 leaves out the looping block entirely.
     */
    private int repeat = -1;
    private int delayCentis;
    /**
     * By default one pixel in ten is sampled when counting colours.
     */
    private int quality = 10;
    private OutputStream out;
    /**
     * Set by start(String): only then does finish close the stream; otherwise the stream is only
     * flushed and the caller closes it.
     */
    private boolean ownsStream;
    private boolean started;
    private boolean headerWritten;
    private volatile boolean cancelled;

    /** 0 loops forever, a positive count loops that many times, -1 plays once. */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Delay between frames in milliseconds; GIF keeps it in hundredths of a second. */
    public void setDelay(int delayMs) {
        // 100 ms gives 10; 45 ms gives 4.5, rounded to 5; anything under 5 ms gives 0.
        this.delayCentis = Math.round(delayMs / 10f);
    }

    /** Sampling step when choosing each frame's colours: 1 looks at every pixel, larger is faster. */
    public void setQuality(int quality) {
        // A step of 0 or less would stop the sampling loop from advancing, so it is raised to 1.
        this.quality = Math.max(1, quality);
    }

    /** Opens the file and starts the GIF; false when the file cannot be opened. */
    public boolean start(String path) {
        try {
            // Set before the stream exists and cleared again when the file cannot be opened.
            ownsStream = true;
            return start(new FileOutputStream(path));
        } catch (FileNotFoundException e) {
            ownsStream = false;
            return false;
        }
    }

    public boolean start(OutputStream stream) {
        if (stream == null) {
            return false;
        }
        // Every start resets the header and cancel flags, so one encoder can write several GIFs in
        // turn.
        out = new BufferedOutputStream(stream);
        started = true;
        headerWritten = false;
        cancelled = false;
        return true;
    }

    public synchronized void addFrame(Bitmap bitmap) throws EncoderException {
        // After finish, started is false and out is null, so a late frame is refused here.
        if (!started || cancelled || out == null) {
            throw new EncoderException("encoder is not started");
        }
        if (bitmap == null) {
            throw new EncoderException("frame is null");
        }
        try {
            // An unset size is taken from the first frame; later frames of another size are scaled
            // to it, e.g. a 640x480 bitmap with size 320x240 is halved.
            if (width <= 0 || height <= 0) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            Bitmap frame = bitmap;
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                frame = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            // The stride equals the width, so row y starts at pixels[y * width].
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            if (!headerWritten) {
                writeHeader();
                headerWritten = true;
            }
            writeFrame(pixels);
        } catch (IOException e) {
            throw new EncoderException("write failed", e);
        }
    }

    /** Ends the GIF and closes the output. */
    public synchronized void finish() {
        // A second finish, or one without a start, does nothing.
        if (!started) {
            return;
        }
        // Cleared first, so frames are refused from here on even if writing fails.
        started = false;
        try {
            if (!cancelled) {
                // A GIF with no frames still gets its header, so the file is complete though
                // empty.
                if (!headerWritten) {
                    writeHeader();
                }
                // The trailer byte 0x3b ends the GIF; a cancelled GIF is closed without it.
                out.write(0x3b);
            }
            out.flush();
            if (ownsStream) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        // Write errors at the end are swallowed, and the output is dropped either way.
        out = null;
    }

    /** Stops taking frames; release then closes the output without ending the GIF. */
    public void cancel() {
        // Not synchronized, so it can be set from another thread while addFrame holds the lock;
        // the frame in progress still completes and the next one throws.
        cancelled = true;
    }

    public void release() {
        finish();
    }

    private void writeHeader() throws IOException {
        writeString("GIF89a");
        // The logical screen size, little endian.
        writeShort(width);
        writeShort(height);
        // no global colour table: every frame brings its own
        out.write(0);
        // Then the background colour index and the pixel aspect ratio, both 0.
        out.write(0);
        out.write(0);
        // The application extension that sets the loop count: introducer, label, an 11-byte
        // identifier, then a 3-byte sub-block with id 1 and the count; repeat 3 writes 03 00.
        if (repeat >= 0) {
            out.write(0x21);
            out.write(0xff);
            out.write(11);
            writeString("NETSCAPE2.0");
            out.write(3);
            out.write(1);
            writeShort(repeat);
            out.write(0);
        }
    }

    private void writeFrame(int[] pixels) throws IOException {
        int[] palette = new int[256];
        byte[] lookup = buildPalette(pixels, palette);
        byte[] indexed = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Each pixel goes through its 12-bit key, so no pixel needs its own nearest-colour
            // search.
            indexed[i] = lookup[key(pixels[i])];
        }
        // graphic control extension: the delay, no transparency
        out.write(0x21);
        out.write(0xf9);
        out.write(4);
        // Packed byte 0: no disposal method is set.
        out.write(0);
        writeShort(delayCentis);
        // Transparent index 0, unused since the flag is off, then the block terminator.
        out.write(0);
        out.write(0);
        // image descriptor with a local 256-colour table
        out.write(0x2c);
        // The frame covers the whole screen from the top-left corner.
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        // The local table flag plus size field 7 means 2^(7+1) = 256 entries; all 256 are written,
        // and slots left unused stay black.
        out.write(0x80 | 7);
        for (int color : palette) {
            out.write((color >> 16) & 0xff);
            out.write((color >> 8) & 0xff);
            out.write(color & 0xff);
        }
        // Minimum code size 8, as the indices run up to 255.
        new LzwWriter(out).write(indexed, 8);
    }

    /** 12-bit key of a colour: 4 bits each of red, green and blue. */
    private static int key(int argb) {
        // Example: 0xFF12AB34 gives red nibble 1, green A and blue 3, so key 0x1A3; the arithmetic
        // shifts carry the alpha's sign bits, which the masks drop.
        return ((argb >> 12) & 0xf00) | ((argb >> 8) & 0xf0) | ((argb >> 4) & 0xf);
    }

    /**
     * Fills palette with the most frequent 12-bit colours and returns, for every 12-bit key, the
     * index of the nearest palette colour.
     */
    private byte[] buildPalette(int[] pixels, int[] palette) {
        int[] counts = new int[4096];
        // Only pixels 0, quality, 2*quality and so on are counted; a 100x100 frame with quality 10
        // counts 1000.
        for (int i = 0; i < pixels.length; i += quality) {
            counts[key(pixels[i])]++;
        }
        int used = 0;
        boolean[] taken = new boolean[4096];
        // Each round scans all 4096 buckets for the largest count not yet taken, with ties going
        // to the lower key; it stops early once every counted colour is in.
        while (used < 256) {
            int best = -1;
            for (int k = 0; k < 4096; k++) {
                if (!taken[k] && counts[k] > 0 && (best < 0 || counts[k] > counts[best])) {
                    best = k;
                }
            }
            if (best < 0) {
                break;
            }
            taken[best] = true;
            // the bucket's 4-bit channels are widened back to 8 bits (0xf -> 0xff)
            int r = ((best >> 8) & 0xf) * 17;
            int g = ((best >> 4) & 0xf) * 17;
            int b = (best & 0xf) * 17;
            palette[used++] = (r << 16) | (g << 8) | b;
        }
        // Only an empty frame counts nothing; then the single black entry at index 0 takes every
        // key.
        if (used == 0) {
            used = 1;
        }
        // Every one of the 4096 keys, counted or not, maps to the palette entry at the smallest
        // squared RGB distance, with the lower index winning ties, so unsampled pixels still get a
        // near colour.
        byte[] lookup = new byte[4096];
        for (int k = 0; k < 4096; k++) {
            int r = ((k >> 8) & 0xf) * 17;
            int g = ((k >> 4) & 0xf) * 17;
            int b = (k & 0xf) * 17;
            int bestIndex = 0;
            int bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < used; i++) {
                int dr = r - ((palette[i] >> 16) & 0xff);
                int dg = g - ((palette[i] >> 8) & 0xff);
                int db = b - (palette[i] & 0xff);
                int distance = dr * dr + dg * dg + db * db;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestIndex = i;
                }
            }
            // Indices above 127 wrap to negative bytes; the LZW writer reads them back with &
            // 0xff.
            lookup[k] = (byte) bestIndex;
        }
        return lookup;
    }

    /**
     * Little endian: 320 is written as 0x40, 0x01.
     */
    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /**
     * Each char is cut to its low byte; the strings written here are ASCII.
     */
    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }

    /**
     * GIF's variable-width LZW: codes grow from minCodeSize + 1 bits up to 12, and the table is
     * cleared when it is full. Codes are packed least significant bit first into sub-blocks of at
     * most 255 bytes.
     */
    private static class LzwWriter {
        private final OutputStream out;
        /**
         * Holds bytes until a full 255-byte sub-block can be written with its length prefix.
         */
        private final byte[] block = new byte[255];
        private int blockSize;
        /**
         * Pending bits that do not yet form a whole byte; bitCount says how many there are.
         */
        private int bitBuffer;
        private int bitCount;

        LzwWriter(OutputStream out) {
            this.out = out;
        }

        void write(byte[] indices, int minCodeSize) throws IOException {
            out.write(minCodeSize);
            // With minCodeSize 8: clear is 256, end is 257, the first new code is 258, and codes
            // start 9 bits wide.
            int clearCode = 1 << minCodeSize;
            int endCode = clearCode + 1;
            // The key (prefix << 8) | c is unique per pair since c < 256, and a prefix up to 4095
            // still fits in an int.
            java.util.HashMap<Integer, Integer> table = new java.util.HashMap<>();
            int nextCode = endCode + 1;
            int codeSize = minCodeSize + 1;
            writeCode(clearCode, codeSize);
            // Empty input leaves prefix at -1, so only the clear and end codes are written.
            int prefix = indices.length > 0 ? indices[0] & 0xff : -1;
            for (int i = 1; i < indices.length; i++) {
                int c = indices[i] & 0xff;
                int entry = (prefix << 8) | c;
                Integer code = table.get(entry);
                // The string extended by c is already known, so it keeps growing without output.
                if (code != null) {
                    prefix = code;
                    continue;
                }
                writeCode(prefix, codeSize);
                if (nextCode < 4096) {
                    table.put(entry, nextCode);
                    // the decoder widens its codes one entry later than it adds them
                    if (nextCode == (1 << codeSize) && codeSize < 12) {
                        // E.g. once code 512 is assigned at 9 bits, later codes are 10 bits wide.
                        codeSize++;
                    }
                    nextCode++;
                } else {
                    // At 4096 entries no code is added: a clear code, in the current width, tells
                    // the decoder to start over at 9 bits.
                    writeCode(clearCode, codeSize);
                    table.clear();
                    nextCode = endCode + 1;
                    codeSize = minCodeSize + 1;
                }
                // The unmatched index begins the next string.
                prefix = c;
            }
            // The last string is still pending and must be written before the end code.
            if (prefix >= 0) {
                writeCode(prefix, codeSize);
            }
            writeCode(endCode, codeSize);
            // Leftover bits go out as a last byte padded with zero bits.
            if (bitCount > 0) {
                addByte(bitBuffer & 0xff);
            }
            flushBlock();
            // A zero-length sub-block ends the image data.
            out.write(0);
        }

        private void writeCode(int code, int size) throws IOException {
            // Codes go in least significant bit first, above the bits already waiting. Fewer than
            // 8 bits wait and a code has at most 12, so the buffer never exceeds 19 bits. E.g.
            // clear code 256 at 9 bits into an empty buffer emits 0x00 and leaves 1 bit.
            bitBuffer |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                addByte(bitBuffer & 0xff);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }

        private void addByte(int b) throws IOException {
            block[blockSize++] = (byte) b;
            if (blockSize == 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            // An empty block is not written, since a zero length byte would end the data early.
            if (blockSize > 0) {
                out.write(blockSize);
                out.write(block, 0, blockSize);
                blockSize = 0;
            }
        }
    }
}
