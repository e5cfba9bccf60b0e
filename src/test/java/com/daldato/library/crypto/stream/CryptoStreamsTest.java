package com.daldato.library.crypto.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crypto streams' framing: a limited read stops at its length, and the CRC covers what was read. */
@RunWith(RobolectricTestRunner.class)
public class CryptoStreamsTest {

    @Test
    public void limitedCrcReadStopsAtLengthAndChecksumsIt() throws IOException {
        // The app's own manifest and resources file are what Robolectric loaded.
        assertEquals("com.screenshot.REC.screen.recorder.free.durecorder",
                RuntimeEnvironment.getApplication().getPackageName());
        byte[] data = "header+payload+trailer".getBytes("UTF-8");
        CrcInputStream in = new CrcInputStream(new LimitedInputStream(new ByteArrayInputStream(data), 14));
        byte[] read = readAll(in);
        assertArrayEquals("header+payload".getBytes("UTF-8"), read);
        CRC32 crc = new CRC32();
        crc.update(read);
        assertEquals(crc.getValue(), in.getCrc());
        assertEquals(14, in.getCount());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4];
        for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
