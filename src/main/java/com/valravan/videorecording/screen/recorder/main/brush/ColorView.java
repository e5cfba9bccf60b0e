/*
 * A color-picker strip. On each size change it renders into a bitmap a horizontal gradient running
 * from white through ten hues to black, with solid white and black end bands each 1/24 of the
 * width. A touch is clamped to the bitmap and the pixel under it is reported: onColorChanged fires
 * on every event, and onColorPicked also fires on up or cancel. onDraw and onTouchEvent use the
 * bitmap that onSizeChanged creates.
 */
package com.valravan.videorecording.screen.recorder.main.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valravan.videorecording.screen.recorder.utils.Logger;

public class ColorView extends View {
    private Paint bitmapPaint, gradientPaint;
    private Bitmap bitmap;
    private Canvas canvas;
    private OnColorPickListener listener;
    private Rect rect;

    public ColorView(Context context) {
        super(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w == 0 || h == 0) {
            return;
        }
        // The previous bitmap is recycled before it is replaced so that its pixel memory is
        // released.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        if (gradientPaint == null) {
            gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        // White, then the hue spectrum, then black.
        int[] colors = new int[12];
        float[] positions = new float[12];
        int length = colors.length;
        colors[0] = Color.WHITE;
        positions[0] = 0;
        // Entries 1 to 10 get full-saturation hues (i - 1) * 360 / 9, that is 0, 40, ... 360, at
        // positions i / 11. White sits at 0 and black at 1.
        for (int i = 1; i < length - 1; i++) {
            colors[i] = Color.HSVToColor(new float[]{(i - 1) * 360 / (length - 3), 1, 1});
            positions[i] = (float) i / (length - 1);
        }
        colors[length - 1] = Color.BLACK;
        positions[length - 1] = 1;
        gradientPaint.setShader(new LinearGradient(0, 0, w, 0, colors, positions, Shader.TileMode.CLAMP));
        // For example, w = 480 gives padding 20 and right 460. The gradient shader spans the full
        // width but is only drawn between those edges.
        int padding = w / 24;
        int right = w * 23 / 24;
        rect = new Rect(padding, 0, right, h);
        canvas.drawRect(rect, gradientPaint);
        // The shader is removed so that the solid colors set below apply to the end bands.
        gradientPaint.setShader(null);
        rect = new Rect(0, 0, padding, h);
        gradientPaint.setColor(Color.WHITE);
        canvas.drawRect(rect, gradientPaint);
        rect = new Rect(right, 0, w, h);
        gradientPaint.setColor(Color.BLACK);
        canvas.drawRect(rect, gradientPaint);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapPaint == null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // x and y are clamped into the bitmap, because Bitmap.getPixel throws for coordinates
        // outside it. Dragging past an edge therefore keeps reporting the edge color.
        if (x < 0) {
            x = 0;
        }
        if (x >= bitmap.getWidth()) {
            x = bitmap.getWidth() - 1;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= bitmap.getHeight()) {
            y = bitmap.getHeight() - 1;
        }
        int pixel = bitmap.getPixel(x, y);
        Logger.info("ColorView", "You select color is:" + pixel);
        if (listener != null) {
            listener.onColorChanged(pixel);
            int action = event.getAction();
            // Only the final position of a gesture counts as the picked color. Earlier events act
            // as a preview.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                listener.onColorPicked(pixel);
            }
        }
        return true;
    }

    public void setOnColorPickListener(OnColorPickListener listener) {
        this.listener = listener;
    }

    public interface OnColorPickListener {
        void onColorChanged(int color);

        void onColorPicked(int color);
    }
}
