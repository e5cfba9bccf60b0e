/*
 * Streams a truecolour PNG to a file. The constructor writes the signature and IHDR; each writeRow
 * pushes a filter byte and one row of samples through a Deflater. IdatStream gathers the
 * compressed output and flushes it as IDAT chunks whenever it reaches CHUNK_SIZE. end finishes the
 * deflate stream, flushes the remaining IDAT data and writes IEND, and close then frees the
 * Deflater and the file. Calls must come in that order: setCompressionLevel only before the first
 * row, exactly height rows, then end, then close.
 */
package com.valravan.videorecording.screen.recorder.main.picture.png;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a PNG row by row, so a picture far taller than memory allows as one Bitmap can be
 * written: the header on creation, one {@link RowBuffer} per {@link #writeRow}, the end chunk on
 * {@link #end()}. Errors are thrown as RuntimeException.
 */
public class ImageWriter {
    /**
     * Written once, before the first chunk.
     */
    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    /** Compressed data is flushed in IDAT chunks of this size. */
    private static final int CHUNK_SIZE = 32 * 1024;

    public final ImageParams imageParams;
    private final DataOutputStream out;
    private final ByteArrayOutputStream idat = new ByteArrayOutputStream();
    private Deflater deflater;
    private DeflaterOutputStream deflaterOut;
    private FilterType filterType = FilterType.FILTER_NONE;
    /**
     * Rows written so far; it guards setCompressionLevel and is checked against the height in
     * writeRow and end.
     */
    private int rows;

    public ImageWriter(File file, ImageParams imageParams) {
        this.imageParams = imageParams;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.write(SIGNATURE);
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.writeInt(imageParams.width);
            data.writeInt(imageParams.height);
            data.writeByte(imageParams.bitDepth);
            // Colour type 6 is RGBA, 2 is RGB; compression, filter and interlace methods are 0.
            data.writeByte(imageParams.alpha ? 6 : 2);
            data.writeByte(0);
            data.writeByte(0);
            data.writeByte(0);
            writeChunk("IHDR", header.toByteArray(), header.size());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Sets up the default Deflater; a later setCompressionLevel call before the first row
        // replaces it.
        setCompressionLevel(-1);
    }

    /** zlib level 0 to 9, or -1 for the default; only before the first row. */
    public void setCompressionLevel(int level) {
        if (rows > 0) {
            throw new IllegalStateException("Rows were written already");
        }
        if (deflater != null) {
            // The old Deflater's native memory is freed before it is replaced.
            deflater.end();
        }
        deflater = new Deflater(level);
        // CHUNK_SIZE also sizes the DeflaterOutputStream's buffer, so compressed bytes reach
        // IdatStream in pieces of at most that size.
        deflaterOut = new DeflaterOutputStream(new IdatStream(), deflater, CHUNK_SIZE);
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public void writeRow(RowBuffer rowBuffer) {
        if (rows >= imageParams.height) {
            throw new IllegalStateException("More rows than the image height " + imageParams.height);
        }
        byte[] row = rowBuffer.bytes;
        try {
            // The filter byte comes first in each row's data, then the samples; for a
            // 100-pixel-wide RGBA image each row puts 1 + 400 = 401 bytes into the deflater.
            deflaterOut.write(filterType.value);
            // Writes the bytes that RowEncoder.setPixels filled; their length is not checked here
            // against the image width.
            deflaterOut.write(row);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        rows++;
    }

    /** Writes the last image data and the end chunk; the rows written must fill the height. */
    public void end() {
        if (rows != imageParams.height) {
            throw new IllegalStateException("Wrote " + rows + " rows of " + imageParams.height);
        }
        try {
            // finish pushes the deflater's remaining output into IdatStream, which may flush full
            // chunks itself; flushIdat then writes whatever is left below CHUNK_SIZE.
            deflaterOut.finish();
            flushIdat();
            writeChunk("IEND", new byte[0], 0);
            // flush leaves the file open, so close must still be called.
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        // Ends the Deflater whether or not end was called.
        deflater.end();
        try {
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void flushIdat() throws IOException {
        // An empty buffer writes no chunk, so the IDAT chunks written here are never empty.
        if (idat.size() > 0) {
            writeChunk("IDAT", idat.toByteArray(), idat.size());
            idat.reset();
        }
    }

    private void writeChunk(String type, byte[] data, int length) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        // Each chunk is length, type, data, then a CRC over the type and data only, not the length
        // field.
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data, 0, length);
        out.writeInt(length);
        out.write(typeBytes);
        out.write(data, 0, length);
        // CRC32 returns an unsigned 32-bit value in a long; the int cast keeps its low 32 bits,
        // which writeInt puts out big-endian.
        out.writeInt((int) crc.getValue());
    }

    /** Collects compressed bytes and writes them out as IDAT chunks of about CHUNK_SIZE. */
    private class IdatStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            idat.write(b);
            // The size is checked after each write, so a chunk can exceed CHUNK_SIZE by up to the
            // size of the last piece written.
            if (idat.size() >= CHUNK_SIZE) {
                flushIdat();
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            idat.write(b, off, len);
            if (idat.size() >= CHUNK_SIZE) {
                flushIdat();
            }
        }
    }
}
