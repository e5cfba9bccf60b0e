/*
 * Draws outlined text by rendering each frame twice. The first pass strokes glyph outlines in
 * strokeColor at strokeWidth, and the second fills them on top with the normal text colors.
 * setText replaces each ForegroundColorSpan with a StrokeSpan of the same color and range. onDraw
 * toggles those spans so their colors apply only in the fill pass: the outline stays one color
 * while colored runs still show in the fill.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.customtabs.R;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.valravan.videorecording.screen.recorder.AppResourceIds.Styleable;

public class StrokeTextView extends FontTextView {
    /**
     * Outline width in pixels, read from styleable index 1; stays 0 when not given.
     */
    private int strokeWidth;
    /**
     * Outline color from styleable index 0. It stays 0 when the attribute is absent, because the
     * loop visits only attributes given in the XML.
     */
    private int strokeColor;
    private SpanInfo[] spanInfos = new SpanInfo[0];

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // FontTextView's constructor runs first, so the typeface is already set before the stroke
        // attributes are read.
        super(context, attrs, defStyleAttr);
        readStrokeAttributes(context, attrs);
    }

    public StrokeTextView(Context context) {
        this(context, null, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void readStrokeAttributes(final Context context, final AttributeSet attrs) {
        if (attrs == null) return;
        final TypedArray array = context.obtainStyledAttributes(attrs, Styleable.StrokeTextView);
        final int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            final int attr = array.getIndex(i);
            if (attr == 1) {
                strokeWidth = array.getDimensionPixelOffset(attr, 0);
            }
            if (attr == 0) {
                strokeColor = array.getColor(attr, getContext().getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_text_stroke_color));
            }
        }
        array.recycle();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Only SPANNABLE buffers are rewritten; the cast relies on getText() returning a Spannable
        // for that type.
        if (type == BufferType.SPANNABLE) {
            final Spannable spannable = (Spannable) getText();
            final ForegroundColorSpan[] colorSpans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
            if (colorSpans.length > 0) {
                // The array is replaced only when color spans exist; with none, the array from an
                // earlier call is kept.
                spanInfos = new SpanInfo[colorSpans.length];
            }
            int index = 0;
            for (ForegroundColorSpan colorSpan : colorSpans) {
                SpanInfo info = new SpanInfo();
                info.start = spannable.getSpanStart(colorSpan);
                info.end = spannable.getSpanEnd(colorSpan);
                info.flags = spannable.getSpanFlags(colorSpan);
                info.strokeSpan = new StrokeSpan(colorSpan);
                spanInfos[index++] = info;
                // Removing the original span and adding the StrokeSpan at the same start, end and
                // flags keeps the colored range, while letting onDraw switch its color off.
                spannable.removeSpan(colorSpan);
                spannable.setSpan(info.strokeSpan, info.start, info.end, info.flags);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = getPaint();
        // The color state list is captured before setTextColor changes it, so the fill pass can
        // restore it.
        final ColorStateList color = getTextColors();
        // A stroke is centered on the glyph edge, and the later fill pass covers its inner half,
        // so only the outer half shows. Example: strokeWidth 4 leaves about 2 px of outline around
        // each glyph.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(10);
        setTextColor(strokeColor);
        final boolean hasSpan = spanInfos.length > 0;
        if (hasSpan) {
            for (SpanInfo spanInfo : spanInfos) {
                // While stroking, each StrokeSpan leaves the paint color alone, so spanned runs
                // are also outlined in strokeColor.
                spanInfo.strokeSpan.setStroking(true);
            }
        }
        super.onDraw(canvas);
        // Second pass: fill style with the saved colors and the span colors enabled again.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(color);
        if (hasSpan) {
            for (SpanInfo spanInfo : spanInfos) {
                spanInfo.strokeSpan.setStroking(false);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Records where each replacement span sits; onDraw reads only strokeSpan.
     */
    private static class SpanInfo {
        int start;
        int end;
        int flags;
        StrokeSpan strokeSpan;
    }

    private static class StrokeSpan extends ForegroundColorSpan {
        private boolean stroking;

        private void setStroking(boolean stroking) {
            this.stroking = stroking;
        }

        private StrokeSpan(ForegroundColorSpan span) {
            this(span.getForegroundColor());
        }

        private StrokeSpan(int color) {
            super(color);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Skipping super keeps the span's color off the paint during the stroke pass.
            if (!stroking) {
                super.updateDrawState(ds);
            }
        }
    }

}
