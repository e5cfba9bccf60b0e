/*
 * Draws a circular goal meter: a grey track, a gradient arc that starts at 12 o'clock and sweeps
 * clockwise by the achievement percentage, a border circle, a translucent filled disc, and three
 * centred lines of outlined text. setType picks the colours for mode 0 or 1. setGoalValue,
 * setCurrentValue and setAchievementPercentage feed the values that onDraw reads. Geometry comes
 * from the size saved in onSizeChanged, and the ring is fitted to the shorter side.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;

public class GoalCircleView extends View {

  private int viewWidth;
  private int viewHeight;

  /**
   * Raw pixels, not dp. It is used as the stroke of both the border ring and innerPaint.
   */
  private int borderWidth = 2;
  private int innerColor;
  private Paint ringPaint;
  private float ringWidth;
  private Paint innerPaint;
  private Paint trackPaint;
  private SweepGradient progressGradient;
  private Paint progressPaint;
  private TextPaint textPaint;

  private int gradientStartColor;
  private int gradientEndColor;
  private int textColor;

  private int achievementPercentage;
  private String currentValue;
  private String goalValue;

  public GoalCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  public GoalCircleView(Context context) {
    this(context, null);
  }

  public GoalCircleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void initPaints() {
    ringWidth = DensityUtil.dpToPx(getContext(), 9.0f);
    ringPaint = new Paint();
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(borderWidth);
    ringPaint.setAntiAlias(true);

    trackPaint = new Paint();
    trackPaint.setStyle(Paint.Style.STROKE);
    trackPaint.setStrokeWidth(ringWidth);
    trackPaint.setAntiAlias(true);

    progressPaint = new Paint();
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(ringWidth);
    progressPaint.setAntiAlias(true);

    innerPaint = new Paint();
    innerPaint.setStyle(Paint.Style.STROKE);
    innerPaint.setStrokeWidth(borderWidth);
    innerPaint.setAntiAlias(true);

    textPaint = new TextPaint();
    textPaint.setTextSize(DensityUtil.dpToPx(getContext(), 12.0f));
    textPaint.setAntiAlias(true);
    textPaint.setFakeBoldText(true);

    // Half-transparent black. drawRing applies it to innerPaint on every draw, so the inner disc
    // never uses the colour setType gives innerPaint.
    innerColor = 0x80000000;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = w;
    viewHeight = h;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    drawRing(canvas);
    drawText(canvas);
    canvas.restore();
  }

  private void drawRing(Canvas canvas) {
    RectF bound;
    int minEdge = Math.min(viewWidth, viewHeight);
    // Centres a square on the longer axis and insets it by half the ring width, so the stroke
    // stays inside the view. Example: 200x100 gives a bound from x 50 + ringWidth/2 to x 150 -
    // ringWidth/2.
    int diff = viewWidth - viewHeight;
    if (diff > 0) {
      bound = new RectF(diff / 2 + ringWidth / 2, ringWidth / 2,
              diff / 2 + viewHeight - ringWidth / 2, viewHeight - ringWidth / 2);
    } else {
      bound = new RectF(ringWidth / 2, -diff / 2 + ringWidth / 2,
              viewWidth - ringWidth / 2, viewWidth - diff / 2 - ringWidth / 2);
    }
    // draw tracking
    canvas.drawArc(bound, 0, 360, false, trackPaint);

    // draw ring
    if (progressGradient == null && gradientStartColor != 0 && gradientEndColor != 0) {
      progressGradient = new SweepGradient(viewWidth / 2, viewHeight / 2,
              new int[]{gradientStartColor, gradientEndColor},
              null);
    }
    if (progressGradient != null) {
      progressPaint.setShader(progressGradient);
    }
    canvas.save();
    // Canvas arcs start at 3 o'clock, so rotating by -90 around the centre makes 0% start at the
    // top. Example: 25% sweeps 0.25 * 360 = 90 degrees.
    canvas.rotate(-90, viewWidth / 2, viewHeight / 2);
    canvas.drawArc(bound, 0, achievementPercentage / 100f * 360, false, progressPaint);
    canvas.restore();

    // draw border
    canvas.drawCircle(viewWidth / 2, viewHeight / 2, minEdge / 2 - borderWidth / 2, ringPaint);
    innerPaint.setStyle(Paint.Style.FILL);
    innerPaint.setColor(innerColor);
    canvas.drawCircle(viewWidth / 2, viewHeight / 2,
            minEdge / 2 - borderWidth / 2 - ringWidth, innerPaint);
  }

  private void drawText(Canvas canvas) {
    // Before either setter runs, string concatenation shows "null" in place of the missing value.
    String info = currentValue + "\nof\n" + goalValue;
    int color = textPaint.getColor();
    // Draws the text twice, first as a grey 4 px stroke and then as a fill in the saved colour
    // from setType, which gives the text an outline.
    textPaint.setStyle(Paint.Style.STROKE);
    textPaint.setStrokeWidth(4);
    textPaint.setStrokeJoin(Paint.Join.ROUND);
    textPaint.setColor(Color.parseColor("#535353"));
    StaticLayout staticLayout = new StaticLayout(info, textPaint, viewWidth,
            Layout.Alignment.ALIGN_CENTER,
            1, 0, false);
    // Centres the layout box inside the view. The translate is undone by canvas.restore in onDraw.
    canvas.translate(viewWidth / 2 - staticLayout.getWidth() / 2, viewHeight / 2 - staticLayout.getHeight() / 2);
    staticLayout.draw(canvas);


    textPaint.setColor(color);
    textPaint.setStyle(Paint.Style.FILL);
    staticLayout.draw(canvas);
  }

  public void setType(int mode) {
    // Mode 1 uses red and orange, and mode 0 uses green. Any other mode keeps the current colours
    // and only redraws.
    if (mode == 1) {
      ringPaint.setColor(0xFFCA4242);
      trackPaint.setColor(0xFFDEDEDE);
      innerPaint.setColor(0xFFCA4242);
      gradientStartColor = 0xFFFFB80C;
      gradientEndColor = 0xFFFE3E06;
      textPaint.setColor(0xFFFFEB0C);
      textColor = 0xFFCA4242;
    } else if (mode == 0) {
      ringPaint.setColor(0xFF31B113);
      trackPaint.setColor(0xFFDEDEDE);
      innerPaint.setColor(0xFF31B113);
      gradientStartColor = 0xFF78F74C;
      gradientEndColor = 0xFF26AC07;
      textPaint.setColor(0xFF87F64B);
      textColor = 0xFF196B04;
    }
    invalidate();
  }

  public void setGoalValue(String value) {
    goalValue = value;
    adjustTextSize(value);
  }

  private boolean textSizeAdjusted = false;

  private void adjustTextSize(String original) {
    // Only the first value that parses as an int sets the size: "2500000" gives 11 dp and "500"
    // gives 12 dp. Text that does not parse changes nothing and leaves the next call free to try
    // again.
    if (textSizeAdjusted) {
      return;
    }
    try {
      int targetValue = Integer.parseInt(original);
      if (targetValue >= 1000000) {
        textPaint.setTextSize(DensityUtil.dpToPx(getContext(), 11.0f));
      } else {
        textPaint.setTextSize(DensityUtil.dpToPx(getContext(), 12.0f));
      }
      textSizeAdjusted = true;
    } catch (NumberFormatException ignored) {
      //do nothing here
    }
  }

  public void setCurrentValue(String value) {
    currentValue = value;
  }

  public void setAchievementPercentage(int percentage) {
    // Values above 100 are capped, so the arc never goes past one full turn.
    achievementPercentage = Math.min(100, percentage);
    invalidate();
  }
}
