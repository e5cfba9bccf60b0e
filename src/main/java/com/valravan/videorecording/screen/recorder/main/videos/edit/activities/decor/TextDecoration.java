/*
 * Draws a text string as a decoration, taking its width and height from a StaticLayout plus
 * padding on each side. Changes to the text, to a non-null font or to the size rebuild the layout,
 * so the reported size follows the text. The size limits come from dimension resources that the
 * first instance reads into static fields. Uniform scaling respects those limits, while overlay
 * resizes through scaleWidth ignore them.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.font.TypefaceEntry;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class TextDecoration extends DecorShape {
    private static int defaultTextSize=0;
    private static int minTextSize = 0;
    private static int maxTextSize = 0;

    private String text;
    private TextPaint textPaint;
    private StaticLayout layout;
    private TypefaceEntry font;

    public TextDecoration(int x, int y) {
        super(x, y);

        // The default size doubles as the loaded flag; resources are read only while it is still
        // 0.
        if (defaultTextSize == 0) {
            Resources resources = DuRecorderApplication.getAppContext().getResources();
            defaultTextSize = resources.getDimensionPixelSize(
                    R.dimen.durec_text_decor_default_text_size);
            minTextSize = resources.getDimensionPixelSize(
                    R.dimen.durec_text_decor_min_text_size);
            maxTextSize = resources.getDimensionPixelSize(
                    R.dimen.durec_text_decor_max_text_size);
        }

        textPaint = new TextPaint();
        textPaint.setTextSize(defaultTextSize);
        textPaint.setAntiAlias(true);
    }

    /**
     * Copies the paint, then sets text and font, each of which rebuilds the layout; the rest of
     * the shape state goes through the base copy constructor.
     */
    public TextDecoration(TextDecoration otherItem) {
        super(otherItem);
        textPaint = new TextPaint(otherItem.getPaint());
        setText(otherItem.getText());
        setFont(otherItem.getFont());
    }

    @Override
    public void scale(float factor) {
        applyTextScale(factor, true);
    }

    @Override
    public void scaleHeight(float factor) {

    }

    /**
     * With keepSize the whole scale is dropped, not clamped, when the new size would leave [min,
     * max]; without it the size changes freely. Example: size 50 and factor 1.2 give 60, applied
     * only if 60 is within the limits.
     */
    private void applyTextScale(float factor, boolean keepSize) {
        float newTextSize = textPaint.getTextSize() * factor;
        // && binds tighter than ||, so the limits are checked only when keepSize is true.
        if (!keepSize || newTextSize <= maxTextSize && newTextSize >= minTextSize) {
            super.scale(factor);
            textPaint.setTextSize(newTextSize);
            updateLayout();
        } else {
            Logger.info("TextDecorationItem", "the font size is not rightful which must between sMaxFontSize and sMinFontSize");
        }
    }

    @Override
    public void scaleWidth(float factor) {
        applyTextScale(factor, false);
    }

    public void setFont(TypefaceEntry entry) {
        font = entry;
        // A null font keeps the current typeface and layout.
        if (font != null) {
            textPaint.setTypeface(font.typeface);
            updateLayout();
        }
    }

    public TypefaceEntry getFont() {
        return font;
    }

    public void setText(String text) {
        this.text = text;
        updateLayout();
    }

    public String getText() {
        return text;
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }

    /**
     * Returns early without changing anything when keepSize is set and the size is outside the
     * limits. Otherwise the padding is scaled in the same ratio as the text.
     */
    public void setTextSize(float textSize, boolean keepSize) {
        if (keepSize && (textSize > maxTextSize || textSize < minTextSize)) {
            return;
        }
        // Example: going from 40 to 60 gives 1.5, so a padding of 10 becomes 15.
        float scale = textSize / textPaint.getTextSize();
        textPaint.setTextSize(textSize);
        setPadding(scale * getPadding());
        updateLayout();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    private Paint getPaint() {
        return textPaint;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLayout(canvas);
    }

    private void drawLayout(Canvas c) {
        layout.draw(c);
    }

    private void updateLayout() {
        // The layout is as wide as the text's desired width, and the item adds padding on both
        // sides, so a 200 by 50 layout with padding 10 gives 220 by 70. setText must run before
        // the first draw, because the layout stays null until then.
        layout = new StaticLayout(
                text, textPaint, (int) Layout.getDesiredWidth(text, textPaint), Layout.Alignment.ALIGN_NORMAL,
                1.0F, 0.0F, false);
        width = layout.getWidth() + getPadding() * 2;
        height = layout.getHeight() + 2 * getPadding();
    }
}
