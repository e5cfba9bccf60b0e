/*
 * Checks that BitmapRecognizer picks the true overlap between two screenshots rather than a longer
 * repeated stretch. Each picture is built from an array of pattern numbers, with one
 * solid-coloured row per number, so equal numbers mean equal rows. The task from newTask is run on
 * the test thread, and the main looper is idled before the collected results are read. Exactly one
 * match of length 15 is required.
 */
package com.valravan.videorecording.screen.recorder.main.picture.merge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Finding where two screenshots overlap, as the picture composition joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapRecognizerTest {

    /**
     * The first picture's last 15 rows open the second one; a longer run of 40 rows also repeats
     * higher up, but it is not the overlap. The cut points lie inside the 15-row overlap.
     */
    @Test
    public void cutPointsLieInTheOverlapNotInALongerRepeat() {
        // Rows of each picture by pattern number: 0-39 repeat, 40-74 and 100-134 only once,
        // 75-89 the overlap.
        int[] first = new int[90];
        int[] second = new int[90];
        for (int y = 0; y < 90; y++) {
            first[y] = y;
        }
        // Second rows 0-14 equal first rows 75-89; this is the overlap.
        for (int y = 0; y < 15; y++) {
            second[y] = 75 + y;
        }
        // Rows 15-44 carry patterns 100-129, which appear nowhere in the first picture.
        for (int y = 15; y < 45; y++) {
            second[y] = 100 + y - 15;
        }
        // Rows 45-84 repeat first rows 0-39, a 40-row run that is longer than the overlap.
        for (int y = 45; y < 85; y++) {
            second[y] = y - 45;
        }
        // Rows 85-89 carry patterns 130-134, which end that run.
        for (int y = 85; y < 90; y++) {
            second[y] = 130 + y - 85;
        }
        final List<BitmapRecognizer.MatchResult> results = new ArrayList<>();
        new BitmapRecognizer().newTask(picture(first), picture(second), new BitmapRecognizer.Callback() {
            @Override
            public void onMatch(BitmapRecognizer.MatchResult result) {
                results.add(result);
            }

            @Override
            public void onNoMatch() {
            }

            @Override
            public void onCancelled() {
            }
        }).run();
        // Idles the main looper before results is read, so a callback posted there is delivered.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(15, results.get(0).length);
        // The offsets sit 7 rows into the 15-row overlap, so first row 82 lines up with second row
        // 7.
        assertEquals(75 + 7, results.get(0).firstOffset);
        assertEquals(7, results.get(0).secondOffset);
    }

    /** A picture 2 pixels wide whose row y has a colour of its own for each pattern number. */
    private static Bitmap picture(int[] patterns) {
        Bitmap bitmap = Bitmap.createBitmap(2, patterns.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < patterns.length; y++) {
            // Red plus green steps by 3 from one pattern to the next, more than the tolerance.
            int level = patterns[y] * 3;
            // Levels up to 255 go into red alone; above that, red stays at 255 and the rest goes
            // into green. For example, pattern 100 gives 300, so red is 255 and green is 45.
            int color = Color.rgb(Math.min(level, 255), Math.max(level - 255, 0), 0);
            bitmap.setPixel(0, y, color);
            bitmap.setPixel(1, y, color);
        }
        return bitmap;
    }
}
