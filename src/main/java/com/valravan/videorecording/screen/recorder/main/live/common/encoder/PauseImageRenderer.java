/*
 * Draws the default pause screen into a new ARGB_4444 bitmap in three layers. First a vertical
 * two-colour gradient fills the frame, then a resource image scaled to 60% of the height is
 * centred, then a white hint string is centred below that image. The text size scales with the
 * output width relative to a 1280-wide frame.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.encoder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class PauseImageRenderer {

    public Bitmap render(Context context, int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);
        //画渐变背景
        float orientation = width * 1f / 2 / 640f;
        int bgStartColor = context.getResources().getColor(R.color.durec_live_pause_bg_start_color);
        int bgEndColor = context.getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_live_pause_bg_end_color);
        int[] colors = new int[]{bgStartColor, bgEndColor};

        Rect area = new Rect(0, 0, width, height);
        // The gradient runs from top to bottom along the horizontal centre line, with the start
        // colour at the top.
        float x = width / 2;
        drawGradientRect(canvas, x, 0, x, height, colors, null, area);
        //画背景图片
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.durec_live_suspend_bg);
        float scale = 0.6f;
        int bgHeight = roundToInt(height * scale);
        // The width keeps the resource image's aspect ratio. For example, height 720 gives
        // bgHeight 432, and a 400x300 image becomes 576x432.
        int bgWidth = roundToInt(bgHeight * 1f / bg.getHeight() * bg.getWidth());
        float startX = (width - bgWidth) * 1f / 2;
        float startY = 1f* (height - bgHeight) / 2;
        drawBitmapScaled(canvas, bg, bgWidth, bgHeight, startX, startY, null);
        //画文字提示
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        int baseTextSize = getDimensionOffset(context, com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_pause_text_size);
        textPaint.setTextSize(baseTextSize * orientation);
        String content = context.getResources().getString(R.string.durec_leave_while_and_back_soon);
        float textW = textPaint.measureText(content);
        // drawText treats y as the text baseline, so the baseline sits a tenth of the frame height
        // below the image's bottom edge.
        float offsetY = roundToInt(0.1f * height);
        float left = (width - textW) * 1f / 2;
        float top = startY + bgHeight + offsetY;
        drawText(canvas, content, left, top, textPaint);
        return image;
    }

    private void drawGradientRect(Canvas canvas, float startX, float startY, float endX, float endY, int[] colors, float[] position, Rect area) {
        if (colors == null || area == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        LinearGradient gradient = new LinearGradient(startX, startY, endX, endY, colors, position, Shader.TileMode.REPEAT);
        paint.setShader(gradient);
        canvas.drawRect(area, paint);
    }

    private void drawBitmapScaled(Canvas canvas, Bitmap bitmap, int width, int height, float left, float top, Paint paint) {
        if (bitmap == null) {
            return;
        }
        // The source is recycled once a distinct scaled copy exists, and the scaled copy is
        // recycled right after drawing. In either case the bitmap passed in can't be used
        // afterwards.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        if (bitmap != scaled) {
            bitmap.recycle();
        }
        canvas.drawBitmap(scaled, left, top, paint);
        scaled.recycle();
    }

    private void drawText(Canvas canvas, String text, float x, float y, TextPaint paint) {
        if (text == null || paint == null) {
            return;
        }
        canvas.drawText(text, x, y, paint);
    }

    private int getDimensionOffset(Context context, int res) {
        // A null context or a non-positive resource id yields 0, which makes the text size 0.
        if (context == null || res <= 0) {
            return 0;
        }
        Resources resources = context.getResources();
        return resources.getDimensionPixelOffset(res);
    }

    private int roundToInt(float value) {
        // Rounds half up for non-negative values, so 431.5 becomes 432.
        return (int) (value + 0.5f);
    }

}
