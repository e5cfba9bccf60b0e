/*
 * Reads a file opened read-only through RandomAccessFile, keeping its own copy of the current
 * offset and the length measured at open time. read and skip move that offset forward by the bytes
 * consumed, and seek moves it to any offset. peek reads without moving the offset. read sets the
 * offset to the stored length and returns -1 at end of file or on an I/O error. Only the
 * constructor lets an IOException escape, and it escapes unchecked; every later error is printed
 * and swallowed.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SeekableFileReader {

    private RandomAccessFile file;
    /**
     * position is kept by this class rather than queried from the file on each call; length is
     * read once in the constructor and never refreshed, so later growth of the file is not seen.
     */
    private long position, length;

    public SeekableFileReader(String filename) {
        try {
            file = new RandomAccessFile(filename, "r");
            position = 0;
            length = file.length();
        } catch (IOException e) {
            // The IOException, such as the FileNotFoundException for a missing file, leaves the
            // constructor as is even though it is checked, so callers need no throws clause to
            // receive it.
            throw rethrowUnchecked(e);
        }
    }

    private void advancePosition(long pos) {
        // -1 is the end-of-stream value of RandomAccessFile.read and leaves the offset unchanged.
        if(pos != -1)
            position += pos;
    }

    /**
     * Returns the count actually skipped, which can be below n and is 0 at end of file because
     * skipBytes stops there. A non-positive n returns -1 without moving. When skipBytes throws,
     * the offset jumps to the stored length and -1 is returned.
     */
    public int skip(long n) {
        int skipped = 0;
        try {
            if (n > 0) {
                skipped = file.skipBytes((int) n);
                if (skipped != -1) {
                    advancePosition(skipped);
                    return skipped;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (n > 0) position = length;
        return -1;
    }

    /**
     * Reads up to len bytes into b at off and adds the count read to the offset. At end of file or
     * on an IOException it returns -1 and sets the offset to the stored length, so getPosition
     * then equals getLength.
     */
    public int read(byte b[], int off, int len) {
        try {
            int n = file.read(b, off, len);
            if(n != -1){
                advancePosition(n);
                return n;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        position = length;
        return -1;
    }

    public int peek(byte b[], int off, int len) {
        try {
            int n = file.read(b, off, len);
            if(n != -1) {
                // Moving the file pointer back to the tracked offset makes the next read return
                // the same bytes. This relies on position matching the file pointer before the
                // call; at end of file it returns -1 and the offset is untouched.
                file.seek (position);
                return n;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void seek(long newpos) {
        try {
            file.seek(newpos);
            // The offset is read back from the file pointer. If seek throws, as for a negative
            // newpos, the error is printed and the offset keeps its old value.
            position = file.getFilePointer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public long getPosition() {
        return position;
    }

    public long getLength() {
        return length;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so the original exception object is thrown
        // unchanged. The RuntimeException return type only lets callers write throw
        // rethrowUnchecked(e); the method never returns normally.
        throw (T) thrown;
    }
}
