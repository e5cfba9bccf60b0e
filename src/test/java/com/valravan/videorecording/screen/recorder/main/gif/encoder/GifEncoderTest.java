/*
 * Runs GifEncoder through its lifecycle: settings, start, addFrame, then finish or cancel. The
 * first test reads the written file's bytes to check the header, the logical screen size, the
 * looping extension and the trailer. It then decodes the first frame with Android's decoder in
 * native graphics mode to check its colours. The second test checks that frames are refused before
 * start and after cancel, and that start reports failure for a path it can't open.
 */
package com.valravan.videorecording.screen.recorder.main.gif.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The GIF the recorder writes: frames in, a looping GIF89a out that decodes to the frames' colours. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEncoderTest {
    /**
     * A new folder for each test, deleted afterwards, so output files never collide.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void framesBecomeALoopingGifThatDecodes() throws Exception {
        File out = folder.newFile("rec.gif");
        GifEncoder encoder = new GifEncoder();
        // A repeat count is written as the NETSCAPE2.0 application extension, which the bytes
        // below must contain.
        encoder.setRepeat(0);
        encoder.setSize(64, 48);
        encoder.setDelay(160);
        encoder.setQuality(20);
        assertTrue(encoder.start(out.getPath()));
        // a frame of another size is scaled to the GIF's size
        encoder.addFrame(halves(Color.RED, Color.BLUE, 64, 48));
        encoder.addFrame(halves(Color.GREEN, Color.WHITE, 128, 96));
        encoder.finish();

        byte[] bytes = Files.readAllBytes(out.toPath());
        assertEquals("GIF89a", new String(bytes, 0, 6, StandardCharsets.US_ASCII));
        // Bytes 6 to 9 hold the logical screen width and height, each a little-endian 16-bit
        // value: 64 is stored as 0x40, 0x00.
        assertEquals(64, (bytes[6] & 0xff) | (bytes[7] & 0xff) << 8);
        assertEquals(48, (bytes[8] & 0xff) | (bytes[9] & 0xff) << 8);
        assertTrue(new String(bytes, StandardCharsets.US_ASCII).contains("NETSCAPE2.0"));
        // 0x3b is the GIF trailer; only finish writes it, as the second test relies on.
        assertEquals(0x3b, bytes[bytes.length - 1]);

        Bitmap first = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(first);
        assertEquals(64, first.getWidth());
        // The sample points sit well away from the seam at x = 32: x = 5 lies in the red left half
        // and x = 58 in the blue right half.
        assertEquals(Color.RED, first.getPixel(5, 24));
        assertEquals(Color.BLUE, first.getPixel(58, 24));
    }

    @Test
    public void framesAreRefusedBeforeStartAndAfterCancel() throws Exception {
        GifEncoder encoder = new GifEncoder();
        try {
            encoder.addFrame(halves(Color.RED, Color.BLUE, 8, 8));
            fail("a frame before start");
        } catch (EncoderException expected) {
        }
        // A path under directories that don't exist can't be opened, so start returns false rather
        // than throwing, and the same encoder can still be started afterwards.
        assertFalse(encoder.start(new File(folder.getRoot(), "missing/dir/x.gif").getPath()));

        File out = folder.newFile("cancelled.gif");
        assertTrue(encoder.start(out.getPath()));
        encoder.cancel();
        try {
            encoder.addFrame(halves(Color.RED, Color.BLUE, 8, 8));
            fail("a frame after cancel");
        } catch (EncoderException expected) {
        }
        // Called after cancel to free what the encoder still holds before the file is read.
        encoder.release();
        // a cancelled GIF gets no trailer
        byte[] bytes = Files.readAllBytes(out.toPath());
        // The cancelled file may be empty or partly written; either way it must not end with the
        // trailer.
        assertTrue(bytes.length == 0 || bytes[bytes.length - 1] != 0x3b);
    }

    /**
     * Paints the left colour where x < width / 2 and the right colour elsewhere: for width 64,
     * columns 0 to 31 and 32 to 63.
     */
    private static Bitmap halves(int left, int right, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, x < width / 2 ? left : right);
            }
        }
        return bitmap;
    }
}
