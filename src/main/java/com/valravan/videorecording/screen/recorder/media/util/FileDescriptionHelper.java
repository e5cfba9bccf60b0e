package com.valravan.videorecording.screen.recorder.media.util;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * Appends a text trailer to a file and reads or blanks it again; the trailer is recognised only by
 * the fixed int flag in the last 4 bytes.
 */
public class FileDescriptionHelper {
    private static final String TAG = "DuFileDecorater";

    /**
     * Write "description" string into "file"'s tail of end.</br>
     * <p/>
     * The appended layout is: description string bytes (UTF-8), length of those bytes (int),
     * flag (int), end of file.
     * <p>
     * LENGTH--------length of description in bytes<br/>
     * FLAG--------a predefined const magic int.
     *
     * @param file:       file that will be decorated
     * @param descrpition description string
     * @param padding     if true, an existing description is cleared before appending
     */
    public static void writeDescription(File file, String descrpition, boolean padding) throws IOException {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("File is not exist");
        }
        if (!file.canRead() || !file.canWrite()) {
            throw new IllegalStateException("Permission denied when writing file");
        }
        if (TextUtils.isEmpty(descrpition)) {
            MediaLog.logWarn(TAG, "'Description' is empty, have not append any thing to file");
            return;
        }
        byte[] descriptionBytes = null;
        try {
            descriptionBytes = descrpition.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        // Opened in "rw" mode so that clearDescription can read the old trailer and write to it
        // through the same handle.
        RandomAccessFile randomAccess = new RandomAccessFile(file, "rw");
        if (padding) {
            // Clearing only zeroes the first byte of the old description, so the old trailer stays
            // in the file and the new one is appended after it.
            clearDescription(file, randomAccess, false);
        }

        int descriptionLength = descriptionBytes.length;
        // Seeks to the current length so the new trailer goes after everything already in the
        // file, including any trailer that was just cleared.
        randomAccess.seek(file.length());
        randomAccess.write(descriptionBytes);
        // RandomAccessFile.writeInt is big-endian, so a 5-byte description gives 5 bytes, then 00
        // 00 00 05, then the 4 flag bytes: 13 bytes added in total.
        randomAccess.writeInt(descriptionLength);
        // The same constant is compared in readDescription and clearDescription, so it must stay
        // identical in all three methods.
        int flag = 938477123;
        randomAccess.writeInt(flag);
        closeQuietly(randomAccess);
    }

    /**
     * Read "description" string from "file"'s tail of end.</br>
     * <p/>
     * If this file is a du file, will extracte "description" info and return description String;
     * If this file has no description flag, will return null.
     *
     * @param file:du file or mp4 file
     * @return the description, or null if the file carries none
     */
    public static String readDescription(File file) throws IOException {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("file is not exist");
        }
        if (!file.canRead()) {
            throw new IllegalStateException("Permission denied when reading file");
        }
        RandomAccessFile randomAccess = new RandomAccessFile(file, "r");
        long fileSize = file.length();
        // The flag sits in the last 4 bytes, so it is read from offset fileSize - 4.
        randomAccess.seek(fileSize - 4);

        int flag = randomAccess.readInt();
        if (flag != 938477123) {
            MediaLog.logWarn(TAG, "This file is either not Du File or have not description info");
            closeQuietly(randomAccess);
            return null;
        }
        // The length field sits just before the flag, in bytes fileSize - 8 to fileSize - 5.
        randomAccess.seek(fileSize - 8);
        int descriptionLength = randomAccess.readInt();
        // Rejects a negative length and any length that would start before offset 0. For example,
        // a 20-byte file allows a length of at most 12.
        if (descriptionLength < 0 || descriptionLength > fileSize - 8) {
            MediaLog.logWarn(TAG, "Description length is out of range: " + descriptionLength);
            closeQuietly(randomAccess);
            return null;
        }
        // Example: with fileSize 113 and length 5, the description bytes sit at offsets 100 to
        // 104.
        randomAccess.seek(fileSize - 8 - descriptionLength);
        byte[] descriptionBytes = new byte[descriptionLength];
        randomAccess.read(descriptionBytes);
        closeQuietly(randomAccess);
        // Decoded as UTF-8 to match writeDescription.
        return new String(descriptionBytes, "UTF-8");
    }

    /**
     * clear desription info</br>
     * <p>
     * Overwrites the first byte of the description data with 0; the file length is unchanged.
     * @param file
     * @param randomAccess
     * @param close if true, randomAccess is closed afterwards
     */
    public static void clearDescription(File file, RandomAccessFile randomAccess, boolean close) throws IOException {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("file is not exist");
        }
        if (!file.canRead()) {
            throw new IllegalStateException("Permission denied when writing file");
        }
        long fileSize = file.length();
        randomAccess.seek(fileSize - 4);

        int flag = randomAccess.readInt();
        if (flag != 938477123) {
            MediaLog.logWarn(TAG, "Don't detect Du file description data, nothing need to clear.");
            // Returns here without closing randomAccess, even when close is true.
            return;
        }
        randomAccess.seek(fileSize - 8);
        int descriptionLength = randomAccess.readInt();
        if (descriptionLength < 0 || descriptionLength > fileSize - 8) {
            MediaLog.logWarn(TAG, "Description length is out of range: " + descriptionLength);
            return;
        }
        randomAccess.seek(fileSize - 8 - descriptionLength);
        // Blanks only one byte. The flag and length are left in place, so readDescription still
        // finds a trailer and returns text that starts with a NUL character.
        randomAccess.writeByte(0);
        if (close) {
            closeQuietly(randomAccess);
        }
    }

    /**
     * Close errors are printed and swallowed, so the caller's result is not affected by a failed
     * close.
     */
    private static void closeQuietly(Closeable target) {
        if (target != null) {
            try {
                target.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
