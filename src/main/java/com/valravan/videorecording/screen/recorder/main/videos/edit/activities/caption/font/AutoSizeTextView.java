/*
 * A TextView that shrinks its own text size whenever its text or size changes, until the text fits
 * inside its padded area. Each fit starts again from a stored starting size of at least 75 pixels.
 * It then steps down one pixel at a time and never goes below 5.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

@SuppressLint("AppCompatCustomView")
public class AutoSizeTextView extends TextView {
    private TextPaint textPaint;
    private float currentTextSize;
    private float minTextSize;
    /**
     * These limits are static, so they are shared by every instance.
     */
    private static float minTextSizeLimit = 5f;
    private static float defaultTextSize = 75f;

    public AutoSizeTextView(Context context) {
        this(context, null);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        textPaint = new TextPaint();
        // getTextSize is in pixels, and it is raised to 75 so every fit starts at 75 or more.
        // Later setTextSize calls do not change this starting size.
        currentTextSize = getTextSize();
        if (currentTextSize < defaultTextSize) {
            currentTextSize = defaultTextSize;
        }
        minTextSize = minTextSizeLimit;
    }

    /**
     * 测量出文字大小，使其在给定空间内完整显示
     */
    private void fitTextToBounds(String text, int textWidth, int textHeight) {
        // Before layout, width and height are 0, so a setText made at that point does no fitting;
        // onSizeChanged does it later.
        if (textWidth <= 0 || textHeight <= 0) {
            return;
        }
        // A separate paint copies the view's current typeface and settings, so measuring trial
        // sizes does not change the view's own paint.
        textPaint.set(getPaint());
        int edgeSpaceForTypeface = getResources()
                .getDimensionPixelOffset(R.dimen.durec_caption_typeface_edgeSpace_horizontal);
        // Example: a width of 300 with padding of 10 on each side and an edge space of 8 leaves
        // 264 pixels.
        textWidth = textWidth - getPaddingLeft() - getPaddingRight() - 2 * edgeSpaceForTypeface;
        textHeight = textHeight - getPaddingTop() - getPaddingBottom();
        float targetTextSize = currentTextSize;

        textPaint.setTextSize(targetTextSize);
        Rect bounds = new Rect();
        // Width comes from ink bounds, and height from the font's full top-to-bottom extent. Each
        // miss lowers the size by 1, so starting at 75 and fitting at 40 takes 35 passes. Reaching
        // 5 stops the loop there even if the text still does not fit.
        while (targetTextSize > minTextSize) {
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            int nowTextWidth = bounds.width();
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            int nowTextHeight = (int) (fm.bottom - fm.top);
            if (nowTextWidth < textWidth && nowTextHeight < textHeight) {
                break;
            }
            targetTextSize -= 1;
            if (targetTextSize <= minTextSize) {
                targetTextSize = minTextSize;
                break;
            }
            textPaint.setTextSize(targetTextSize);
        }
        // The unit is set to pixels because every measurement above was made in pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitTextToBounds(text.toString(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A fit runs only when a dimension actually changes.
        if (w != oldw || h != oldh) {
            fitTextToBounds(getText().toString(), w, h);
        }
    }
}
