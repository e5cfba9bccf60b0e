/*
 * Keeps typed key/value pairs encrypted in a PreferenceStorage, with an in-memory cache in front
 * and writes batched onto a background task. load must run first: it stores the cipher, then
 * either writes an encrypted marker under a hashed fixed key into new storage or decrypts and
 * checks that marker in existing storage, and finally sets loaded and wakes any waiting threads.
 * Reads and writes block in awaitLoaded until then. Writes go into memory and pendingWrites under
 * valueLock, and BatchWriter drains up to 200 entries per run, encrypts them outside the lock and
 * hands them to storage.writeBatch. commit queues a Runnable under the null key, which BatchWriter
 * runs after writing the batch in which it finds it.
 */
package com.daldato.library.prefs;

import com.daldato.library.crypto.CryptoConfig;
import com.daldato.library.crypto.secure.cache.PendingEntry;
import com.daldato.library.crypto.secure.storage.ByteCodec;
import com.daldato.library.crypto.util.Logger;
import com.daldato.library.crypto.util.StopWatch;
import com.daldato.library.executor.TaskExecutor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

/*
 * Sharedpreferences like class with encryption support
 */
public final class EncryptedPreferences extends SecurePreferences {

    PreferencesConfig config;

    String storeName;

    com.daldato.library.crypto.secure.cipher.DataCipher cipher;

    com.daldato.library.crypto.secure.storage.PreferenceStorage storage;

    /**
     * Guards memory and pendingWrites; it is held only for map access, while encryption and
     * storage calls happen outside it.
     */
    Object valueLock = new Object();

    /**
     * Set in load's finally block whatever the outcome, which lets awaitLoaded stop waiting even
     * when load fails.
     */
    boolean loaded = false;

    boolean closed = false;

    /**
     * True only when load found or wrote a valid marker; reads, writes and flushes all check it
     * once loaded is set.
     */
    boolean loadSucceeded = false;

    HashMap<String, PendingEntry> cache = new LinkedHashMap<String, PendingEntry>();

    /**
     * Writes waiting for BatchWriter, one entry per key, so a later put replaces an earlier one
     * for the same key; the null key holds the commit signal, and insertion order decides which
     * 200 entries are written first.
     */
    HashMap<String, PendingEntry> pendingWrites = new LinkedHashMap<String, PendingEntry>();

    BatchWriter writer = new BatchWriter();

    /**
     * Guards writer.writing, so that only one ordinary delayed flush is queued at a time.
     */
    Object writerLock = new Object();

    com.daldato.library.crypto.secure.cache.MemoryCache memory = new com.daldato.library.crypto.secure.cache.MemoryCache();

    /**
     * Static, so timings and the count below are summed over every instance.
     */
    static final StopWatch timer = new StopWatch(1);

    static int flushedCount = 0;

    /**
     * Only builds the storage handle; nothing can be read or written until load supplies a cipher.
     */
    public EncryptedPreferences(final com.daldato.library.crypto.secure.storage.StorageFactory storageFactory, final PreferencesConfig config, final String storeName) {
        this.config = config;
        this.storeName = storeName;
        this.storage = new com.daldato.library.crypto.secure.storage.PreferenceStorage(storageFactory, config.getName(), this.storeName);
    }

    /**
     * False while load is still running; true once load has finished without success, or when
     * closed is set.
     */
    public boolean hasFailed() {
        if (loaded && !loadSucceeded) {
            return true;
        }
        if (closed) {
            return true;
        }
        return false;
    }

