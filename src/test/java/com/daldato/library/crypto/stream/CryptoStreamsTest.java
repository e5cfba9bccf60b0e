/*
 * Tests the crypto stream classes at three levels. A CRC stream runs over a length-limited stream.
 * A round trip uses an encrypted stream that the test builds by filling an Encryptor's fields by
 * hand. A one-bit change must make decrypt refuse. The encrypt helper and decrypt must agree on
 * the header layout, the CRC coverage and the footer that finish writes.
 */
package com.daldato.library.crypto.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The crypto streams: what an Encryptor finishes, Encryptor.decrypt restores with the public key,
 * and a changed byte fails the integrity check.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoStreamsTest {

    private static final byte[] DATA = "recorded settings, pushed from the server".getBytes();

    @Test
    public void limitedCrcReadStopsAtLengthAndChecksumsIt() throws IOException {
        // The app's own manifest and resources file are what Robolectric loaded.
        assertEquals("com.screenshot.REC.screen.recorder.free.durecorder",
                RuntimeEnvironment.getApplication().getPackageName());
        byte[] data = "header+payload+trailer".getBytes("UTF-8");
        // The limit of 14 is exactly header+payload (6 + 1 + 7 bytes), so the trailer after it is
        // never read.
        CrcInputStream in = new CrcInputStream(new LimitedInputStream(new ByteArrayInputStream(data), 14));
        // With readAll's 4-byte buffer the 14 bytes arrive as 4, 4, 4 and 2, so the limit must cut
        // the last read short.
        byte[] read = readAll(in);
        assertArrayEquals("header+payload".getBytes("UTF-8"), read);
        CRC32 crc = new CRC32();
        crc.update(read);
        // The CRC and count cover only the 14 bytes that passed through, not the whole source
        // array.
        assertEquals(crc.getValue(), in.getCrc());
        assertEquals(14, in.getCount());
    }

    @Test
    public void encryptedStreamDecryptsWithThePublicKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Both payload forms are covered, plain and gzip, and each gets a fresh AES key inside
        // encrypt.
        for (boolean gzip : new boolean[] {false, true}) {
            byte[] encrypted = encrypt(DATA, keys, gzip);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertTrue(Encryptor.decrypt(new ByteArrayInputStream(encrypted), encrypted.length, out, publicKey(keys)));
            assertArrayEquals(DATA, out.toByteArray());
        }
    }

    @Test
    public void changedByteFailsTheIntegrityCheck() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] encrypted = encrypt(DATA, keys, false);
        // The stream length stays the same, so only the content check can catch the change.
        encrypted[encrypted.length - 20] ^= 1;
        assertFalse(Encryptor.decrypt(new ByteArrayInputStream(encrypted), encrypted.length,
                new ByteArrayOutputStream(), publicKey(keys)));
    }

    private static String publicKey(KeyPair keys) {
        // Encodes the public key's X.509 bytes as Base64 without line breaks, the string form
        // decrypt takes.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Writes the stream as the server does: the AES key sealed with the private key in the
     * header, the payload through the Encryptor's chain, and the footer that finish() adds.
     */
    private static byte[] encrypt(byte[] data, KeyPair keys, boolean gzip) throws Exception {
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // A 16-byte key selects AES-128.
        byte[] aesKey = new byte[16];
        new java.security.SecureRandom().nextBytes(aesKey);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The AES key is sealed with the private key so that decrypt can recover it with the
        // public key alone.
        rsa.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        byte[] sealedKey = rsa.doFinal(aesKey);

        Encryptor encryptor = new Encryptor();
        encryptor.rawOut = raw;
        // The anonymous subclass sets out and crc in an instance initializer, so the header and
        // the cipher text pass through one CRC that starts counting at the first byte.
        encryptor.crcOut = new CrcOutputStream() {
            {
                out = raw;
                crc = new CRC32();
            }
        };
        encryptor.header = new DataOutputStream(encryptor.crcOut);
        // Header layout in order: two single bytes, the sealed key's length as a short, the sealed
        // key, then an int.
        encryptor.header.writeByte(2);
        encryptor.header.writeByte(gzip ? 1 : 0);
        encryptor.header.writeShort(sealedKey.length);
        encryptor.header.write(sealedKey);
        // The int is 4 + sealed key length + 4; for example, a 256-byte sealed key gives 264.
        encryptor.header.writeInt(4 + sealedKey.length + 4);
        encryptor.cipher = Cipher.getInstance("AES/CFB/NoPadding");
        // The IV is derived from the AES key through FileFormat.deriveIv, so no IV is written to
        // the header.
        encryptor.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(FileFormat.deriveIv(aesKey)));
        // The cipher writes into crcOut, so the CRC covers cipher text, not plain text.
        encryptor.cipherOut = new CipherOutputStream(encryptor.crcOut, encryptor.cipher);
        OutputStream payload = encryptor.cipherOut;
        if (gzip) {
            // gzip sits above the cipher stream, so the data is compressed before it is encrypted.
            encryptor.gzipOut = new GZIPOutputStream(encryptor.cipherOut);
            payload = encryptor.gzipOut;
        }
        payload.write(data);
        // finish adds the footer from the fields set above, so each of them must be assigned
        // before it runs.
        encryptor.finish();
        return raw.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4];
        // Stops at the first read that returns 0 or -1.
        for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
