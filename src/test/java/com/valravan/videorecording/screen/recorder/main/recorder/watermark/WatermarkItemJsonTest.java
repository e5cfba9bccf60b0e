/*
 * Round-trips watermark items through WatermarkItemJson. encodeItems writes a mixed list of text
 * and image items, and parseItems rebuilds each item as its own subclass in the same order, with
 * its fields kept. Input that does not hold complete items gives an empty list rather than an
 * exception.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The record watermarks as they are stored: text and image items survive a round trip, bad JSON gives none. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkItemJsonTest {

    @Test
    public void textAndImageItemsRoundTrip() {
        TextItemInfo text = new TextItemInfo();
        // Each field gets a distinct value, so swapped fields on decoding would show up as a wrong
        // number.
        text.id = 7;
        text.width = 0.3f;
        text.height = 0.05f;
        text.hCenterX = 0.8f;
        text.hCenterY = 0.1f;
        text.vCenterX = 0.7f;
        text.vCenterY = 0.2f;
        text.text = "my channel";
        text.size = 14f;
        text.color = 0xffff0000;
        ImageItemInfo image = new ImageItemInfo();
        image.id = 8;
        image.width = 0.2f;
        image.height = 0.2f;
        image.path = "/sdcard/logo.png";

        // Decoding is run on the encoder's own output, so this checks that the two agree, not any
        // fixed format.
        List<WatermarkItem> items = WatermarkItemJson.parseItems(
                WatermarkItemJson.encodeItems(Arrays.<WatermarkItem>asList(text, image)));

        assertEquals(2, items.size());
        // The casts test that the type survives: a wrong subclass fails here with
        // ClassCastException.
        TextItemInfo readText = (TextItemInfo) items.get(0);
        assertEquals(7, readText.id);
        assertEquals("my channel", readText.text);
        // 14 is exact in float, so no tolerance is needed; the fractional fields are compared
        // within 1e-6.
        assertEquals(14f, readText.size, 0f);
        assertEquals(0xffff0000, readText.color);
        assertEquals(0.8f, readText.hCenterX, 1e-6f);
        assertEquals(0.2f, readText.vCenterY, 1e-6f);
        ImageItemInfo readImage = (ImageItemInfo) items.get(1);
        assertEquals("/sdcard/logo.png", readImage.path);
        assertEquals(0.2f, readImage.width, 1e-6f);
    }

    @Test
    public void malformedJsonGivesNoItems() {
        // An item with only its type key yields no items, not a half-filled one. Text that is not
        // JSON also gives an empty list instead of throwing.
        assertTrue(WatermarkItemJson.parseItems("[{\"type\":\"TextItemInfo\"}]").isEmpty());
        assertTrue(WatermarkItemJson.parseItems("not json").isEmpty());
    }
}