    /**
     * Calls config.prepare() first, then validates or creates the storage while holding this
     * instance's monitor. A null cipher, a failed create, a failed marker write, or a marker that
     * does not decrypt to 1 each leave loadSucceeded false.
     */
    public void load(final com.daldato.library.crypto.secure.cipher.DataCipher cipher) {
        synchronized (config) {
            config.prepare();
        }
        synchronized (this) {
            loadSucceeded = false;
            try {
                if (cipher == null) {
                    return;
                } else {
                    this.cipher = cipher;
                }

                // New storage gets the marker written, so that a later load can check its cipher
                // against it.
                if (!storage.exists()) {
                    if (!storage.create()) {
                        return;
                    }
                    if (!writeProbe()) {
                        return;
                    }
                    loadSucceeded = true;
                    closed = false;
                    return;
                }

                final String key = hashKey("t26a26ebfab9b4e5f9f39784402706fd6efdf7081");
                final byte[] rawData = storage.read(key);
                // Storage exists but has no marker: write one instead of failing.
                if (rawData == null) {
                    if (!writeProbe()) {
                        return;
                    }
                } else if (!verifyEntry(key, rawData)) {
                    return;
                }
                loadSucceeded = true;
                closed = false;
            } finally {
                loaded = true;
                this.notifyAll();
            }
        }
    }

