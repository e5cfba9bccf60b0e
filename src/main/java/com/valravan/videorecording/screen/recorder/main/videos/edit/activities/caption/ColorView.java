/*
 * A horizontal color slider. On the first non-zero size it loads a color array resource and paints
 * each color as a segment of an offscreen bitmap, then draws that bitmap as the bar. A touch
 * clamps x to the bar and reads the bitmap pixel there as the selected color. That color is sent
 * to ColorPickListener as a preview on every event and as a selection on up or cancel, and the raw
 * coordinates go to ColorPressListener. setColor moves the cursor to the center of the matching
 * segment and reports with fromTouch false. Touch handling needs the bitmap, so it depends on the
 * view having been sized.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.customtabs.R;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.valravan.videorecording.screen.recorder.utils.Logger;

public class ColorView extends View {
    private static final String TAG = "ColorView";

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    //Record All Color Rects
    private Rect[] colorRects;
    //The White Rect of Bitmap
    private Rect whiteRect;
    private Paint borderPaint;
    private int strokeWidth;
    private boolean showCursor = false;

    //The Scroller X Point
    private int thumbX;

    private int edgePadding;
    //设置无缝滑动轨道半径
    private int barRadius;
    private float cursorX;

    private float segmentWidth;

    private int[] colors;

    private int colorCount;
    private ColorPressListener pressListener;
    private Paint bitmapPaint;

    private Paint cursorPaint;

    private int highlightColor;
    private float offsetX;

    private int selectedColor;

    private ColorPickListener colorPickListener;

    public ColorView(Context context) {
        super(context);
        init(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Resources res = getResources();
        strokeWidth = res.getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_caption_color_stroke_width);
        cursorPaint = new Paint();
        cursorPaint.setColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
        highlightColor = res.getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_caption_color_highlight);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(getResources()
                .getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_cloud_video_item_disabled_color));
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Before the first sizing the colors are not loaded, so the color is only stored, and
     * onSizeChanged later places the cursor and reports it. After that, the pick listener is
     * called without a null check, so it must be registered first.
     */
    public void setColor(int color) {
        selectedColor = color;
        if (colors != null) {
            cursorX = colorToX(selectedColor);
            colorPickListener.onColorPreview(selectedColor, false);
            colorPickListener.onColorSelected(selectedColor, false);
        }
        invalidate();
    }

    /**
     * Returns the center of the matching segment in view coordinates, and a later duplicate color
     * wins. For example, with segment 0 at 0..45 and offsetX -2.5, it returns 22 - 2.5 = 19.5. If
     * no color matches, it falls back to colorCount - 1.
     */
    private float colorToX(int color) {
        float res = colorCount - 1;
        for (int i = 0; i < colorCount; i++) {
            if (color == colors[i]) {
                res = (colorRects[i].left + colorRects[i].right) / 2 + offsetX;
            }
        }
        return res;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w == 0 || h == 0) {
            return;
        }
        // The bitmap and layout values are built only once, and later size changes reuse them. For
        // example, w 400, h 40, stroke 4 and nine colors give edgePadding 20, barRadius 16,
        // segmentWidth 360 / 8 = 45 and offsetX 20 - 22.5 = -2.5.
        if (bitmap == null) {
//设置即将绘制的Bitmap X轴起始点
            edgePadding = h / 2;
//轨道半径
            barRadius = edgePadding - strokeWidth;
//初始化滚动条X轴初始位置
            thumbX = edgePadding;
//颜色数组
            colors = getResources()
                    .getIntArray(com.screenshot.REC.screen.recorder.free.durecorder.R.array.durec_caption_colors);
//颜色个数
            colorCount = colors.length;
//把Bitmap的分为N段
            segmentWidth = (w - edgePadding * 2) / (colorCount - 1f);
//绘制起点
            offsetX = edgePadding - segmentWidth / 2;

            // The bitmap is w - 2 * offsetX wide and 2 * barRadius tall, so 405 by 32 with the
            // numbers above. Segment i starts at i * segmentWidth, and the last one runs to the
            // bitmap width minus the stroke width.
            bitmap = Bitmap.createBitmap((int) (w - 2 * offsetX), barRadius * 2, Bitmap.Config.ARGB_8888);

            bitmapCanvas = new Canvas(bitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            colorRects = new Rect[colorCount];
            for (int i = 0; i < colorCount; i++) {
                paint.setColor(colors[i]);
                if (i == colorCount - 1) {
                    colorRects[i] = new Rect((int) (i * segmentWidth), 0, bitmap.getWidth() -
                            strokeWidth, barRadius * 2);
                    bitmapCanvas.drawRect(colorRects[i], paint);
                } else {
                    colorRects[i] = new Rect((int) (i * segmentWidth), 0, (int) ((i + 1) *
                            segmentWidth), barRadius * 2);
                    bitmapCanvas.drawRect(colorRects[i], paint);
                }
                // Keeps the segment whose color is exactly white so that onDraw can outline it.
                if (colors[i] == Color.WHITE) {
//设置White Rect
                    whiteRect = colorRects[i];
                }
            }
            cursorX = colorToX(selectedColor);
            if (colorPickListener != null) {
                colorPickListener.onColorPreview(selectedColor, false);
                colorPickListener.onColorSelected(selectedColor, false);
            }
        }
        invalidate();
    }

    private void drawHighlight(Canvas canvas, Rect rect) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(highlightColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRect(rect, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapPaint == null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        // The bitmap is drawn with its left edge at offsetX, so a view x maps to bitmap x -
        // offsetX, which is the mapping the touch sampling uses.
        canvas.drawBitmap(bitmap, offsetX, strokeWidth, bitmapPaint);
        if(whiteRect != null) {
            // The outline is drawn into the bitmap itself, not onto the screen canvas. It appears
            // from the next draw and is part of the pixels that later touches sample.
            drawHighlight(bitmapCanvas, whiteRect);
        }
        if (showCursor) {
            drawCursor(canvas);
        }
    }

    private void drawCursor(Canvas canvas) {
        int centerY = getHeight() / 2;
        cursorPaint.setColor(selectedColor);
        // The fill radius is centerY - strokeWidth / 3, using integer division. With h 40 and
        // stroke 4 that is 19, and the ring radius is 16 + (4 / 3) * 2 = 18.
        canvas.drawCircle(cursorX, centerY, centerY - strokeWidth / 3, cursorPaint);

        borderPaint.setColor(highlightColor);
        canvas.drawCircle(cursorX, centerY, barRadius + strokeWidth / 3 * 2, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Clamps x to [edgePadding, width - edgePadding] and y to the bitmap rows. For example, a
        // touch at x 400 on a 400-wide view becomes 380.
        if (x < edgePadding) {
            x = edgePadding;
        }
        if (x >= getWidth() - edgePadding) {
            x = getWidth() - edgePadding;
        }
        if(y < 0) {
            y = 0;
        }
        if(y >= bitmap.getHeight()) {
            y = bitmap.getHeight() - 1;
        }
        thumbX = x;
        cursorX = thumbX;
        Log.d(TAG, "onTouchEvent: bitmap w = " + bitmapCanvas.getWidth());
        Log.d(TAG, "onTouchEvent: x = " + x);

        // Any action other than down or move, including cancel, is reported as a press up.
        if (pressListener != null) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                pressListener.onPressDown(x, y);
            } else if (action == MotionEvent.ACTION_MOVE) {
                pressListener.onPressMove(x, y);
            } else {
                pressListener.onPressUp(x, y);
            }
        }

        // Samples the row at edgePadding, not the touch y. With the numbers above, x 380 maps to
        // bitmap x 382, which falls in the last segment (360..401).
        int color = bitmap.getPixel((int) (thumbX - offsetX), edgePadding);
        Logger.info(TAG, "You select color is:" + color);
        selectedColor = color;
        if (colorPickListener != null) {
            colorPickListener.onColorPreview(color, true);
            int action = event.getAction();
            // A preview goes out on every event, but a selection only when the gesture ends.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                colorPickListener.onColorSelected(color, true);
            }
        }
        postInvalidate();
        return true;
    }

    public void setOnColorPickListener(ColorPickListener listener) {
        colorPickListener = listener;
    }

    public void setShowCursor(boolean showCursor) {
        this.showCursor = showCursor;
    }

    public void setOnPressDownListener(ColorPressListener pressDownListener) {
        this.pressListener = pressDownListener;
    }

    public interface ColorPressListener {
        void onPressDown(int x, int y);

        void onPressMove(int x, int y);

        void onPressUp(int x, int y);
    }

    /**
     * fromTouch is true for colors picked by touch and false for those set by setColor or by the
     * first sizing.
     */
    public interface ColorPickListener {
        void onColorPreview(int color, boolean fromTouch);

        void onColorSelected(int color, boolean fromTouch);
    }
}
