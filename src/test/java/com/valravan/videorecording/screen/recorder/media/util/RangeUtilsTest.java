/*
 * Checks RangeUtils.isInvalid on microsecond ranges: a range is valid only when its start is
 * non-negative and its end lies after it, so equal ends, a reversed pair, a negative start and
 * null are all invalid.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stitcher keeps a music track only when both its ranges pass isInvalid.
 */
@RunWith(RobolectricTestRunner.class)
public class RangeUtilsTest {

    @Test
    public void onlyARangeThatEndsAfterItsStartIsValid() {
        assertFalse(RangeUtils.isInvalid(new Pair<>(0L, 5_000_000L)));
        assertTrue(RangeUtils.isInvalid(new Pair<>(5_000_000L, 5_000_000L)));
        assertTrue(RangeUtils.isInvalid(new Pair<>(5_000_000L, 1_000L)));
        assertTrue(RangeUtils.isInvalid(new Pair<>(-1L, 1_000L)));
        assertTrue(RangeUtils.isInvalid(null));
    }
}