    /**
     * Decrypts with the key derived from the hashed key and accepts only the int 1; a null result
     * from decrypt counts as a mismatch.
     */
    private boolean verifyEntry(final String key, final byte[] rawData) {
        final byte[] data = cipher.decrypt(rawData, deriveKey(key));
        if (data == null) {
            return false;
        }
        if (ByteCodec.decodeInt(data) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Encrypts the int 1 under the marker's hashed key; a null cipher result, or a write that
     * returns zero or less, counts as failure.
     */
    private boolean writeProbe() {
        final String key = hashKey("t26a26ebfab9b4e5f9f39784402706fd6efdf7081");
        final byte[] encryptedData = cipher.encrypt(ByteCodec.encodeInt(1), deriveKey(key));
        if (encryptedData == null) {
            return false;
        }
        if (storage.write(key, encryptedData) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Waits until load has finished, waking every 1000ms to log; an interrupt is printed and the
     * wait goes on. Returns whether load succeeded.
     */
    private boolean awaitLoaded() {
        synchronized (this) {
            while (!loaded) {
                try {
                    if (CryptoConfig.logEnabled) {
                        Logger.log("wait storage 1000ms ...");
                    }
                    this.wait(1000);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return loadSucceeded;
    }

    /**
     * Prefixes storeName, so the same key in two stores maps to different storage entries.
     */
    String hashKey(final String key) {
        return com.daldato.library.crypto.secure.cipher.KeyHasher.hash(storeName + key);
    }

    /**
     * Each entry's 16-byte cipher key is derived from its hashed storage key.
     */
    private byte[] deriveKey(final String key) {
        return com.daldato.library.crypto.secure.cipher.KeyHasher.hashBytes(key, 16);
    }

    private void checkNotClosed() {
        if (config.isClosed()) {
            throw new RuntimeException("SecurePreferences " + config.getName() + " is closed.");
        }
        if (closed) {
            throw new RuntimeException(storeName + " is closed.");
        }
    }

    /**
     * Returns false when load failed; otherwise it only updates the in-memory maps and leaves
     * storage to BatchWriter. If memory already holds an equal value, nothing is queued: calling
     * putInt("a", 5) twice queues only the first call.
     */
    @Override
    protected <T> boolean writeValue(final String key, final T value, final Encoder<?> encoder) {

        if (!awaitLoaded()) {
            return false;
        }

        checkNotClosed();

        synchronized (valueLock) {
            final T currentValue = (T) memory.get(key);
            if (currentValue != null && currentValue.equals(value)) {
                return true;
            }
            memory.put(key, value);

            // A remove arrives here as NULL_MARKER and is queued like any other value.
            final PendingEntry entry = PendingEntry.obtain();
            entry.key = key;
            entry.value = value;
            entry.encoder = encoder;
            pendingWrites.put(key, entry);
        }

        // Queues a 1000ms delayed flush, unless one is already pending.
        scheduleFlush(false);

        return true;
    }

    /**
     * Looks in memory first, then in pending writes, then in storage. NULL_MARKER in either map
     * means the key was removed, so the caller gets defValue.
     */
    @Override
    protected <T> T readValue(final String key, final T defValue, final Decoder<?> decoder) {

        if (!awaitLoaded()) {
            return defValue;
        }

        checkNotClosed();

        synchronized (valueLock) {
            final T value = (T) memory.get(key);
            if (value == NULL_MARKER) {
                return defValue;
            } else if (value != null) {
                return value;
            }

            final PendingEntry entry = pendingWrites.get(key);
            if (entry != null) {
                final T cachedValue = (T) entry.value;
                if (cachedValue == NULL_MARKER) {
                    return defValue;
                } else if (cachedValue != null) {
                    return cachedValue;
                }
            }
        }

        // The storage read and decryption run outside valueLock, so writers can proceed in the
        // meantime.
        final String hashedKey = hashKey(key);
        final byte[] encryptedValue = storage.read(hashedKey);
        final byte[] rawValue = cipher.decrypt(encryptedValue, deriveKey(hashedKey));
        Object decodeValue = null;
        if (rawValue != null) {
            decodeValue = decoder.decode(rawValue);
        }

        // avoid reload from persistence store to cache again and again when miss
        synchronized (valueLock) {
            // A write may have landed during the storage read, so this recheck lets it win over
            // the older stored value.
            final T value = (T) memory.get(key);
            if (value == NULL_MARKER) {
                return defValue;
            } else if (value != null) {
                return value;
            }

            final PendingEntry entry = pendingWrites.get(key);
            if (entry != null) {
                final T cachedValue = (T) entry.value;
                if (cachedValue == NULL_MARKER) {
                    return defValue;
                } else if (cachedValue != null) {
                    return cachedValue;
                }
            }

            // Only a decoded hit is cached; a key with nothing stored is not recorded, so each
            // read of it goes to storage again.
            if (decodeValue != null) {
                memory.put(key, decodeValue);
                return (T) decodeValue;
            }
        }

        return defValue;
    }

    public boolean scheduleFlush(final boolean fast) {
        return scheduleFlush(fast, false);
    }

    /**
     * A fast request always queues a run even while one is pending, and a normal one is dropped
     * while writing is set. Delays are 100ms when fast and 1000ms otherwise; immediate runs the
     * writer through execute instead. Always returns true.
     */
    public boolean scheduleFlush(final boolean fast, final boolean immediate) {

        synchronized (writerLock) {
            if (fast || !writer.writing) {
                writer.writing = true;
                if (immediate) {
                    TaskExecutor.execute(writer);
                } else {
                    TaskExecutor.schedule(writer, fast ? 100 : 1000);
                }
            }
        }

        return true;
    }

    /**
     * Blocks until the queued signal runs after a flush, or returns at once if load has not
     * succeeded; an interrupt ends the wait silently.
     */
    @Override
    public void commit() {
        final CountDownLatch latch = new CountDownLatch(1);
        signalWhenFlushed(latch);
        try {
            latch.await();
        } catch (final InterruptedException e) {}
    }

    public void signalWhenFlushed(final CountDownLatch latch) {

        // Before load has finished, or after it failed, the latch is released at once, so commit
        // does not block.
        if (!loaded || !loadSucceeded) {
            latch.countDown();
            return;
        }

        final Runnable previous;

        synchronized (valueLock) {
            // A signal that is already queued is taken out and chained into the new one, so a
            // single null-key entry releases every waiting latch in order.
            if (pendingWrites.containsKey(null)) {
                final PendingEntry entry = pendingWrites.remove(null);
                previous = ((Runnable)entry.value);
                entry.recycle();
            } else {
                previous = null;
            }

            final Runnable signal = new Runnable() {

                @Override
                public void run() {

                    if (previous != null) {
                        previous.run();
                    }

                    latch.countDown();
                }

            };

            final PendingEntry signalEntry = PendingEntry.obtain();
            signalEntry.key = null;
            signalEntry.value = signal;
            signalEntry.encoder = null;

            pendingWrites.put(null, signalEntry);
        }

        // fast plus immediate runs the writer now, without the pending-flush check.
        scheduleFlush(true, true);
    }

    class BatchWriter implements Runnable {

        /**
         * Set when a run is queued and cleared as that run starts, so writes arriving during a
         * flush queue a further run.
         */
        volatile boolean writing = false;

        /**
         * Reused across runs; it holds at most one batch of 200 entries.
         */
        volatile PendingEntry[] buffer = new PendingEntry[200];

        @Override
        public void run() {

            int count = 0;
            long duration;

            try {
                timer.start(0);
                synchronized (writerLock) {
                    writing = false;
                }

                // A store whose load failed writes nothing, and its pending entries stay queued.
                if (loaded && loadSucceeded) {
                    count = flushBatch();
                }
            } catch (final Throwable e) {
                e.printStackTrace();
            } finally {
                writing = false;
                duration = timer.stop(0);
            }

            if (CryptoConfig.logEnabled) {
                // flushedCount is cumulative over all instances, so totalAvg is a global figure.
                if (flushedCount > 0 && count > 0) {
                    Logger.log("write " + storeName + ":" + count
                            + " items in " + duration + "ms, avg=" + (duration / count)
                            + "ms, totalAvg=" + (timer.total(0) / flushedCount) + "ms, totalCount="
                            + flushedCount);
                }
            }
        }

        /**
         * Under valueLock it picks out the commit signal and up to 200 entries in insertion order
         * and removes them from pendingWrites. It then encodes and encrypts them outside the lock
         * and writes them all in one call. Returns the number of entries written.
         */
        public <T> int flushBatch() {

            int count = 0;
            Runnable flushRunnable = null;
            boolean pending = false;

            synchronized (valueLock) {
                if (pendingWrites.isEmpty()) {
                    return 0;
                }

                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = null;
                }

                for (final PendingEntry e : pendingWrites.values()) {
                    // the flush signal is stored under the null key without an encoder
                    if (e.key == null && e.encoder == null && e.value instanceof Runnable) {
                        flushRunnable = (Runnable) e.value;
                        continue;
                    }
                    // Entries past 200 stay pending and trigger another fast flush at the end: 450
                    // queued entries go out as 200, 200 and 50 over three runs.
                    if (count < 200) {
                        buffer[count] = e;
                        count++;
                    } else {
                        break;
                    }
                }

                if (flushRunnable != null) {
                    pendingWrites.remove(null);
                }

                for (int i = 0; i < count; i++) {
                    final PendingEntry entry = buffer[i];
                    if (entry != null) {
                        pendingWrites.remove(entry.key);
                    }
                }

                pending = !pendingWrites.isEmpty();
            }

            for (int i = 0; i < count; i++) {
                final PendingEntry entry = buffer[i];
                if (entry != null) {
                    final String hashedKey = hashKey(entry.key);
                    entry.hashedKey = hashedKey;
                    // Removed keys reach writeBatch with a null encryptedValue.
                    if (entry.value != NULL_MARKER) {
                        final byte[] rawValue = ((Encoder<Object>) entry.encoder).encode(entry.value);
                        final byte[] encryptedValue = cipher.encrypt(rawValue, deriveKey(hashedKey));
                        entry.encryptedValue = encryptedValue;
                    } else {
                        entry.encryptedValue = null;
                    }
                }
            }

            flushedCount += count;

            storage.writeBatch(buffer, count);

            // Runs only after writeBatch, so the latch counts down once this batch is stored; any
            // exception it throws is swallowed.
            if (flushRunnable != null) {
                try {
                    flushRunnable.run();
                } catch (final Throwable e) {

                }
            }

            // Entries left over by the 200 limit, or added meanwhile, get a 100ms follow-up run.
            if (pending) {
                scheduleFlush(true);
            }

            return count;
        }

    }
}
