/*
 * Draws a half-circle gauge across the top of a semicircle whose centre sits at the bottom of the
 * view. From back to front it draws a grey base band with nine grey ticks, a background band, a
 * gradient progress arc, progress ticks, an icon that rotates like a needle, and short cap lines
 * at both ends of the diameter. computeLayout derives the radius and stroke sizes from the
 * measured size on every draw. setPercentage converts a percent into progressAngle, and setMode
 * swaps the gradient colours and icon. drawProgressArc and drawTickProgress share
 * tickProgressPaint, so their order within onDraw matters.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class GoalDegreeView extends View {

  private int backgroundColor;
  private int greyColor;
  private int progressAngle;
  private int padding;

  private Paint basePaint;
  private int startAngle;
  private int measuredWidth;
  private int measuredHeight;
  private float centerX;
  private float centerY;
  private float radius;

  private int tickCount;
  private int gradientStartColor;
  private int gradientEndColor;
  private Paint tickProgressPaint;
  private Paint progressBackPaint;
  private int innerInset;
  private int strokeWidth;
  private int halfStroke;
  private Bitmap icon;
  private Paint bitmapPaint;
  private LinearGradient progressGradient;
  private Paint capPaint;
  private Bitmap scaledIcon;
  /**
   * The base arc overshoots each end by this many degrees, and the cap lines sit this many pixels
   * lower.
   */
  private int sweepPadding = 1;

  public GoalDegreeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initFromContext(context);
  }

  public GoalDegreeView(Context context, int mode) {
    this(context, null);
    // Field initialisers and initFromContext run inside the chained constructor while mode still
    // holds its default of 1, so this assignment alone does not change colours or the icon;
    // setMode applies them.
    this.mode = mode;
  }

  public GoalDegreeView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GoalDegreeView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  private void initFromContext(Context context) {
    tickCount = 9;
    padding = DensityUtil.dpToPx(context, 3.0f);
    innerInset = DensityUtil.dpToPx(context, 2.0f);
    startAngle = 180;
    // Angles follow Canvas convention, clockwise from 3 o'clock: 180 is 9 o'clock, and a 180
    // degree sweep passes 12 o'clock and ends at 3 o'clock. The initial progressAngle of 45 shows
    // until setPercentage runs.
    progressAngle = 45;
    backgroundColor = getContext().getResources().getColor(R.color.durec_donation_goal_progress_bg);
    greyColor = Color.parseColor("#535353");
    applyModeColors(mode);
    loadIcon(mode);
    initPaints();
  }

  private void applyModeColors(int mode) {
    if (mode == 1) {
      gradientStartColor = Color.parseColor("#ff930c");
      gradientEndColor = Color.parseColor("#fb4819");
    } else if (mode == 2) {
      gradientStartColor = Color.parseColor("#91ef00");
      gradientEndColor = Color.parseColor("#39b121");
    }
  }

  private void loadIcon(int mode) {
    if (mode == 1) {
      icon = BitmapFactory.decodeResource(getResources(), R.drawable.durec_live_goal_degree_orange_icon);
    } else if (mode == 2) {
      icon = BitmapFactory.decodeResource(getResources(),
              R.drawable.durec_live_goal_degree_green_icon);
    }
    // Discards the cached scaled bitmap so that the next draw scales the newly loaded icon. A mode
    // other than 1 or 2 keeps the old icon but still clears the cache.
    if (scaledIcon != null && !scaledIcon.isRecycled()) {
      scaledIcon.recycle();
    }
    scaledIcon = null;
  }

  private void initPaints() {
    basePaint = new Paint();
    basePaint.setAntiAlias(true);
    basePaint.setStyle(Paint.Style.STROKE);
    basePaint.setColor(greyColor);

    progressBackPaint = new Paint();
    progressBackPaint.setAntiAlias(true);
    progressBackPaint.setStyle(Paint.Style.STROKE);
    progressBackPaint.setColor(backgroundColor);

    tickProgressPaint = new Paint();
    tickProgressPaint.setAntiAlias(true);
    tickProgressPaint.setStyle(Paint.Style.STROKE);
    tickProgressPaint.setColor(backgroundColor);

    bitmapPaint = new Paint();
    bitmapPaint.setFilterBitmap(true);

    capPaint = new Paint();
    capPaint.setStyle(Paint.Style.FILL);
    capPaint.setStrokeWidth(innerInset / 2);
    capPaint.setColor(greyColor);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Recomputed on every frame from the measured size, so a size change is picked up without an
    // onSizeChanged override.
    computeLayout();

    drawBaseArc(canvas);
    drawTicks(canvas);

    // drawProgressArc sets the gradient shader and drawTickProgress may clear it later in the same
    // frame, so the arc has to be drawn before the ticks.
    drawProgressBack(canvas);
    drawProgressArc(canvas);
    drawTickProgress(canvas);
    drawIcon(canvas);

    drawCaps(canvas);
  }

  private void computeLayout() {
    measuredWidth = getMeasuredWidth();
    measuredHeight = getMeasuredHeight();
    // The radius is limited by half the width or by the height above the bottom padding, whichever
    // is smaller. Example: 200x120 with a padding of 9 px gives (111 * 2 = 222) > 200, so the
    // radius is 100, centerY is 111 and strokeWidth is 25.
    if (((measuredHeight - padding) * 2) > measuredWidth) {
      radius = measuredWidth * 1.0f / 2;
    } else {
      radius = measuredHeight - padding;
    }
    centerX = measuredWidth * 1.0f / 2;
    centerY = measuredHeight - padding;

    strokeWidth = (int) (radius * 2 / 8f);
    halfStroke = strokeWidth / 2;
  }

  private void drawBaseArc(Canvas canvas) {
    basePaint.setStrokeWidth(strokeWidth);
    RectF rectF = new RectF(
            centerX - radius + halfStroke,
            centerY - radius + halfStroke,
            centerX + radius - halfStroke,
            radius * 2 - halfStroke
    );
    // With sweepPadding 1, this draws from 179 degrees over 182 degrees, so the grey base shows
    // one degree beyond the coloured bands at each end.
    canvas.drawArc(rectF, startAngle - sweepPadding, 180 + 2 * sweepPadding, false, basePaint);
  }

  private void drawProgressBack(Canvas canvas) {
    // Narrower than the base band by innerInset and centred inside it, so a grey rim shows on both
    // sides.
    int back = strokeWidth - innerInset;
    progressBackPaint.setStrokeWidth(back);
    RectF rectF = new RectF(
            centerX - radius + back / 2 + innerInset / 2,
            centerY - radius + back / 2 + innerInset / 2,
            centerX + radius - back / 2 - innerInset / 2,
            radius * 2 - back / 2 - innerInset / 2
    );
    canvas.drawArc(rectF, startAngle, 180, false, progressBackPaint);
  }

  private void drawProgressArc(Canvas canvas) {
    // The horizontal gradient spans the diameter, so its colour depends on x position. It is built
    // once from the colours in effect at the first draw and is not rebuilt when setMode runs
    // later.
    if (progressGradient == null && gradientStartColor != 0 && gradientEndColor != 0) {
      progressGradient = new LinearGradient(centerX - radius, 0, centerX + radius, 0, new int[]{gradientStartColor, gradientEndColor},
              null, Shader.TileMode.CLAMP);
    }
    if (progressGradient != null) {
      tickProgressPaint.setShader(progressGradient);
    }
    int progress = strokeWidth - innerInset;
    tickProgressPaint.setStrokeWidth(progress);
    RectF rectF = new RectF(
            centerX - radius + progress / 2 + innerInset / 2,
            centerY - radius + progress / 2 + innerInset / 2,
            centerX + radius - progress / 2 - innerInset / 2,
            centerY + radius - progress / 2 - innerInset / 2
    );
    canvas.drawArc(rectF, startAngle, progressAngle, false, tickProgressPaint);
  }

  private void drawTicks(Canvas canvas) {
    // Ticks sit one stroke width inside the outer ring, on a band half a stroke wide.
    float radius = this.radius - strokeWidth;
    float width = strokeWidth / 2;
    basePaint.setStrokeWidth(width);

    float totalOffset = 0;
    for (int i = 0; i < tickCount; i++) {
      // Inner ticks are 8 degrees wide and start at 18.5 + 22.5 * (i - 1), which centres tick i on
      // 22.5 * i. The end ticks are 4 degrees wide, covering 0 to 4 and 176 to 180, so they stay
      // inside the arc.
      float span = i == 0 || i == tickCount - 1 ? 4 : 8;
      if (i == 0) {
        totalOffset = 0;
      } else if (i == 1) {
        totalOffset += 18.5f;
      } else {
        totalOffset += 22.5f;
      }

      RectF rectF = new RectF(
              centerX - radius + width / 2,
              centerY - radius + width / 2,
              centerX + radius - width / 2,
              centerY + radius - width / 2
      );
      canvas.drawArc(rectF, startAngle + totalOffset, span, false, basePaint);
    }
  }

  private void drawTickProgress(Canvas canvas) {
    float radius = this.radius - (strokeWidth - innerInset);
    float width = strokeWidth / 2 + innerInset / 2;
    tickProgressPaint.setStrokeWidth(width);

    float totalOffset = 0;

    for (int i = 0; i < tickCount; i++) {
      // The progress ticks are narrower but centred on the same 22.5 degree steps: 20.5 + 2 =
      // 22.5.
      float span = i == 0 || i == tickCount - 1 ? 2 : 4;
      if (i == 0) {
        totalOffset = 0;
      } else if (i == 1) {
        totalOffset += 20.5f;
      } else {
        totalOffset += 22.5f;
      }
      // From the first tick that lies past progressAngle, the shader is removed for the rest of
      // the loop, so those ticks use the paint's background colour. Example: 50% gives 90 degrees;
      // ticks at offsets up to 88 keep the gradient and the tick at 110.5 and later ones do not.
      if (progressAngle == 0 || totalOffset > progressAngle) {
        tickProgressPaint.setShader(null);
      }

      RectF rectF = new RectF(
              centerX - radius + width / 2,
              centerY - radius + width / 2,
              centerX + radius - width / 2,
              centerY + radius - width / 2
      );
      canvas.drawArc(rectF, startAngle + totalOffset, span, false, tickProgressPaint);
    }
  }

  private void drawIcon(Canvas canvas) {
    // Icon height is what is left of the radius after one and a half strokes and the padding,
    // clamped at 0. Its width is a third of that height.
    float iconHeight = Math.max(0, this.radius - strokeWidth - strokeWidth / 2 - padding);
    float iconWidth = iconHeight / 3;
    Bitmap scaledIcon = scaleIcon(icon, iconWidth, iconHeight);
    float left = centerX - iconWidth / 2;
    float top = centerY - iconHeight + padding;
    if (scaledIcon != null) {
      canvas.save();
      // The icon is placed pointing up from the centre and then rotated by progressAngle - 90. An
      // angle of 0 turns it to -90 and it points left; 180 turns it to 90 and it points right.
      canvas.rotate(progressAngle - 90, centerX, centerY);
      canvas.drawBitmap(scaledIcon, left, top, bitmapPaint);
      canvas.restore();
    }
  }

  private Bitmap scaleIcon(Bitmap icon, float iconWidth, float height) {
    // Scales only when no cached copy exists, so sizes computed on later frames are ignored until
    // loadIcon clears the cache.
    if (scaledIcon == null && icon != null && !icon.isRecycled()) {
      int originWidth = icon.getWidth();
      int originHeight = icon.getHeight();

      Matrix matrix = new Matrix();
      matrix.postScale(iconWidth / originWidth, height / originHeight);
      scaledIcon = Bitmap.createBitmap(icon, 0, 0, originWidth, originHeight, matrix, true);
    }
    return scaledIcon;
  }

  private void drawCaps(Canvas canvas) {
    // Each cap line is strokeWidth * 3 / 2 long in integer maths. It is drawn just below the
    // baseline at the left and right ends of the diameter. Example: strokeWidth 25 gives 37 px.
    float lineY = getHeight() - padding + sweepPadding;
    float startX = centerX - radius;
    float stopX = startX + strokeWidth * 3 / 2;
    canvas.drawLine(startX, lineY, stopX, lineY, capPaint);

    startX = centerX - radius + 2 * radius - strokeWidth * 3 / 2;
    stopX = startX + strokeWidth * 3 / 2;
    canvas.drawLine(startX, lineY, stopX, lineY, capPaint);
  }

  private int mode = 1;

  public void setMode(int mode) {
    this.mode = mode;
    applyModeColors(this.mode);
    loadIcon(this.mode);
  }

  public void setPercentage(int percent) {
    // Maps 0–100 onto 0–180 degrees, truncated and capped at 180. Example: 33 gives 59.4, which
    // becomes 59.
    int calc = (int) (180f * (percent * 1.0f / 100));
    progressAngle = Math.min(180, calc);
    invalidate();
  }
}
