/*
 * Offers typed put, get and remove calls built on two abstract hooks, writeValue and readValue.
 * Each type is paired with a fixed Encoder to bytes and Decoder from bytes, both based on
 * ByteCodec. remove writes the shared NULL_MARKER with an encoder that yields null, which
 * subclasses treat as a deletion.
 */
package com.daldato.library.prefs;

import com.daldato.library.crypto.secure.PreferenceStore;
import com.daldato.library.crypto.secure.storage.ByteCodec;

import java.io.Serializable;

/**
 * Simple sharedPreferences like interface
 */
public abstract class SecurePreferences implements PreferenceStore {

    /**
     * A sentinel compared by identity (==) to mark a removed key in caches and queues.
     */
    public static final Object NULL_MARKER = new Object();

    /**
     * Returns null whatever it is given; only remove passes it.
     */
    static final Encoder<?> NULL_ENCODER = new Encoder<Integer>() {

        @Override
        public byte[] encode(final Integer value) {
            return null;
        }

    };

    /**
     * Unboxes its argument, so it cannot encode a null Integer.
     */
    static final Encoder<?> INT_ENCODER = new Encoder<Integer>() {

        @Override
        public byte[] encode(final Integer value) {
            return ByteCodec.encodeInt(value.intValue());
        }

    };

    static final Decoder<?> INT_DECODER = new Decoder<Integer>() {

        @Override
        public Integer decode(final byte[] data) {
            return ByteCodec.decodeInt(data);
        }

    };

    static final Encoder<?> LONG_ENCODER = new Encoder<Long>() {

        @Override
        public byte[] encode(final Long value) {
            return ByteCodec.encodeLong(value.longValue());
        }

    };

    static final Decoder<?> LONG_DECODER = new Decoder<Long>() {

        @Override
        public Long decode(final byte[] data) {
            return ByteCodec.decodeLong(data);
        }

    };

    static final Encoder<?> FLOAT_ENCODER = new Encoder<Float>() {

        @Override
        public byte[] encode(final Float value) {
            return ByteCodec.encodeFloat(value.floatValue());
        }

    };

    static final Decoder<?> FLOAT_DECODER = new Decoder<Float>() {

        @Override
        public Float decode(final byte[] data) {
            return ByteCodec.decodeFloat(data);
        }

    };

    static final Encoder<?> STRING_ENCODER = new Encoder<String>() {

        @Override
        public byte[] encode(final String value) {
            return ByteCodec.encodeString(value);
        }

    };

    static final Decoder<?> STRING_DECODER = new Decoder<String>() {

        @Override
        public String decode(final byte[] data) {
            return ByteCodec.decodeString(data);
        }

    };

    /**
     * Returns the same array, not a copy.
     */
    static final Encoder<?> BYTES_ENCODER = new Encoder<byte[]>() {

        @Override
        public byte[] encode(final byte[] data) {
            return data;
        }

    };

    /**
     * Hands back the decrypted array as is.
     */
    static final Decoder<?> BYTES_DECODER = new Decoder<byte[]>() {

        @Override
        public byte[] decode(final byte[] data) {
            return data;
        }

    };

    static final Encoder<?> SERIALIZABLE_ENCODER = new Encoder<Serializable>() {

        @Override
        public byte[] encode(final Serializable value) {
            return ByteCodec.encodeSerializable(value);
        }

    };

    static final Decoder<?> SERIALIZABLE_DECODER = new Decoder<Serializable>() {

        @Override
        public Serializable decode(final byte[] data) {
            return ByteCodec.decodeSerializable(data);
        }

    };

    /**
     * Queues a removal rather than deleting at once; reads see defValue from then on.
     */
    @Override
    public boolean remove(final String key) {
        return writeValue(key, NULL_MARKER, NULL_ENCODER);
    }

    @Override
    public boolean putInt(final String key, final int value) {
        return writeValue(key, value, INT_ENCODER);
    }

    /**
     * On a miss readValue hands back the boxed defValue, so intValue always has a value to unbox.
     */
    @Override
    public int getInt(final String key, final int defValue) {
        return readValue(key, defValue, INT_DECODER).intValue();
    }

    @Override
    public boolean putLong(final String key, final long value) {
        return writeValue(key, value, LONG_ENCODER);
    }

    @Override
    public long getLong(final String key, final long defValue) {
        return readValue(key, defValue, LONG_DECODER).longValue();
    }

    @Override
    public boolean putString(final String key, final String value) {
        // The value is passed to writeValue as given, and STRING_ENCODER encodes it at flush time.
        return writeValue(key, value, STRING_ENCODER);
    }

    @Override
    public String getString(final String key, final String defValue) {
        return readValue(key, defValue, STRING_DECODER);
    }

    /**
     * Implementations receive the value together with the encoder to use later when persisting it;
     * the return value reports whether the write was accepted.
     */
    protected abstract <T> boolean writeValue(final String key, final T value, final Encoder<?> encoder);

    /**
     * Implementations must return defValue, not null, when nothing is stored, because the numeric
     * getters unbox the result.
     */
    protected abstract <T> T readValue(final String key, final T defValue, final Decoder<?> decoder);

    /**
     * Turns a typed value into the bytes that get encrypted and stored.
     */
    public interface Encoder<T> {
        public byte[] encode(T data);
    }

    /**
     * Turns decrypted bytes back into a typed value.
     */
    public interface Decoder<T> {
        public T decode(byte[] data);
    }

}
