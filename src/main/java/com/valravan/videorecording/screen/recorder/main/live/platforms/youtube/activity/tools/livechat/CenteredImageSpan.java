/*
 * Draws an image span whose drawable is centered on the middle of the text rather than sitting on
 * the baseline. getSize stretches the line's font metrics around that middle so the line is tall
 * enough for the drawable. draw then moves the canvas to the same spot before drawing.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * ImageSpan that centers its drawable vertically on the text line.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // The drawable's height is centered on the font's midpoint. For example, with ascent -28,
        // descent 8 and a drawable 40 high, centerY is -10, ascent and top become -30, and descent
        // and bottom become 10. The returned width is bounds.right.
        Rect bounds = getDrawable().getBounds();
        if (fontMetricsInt != null) {
            Paint.FontMetricsInt paintMetrics = paint.getFontMetricsInt();
            int fontHeight = paintMetrics.descent - paintMetrics.ascent;
            int drawableHeight = bounds.bottom - bounds.top;
            int centerY = paintMetrics.ascent + (fontHeight / 2);
            int newAscent = centerY - (drawableHeight / 2);
            fontMetricsInt.ascent = newAscent;
            fontMetricsInt.top = newAscent;
            int newDescent = (drawableHeight / 2) + centerY;
            fontMetricsInt.bottom = newDescent;
            fontMetricsInt.descent = newDescent;
        }
        return bounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        // Save and restore keep this translation from shifting any text drawn after the span.
        canvas.save();
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        int fontHeight = fontMetricsInt.descent - fontMetricsInt.ascent;
        // This uses the same offset as getSize. With the numbers above, the drawable's top lands
        // at y + 8 - 18 - 20 = y - 30.
        canvas.translate(x,
                y + fontMetricsInt.descent - fontHeight / 2 - (drawable.getBounds().bottom - drawable.getBounds().top) / 2);
        drawable.draw(canvas);
        canvas.restore();
    }
}
