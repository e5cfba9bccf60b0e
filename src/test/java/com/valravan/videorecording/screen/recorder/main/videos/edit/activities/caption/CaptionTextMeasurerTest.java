/*
 * Checks the static helpers that pull overlays back onto a frame after a rotate or crop.
 * Robolectric's native graphics mode is used so that text is measured with real font metrics. One
 * test lays out a caption centred past the right edge of a 1000 x 500 frame. The other scales a
 * quarter-turned picture near the left edge of a 1000 x 1000 frame. Both read the positions back
 * from the very items they passed in.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture.SnippetRectScaler;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/**
 * After a rotate or crop changes the frame, captions and pictures are pulled back onto it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptionTextMeasurerTest {

    @Test
    public void captionPastTheRightEdgeIsPulledBackInside() {
        VideoEditPlayerInfo.SubtitleItem caption = new VideoEditPlayerInfo.SubtitleItem();
        caption.text = "Hello world";
        caption.textSize = 0.05f;
        caption.centerX = 1.1f;
        caption.centerY = 0.5f;
        CaptionTextMeasurer.layoutCaptions(RuntimeEnvironment.getApplication(),
                Collections.singletonList(caption), 1000, 500);

        // The text size is 0.05 of the 1000 px width, 50 px. Half the measured width is how far
        // the centre must stay from the edge.
        float halfWidth = CaptionTextMeasurer.measureTextWidth(caption.text, 1000 * 0.05f) / 2;
        assertTrue(halfWidth > 0);
        // The centre in pixels must be 1000 minus that half width, within 1 px, while centerY
        // stays put.
        assertEquals(1000 - halfWidth, caption.centerX * 1000, 1f);
        assertEquals(0.5f, caption.centerY, 0.001f);
    }

    @Test
    public void turnedPictureIsKeptWhollyOnTheFrame() {
        VideoEditPlayerInfo.PictureItem picture = new VideoEditPlayerInfo.PictureItem();
        picture.centerX = 0.02f;
        picture.centerY = 0.5f;
        // 0.2 of 1000 is 200 px wide; an aspectRatio of 2 makes it 100 px high.
        picture.width = 0.2f;
        picture.aspectRatio = 2f;
        picture.rotate = 90;
        SnippetRectScaler.scaleRects(RuntimeEnvironment.getApplication(),
                Collections.singletonList(picture), 1000, 1000);

        // Turned a quarter, the 200x100 picture stands 100 wide, so its centre needs 50 px, not
        // the 100 it would need unturned.
        assertEquals(0.05f, picture.centerX, 0.001f);
        assertEquals(0.5f, picture.centerY, 0.001f);
    }
}
