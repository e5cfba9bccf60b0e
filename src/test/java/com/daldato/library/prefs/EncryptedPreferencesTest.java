/*
 * Exercises EncryptedPreferences over a StorageFactory rooted in a temporary folder. One instance
 * writes values and commits, then a second instance opened on the same folder and secret reads
 * them back, and the stored files are checked not to hold the plain text. The other test opens the
 * same data with a different secret and expects a failed load, default reads and refused writes.
 */
package com.daldato.library.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldato.library.crypto.secure.cipher.DataCipher;
import com.daldato.library.crypto.secure.storage.StorageFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Encrypted preferences: values stored encrypted, read back by a new instance, and a wrong key fails. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call builds a fresh instance over the same folder, config name and sub-name and loads
     * it with a DataCipher keyed by the secret's UTF-8 bytes, so two calls with equal secrets see
     * the same stored data.
     */
    private EncryptedPreferences open(String secret) {
        EncryptedPreferences prefs = new EncryptedPreferences(new StorageFactory(folder.getRoot()),
                new PreferencesConfig("notify_items"), "config");
        prefs.load(new DataCipher(secret.getBytes(StandardCharsets.UTF_8)));
        return prefs;
    }

    @Test
    public void valuesAreStoredEncryptedAndReadBack() throws Exception {
        EncryptedPreferences prefs = open("secret");
        assertTrue(prefs.putString("title", "plain title"));
        prefs.putInt("count", 7);
        prefs.putLong("time", 1L << 40);
        prefs.putString("gone", "soon");
        // Removing a key before commit leaves no file for it, which the count of four files below
        // relies on.
        prefs.remove("gone");
        prefs.commit();

        EncryptedPreferences reopened = open("secret");
        assertFalse(reopened.hasFailed());
        assertEquals("plain title", reopened.getString("title", null));
        assertEquals(7, reopened.getInt("count", 0));
        assertEquals(1L << 40, reopened.getLong("time", 0));
        assertNull(reopened.getString("gone", null));

        File[] stored = new File(folder.getRoot(), "notify_items/config").listFiles();
        assertEquals(4, stored.length); // the probe and three values
        for (File file : stored) {
            // ISO-8859-1 maps every byte to exactly one char, so any file content decodes and a
            // plain copy of the title would show up as this substring.
            assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("plain title"));
        }
    }

    @Test
    public void anotherKeyFailsToLoadAndReadsDefaults() {
        EncryptedPreferences prefs = open("secret");
        prefs.putString("title", "plain title");
        prefs.commit();

        EncryptedPreferences wrong = open("other secret");
        assertTrue(wrong.hasFailed());
        assertEquals("default", wrong.getString("title", "default"));
        // After a failed load putString returns false, the same result that the first test checks
        // is true on a normal load.
        assertFalse(wrong.putString("title", "overwritten"));
    }
}
