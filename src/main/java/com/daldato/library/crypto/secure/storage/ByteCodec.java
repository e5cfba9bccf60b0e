/*
 * Turns stored values into bytes and back with fixed layouts: 4 bytes for int and float, 8 for
 * long, UTF-8 for text and Java serialization for other objects. The bytes carry no type tag, so a
 * value must be decoded with the decoder that matches its encoder.
 */
package com.daldato.library.crypto.secure.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Converts stored values to and from bytes: numbers big-endian, strings as UTF-8.
 */
public class ByteCodec {

    public static byte[] encodeInt(int value) {
        // ByteBuffer is big-endian by default, so 1 encodes as 00 00 00 01.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static int decodeInt(byte[] data) {
        // Reads the first 4 bytes; fewer bytes throw BufferUnderflowException, and extra bytes are
        // ignored.
        return ByteBuffer.wrap(data).getInt();
    }

    public static byte[] encodeLong(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static long decodeLong(byte[] data) {
        // Needs at least 8 bytes, just as decodeInt needs 4.
        return ByteBuffer.wrap(data).getLong();
    }

    public static byte[] encodeFloat(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    public static float decodeFloat(byte[] data) {
        return ByteBuffer.wrap(data).getFloat();
    }

    public static byte[] encodeString(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String decodeString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] encodeSerializable(Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            // A serialization failure, such as a field whose class isn't Serializable, surfaces as
            // IllegalArgumentException because the method declares no checked exception.
            throw new IllegalArgumentException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns null when the bytes hold no readable object.
     */
    public static Serializable decodeSerializable(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
