/*
 * Static helpers that measure caption text in pixels and keep each caption's box inside a frame.
 * Width is the widest line's tight glyph bounds, and height is one font line height times the
 * number of lines; the variants that take a Paint add padding on both sides. layoutCaptions uses
 * the String-based pair to build a pixel box around each caption's fractional center. It passes
 * that box, the rotation and the frame to DecorLayoutUtils.keepInsideArea, then writes the
 * adjusted center back into the item as fractions.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.DecorLayoutUtils;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;

import java.util.List;

public class CaptionTextMeasurer {
    /**
     * textSize is in pixels, and each newline-separated line is measured on its own. getTextBounds
     * gives the ink bounds of the glyphs, so the result can be narrower than the advance width.
     */
    public static float measureTextWidth(String text, float textSize) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        String[] lines = text.split("\n");
        float maxWidth = 0;
        Rect bound = new Rect();
        for (String line : lines) {
            if (line != null) {
                paint.getTextBounds(line, 0, line.length(), bound);
                float lineWidth = bound.width();
                maxWidth = Math.max(maxWidth, lineWidth);
            }
        }
        return maxWidth;
    }

    public static float measureTextHeight(String text, float textSize) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        String[] lines = text.split("\n");
        float lineHeight = getLineHeight(paint);
        // split drops trailing empty strings, so "a\n\n" counts as one line, and text made only of
        // newlines yields 0 lines and a height of 0.
        return lineHeight * lines.length;
    }

    /**
     * A null array or paint returns 0 with no padding; otherwise, padding 8 and a widest line of
     * 100 give 116.
     */
    public static float measureMaxWidth(String[] lines, Paint paint, float padding) {
        if (lines == null || paint == null) {
            return 0;
        }
        float maxWidth = 0;
        Rect bound = new Rect();
        for (String line : lines) {
            if (line != null) {
                paint.getTextBounds(line, 0, line.length(), bound);
                float lineWidth = bound.width();
                maxWidth = Math.max(maxWidth, lineWidth);
            }
        }
        return maxWidth + 2 * padding;
    }

    /**
     * A null array still returns twice the padding, and a null paint gives a line height of 0.
     */
    public static float measureTotalHeight(String[] lines, Paint paint, float padding) {
        int lineCount = lines == null ? 0 : lines.length;
        float lineHeight = getLineHeight(paint);
        return lineHeight * lineCount + 2 * padding;
    }

    public static float getLineHeight(Paint paint) {
        if (paint == null) {
            return 0;
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Ascent is negative, so, for example, an ascent of -40 and a descent of 10 give a line
        // height of 50.
        return fontMetrics.descent - fontMetrics.ascent;
    }

    public static void layoutCaptions(Context context, List<VideoEditPlayerInfo.SubtitleItem> captions, int width, int height) {
        if (captions == null || captions.isEmpty()) {
            return;
        }

        Rect bounds = new Rect(0, 0, width, height);
        RectF rect = new RectF();
        for (VideoEditPlayerInfo.SubtitleItem item : captions) {
            float originCenterX = item.centerX * width;
            float originCenterY = item.centerY * height;
            // The text size is derived from the frame width, which matches how CaptionPreviewView
            // scales textSize.
            float textWidth = CaptionTextMeasurer.measureTextWidth(item.text, width * item.textSize);
            float textHeight = CaptionTextMeasurer.measureTextHeight(item.text, width * item.textSize);
            rect.set(originCenterX - textWidth / 2, originCenterY - textHeight / 2, originCenterX +
                    textWidth / 2, originCenterY + textHeight / 2);
            DecorLayoutUtils.keepInsideArea(context, rect, item.rotate, bounds);
            // The list items are changed in place; only their centers move, while size and
            // rotation stay as they were.
            item.centerX = rect.centerX() / width;
            item.centerY = rect.centerY() / height;
        }
    }
}
