/*
 * Draws a horizontal trim bar with two draggable cursors over a strip of up to ten thumbnails, and
 * keeps a left and a right value, in the units of max, at least 1000 apart. Values and pixel
 * positions are converted both ways through the track, which is the width left after both cursor
 * images and the horizontal padding. That width is only known once onDraw reads getWidth, so
 * setMax and setRange only queue values, and the next onDraw applies them. Programmatic setters
 * and touch drags both clamp the pixel position and the value, then report the value to every
 * registered CursorChangeListener, with fromUser telling the two paths apart.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RangeSeekBar extends View {

    /**
     * Image for an unselected cursor; its intrinsic width is the cursor width used in every
     * position calculation, or 0 when it is null.
     */
    private Drawable cursorDrawable; // 光标
    /**
     * Image drawn for whichever cursor cursorStatus selects.
     */
    private Drawable cursorPressedDrawable; // 光标
    private Paint borderPaint;
    private Paint maskPaint;
    /**
     * Full scale of the bar; it defaults to 60000, and setMax keeps it at least 1.
     */
    private long max = 60 * 1000;

    /**
     * Pixel X of the left cursor's right edge; its image is drawn to the left of this line, so the
     * selection starts here.
     */
    private int leftCursorX; // 左滑块X坐标
    /**
     * Pixel X of the right cursor's left edge; its image is drawn to the right of this line, so
     * the selection ends here.
     */
    private int rightCursorX;// 右滑块X坐标

    private int leftValue; // 左滑块值
    private int rightValue;// 右滑块值

    /**
     * Set by setRange; until then onDraw draws nothing and applies no queued values.
     */
    private boolean initialized = false; // 是否已初始化数据
    /**
     * Values queued by setRange, where -1 means nothing is pending; onDraw applies them and resets
     * them to -1.
     */
    private int pendingLeftValue = -1;
    private int pendingRightValue = -1;

    private CursorStatus cursorStatus = CursorStatus.LEFT;// 当前选中的状态

    private int pressedCursor = 0; // 按下的滑块 0=无 1=左 2=右

    /**
     * Width in pixels, captured at each onDraw and 0 before the first draw, so conversions made
     * before then would not match the real layout.
     */
    private int totalWidth;
    private List<Bitmap> thumbnails = new ArrayList<Bitmap>();
    private RectF thumbRect = new RectF();
    /**
     * Extra pixels around each cursor image that still count as touching it; at a density of 2
     * this is 8 + 6 = 14 px. It is computed once from the system display metrics.
     */
    private static final int touchTolerance = dpToPx(4) + 6;
    private InteractionListener interactionListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCursorDrawables(context);
    }

    /**
     * Loads both cursor images through the application context's resources.
     */
    private void initCursorDrawables(Context context) {
        final Resources res = context.getApplicationContext().getResources();
        final int cursor = com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_snippet_slider_normal;
        cursorDrawable = res.getDrawable(cursor);
        final int cursorPressed = com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_snippet_slider_press;
        cursorPressedDrawable = res.getDrawable(cursorPressed);
    }

    public static final int MASK_MODE_NONE = 0;
    public static final int MASK_MODE_OUTSIDE = 1;
    private RectF leftCursorRect = new RectF();
    private RectF rightCursorRect = new RectF();

    /**
     * Clamps max to at least 1, then queues a selection of the whole range 0..max for the next
     * draw; the cursors do not move until then.
     */
    public void setMax(int max) {
        if(max < 1) {
            max = 1;
        }
        this.max = max;
        setRange(0, max);
    }
    public int getMax() {
        return (int) max;
    }

    /**
     * Queues both values and marks the bar initialized; onDraw applies the right value first, then
     * the left, and the usual clamps still run at that point.
     */
    public void setRange(int left, int right) {
        pendingLeftValue = left;
        pendingRightValue = right;
        initialized = true;
    }

    /**
     * Moves the cursor that cursorStatus selects; with NONE nothing changes and no redraw is
     * posted.
     */
    public void setSelectedCursorValue(int value) {
        if( CursorStatus.LEFT.equals( cursorStatus ) ) {
            setLeftCursorValue(value);
        } else if(CursorStatus.RIGHT.equals( cursorStatus )){
            setRightCursorValue(value);
        } else {
            return;
        }
        postInvalidate();
    }

    /**
     * Returns -1 when no cursor is selected.
     */
    public int getSelectedCursorValue() {
        if( CursorStatus.LEFT.equals( cursorStatus ) ) {
            return getLeftCursorValue();
        } else if(CursorStatus.RIGHT.equals( cursorStatus )){
            return getRightCursorValue();
        } else {
            return -1;
        }
    }

    public void setCursorStatus(CursorStatus status) {
        cursorStatus = status;
        postInvalidate();
    }

    public CursorStatus getCursorStatus() {
        return cursorStatus;
    }


    /**
     * Converts the value to X, clamps X between the track start and a minimum gap before the right
     * cursor, and if X moved derives the value back from it. The value is then clamped to [0,
     * right - 1000] and reported with fromUser false. With max 60000, a 500 px track, 20 px
     * cursors and no padding, 30000 maps to X 270.
     */
    public void setLeftCursorValue(int value) {
        leftValue = value;
        leftCursorX = valueToX(value);
        if(clampLeftCursor()) {
            leftValue = xToValue(leftCursorX);
        }
        clampLeftValue();
        notifyLeftCursorChanged(false);
    }

    private boolean clampLeftCursor() {
        boolean clamped = false;
        // Minimum cursor gap in pixels, worth 1000 value units: a 500 px track with max 60000
        // gives 500 * 1000 / 60000 = 8 px. The multiplication is done in long before dividing.
        int left = (int)(getTrackWidth() * 1000L / max);
        if( leftCursorX > (rightCursorX - left) ) {
            leftCursorX = rightCursorX - left;
            clamped = true;
        }

        // Checked after the gap rule, so the track start wins when both rules apply.
        if( leftCursorX < (getCursorWidth() + getPaddingLeft()) ) {
            leftCursorX = getCursorWidth() + getPaddingLeft();
            clamped = true;
        }
        return clamped;
    }

    /**
     * Rounding to whole pixels can leave a derived value closer than 1000 to the right value (8 px
     * above is only 960), so the value rule is enforced again here. The lower bound 0 is checked
     * last and wins.
     */
    private void clampLeftValue() {
        if( leftValue > (rightValue - 1000L) ) {
            leftValue = (int) (rightValue - 1000L);
        }
        if( leftValue < 0 ) {
            leftValue = 0;
        }
    }

    private void notifyLeftCursorChanged(boolean fromUser) {
        for (CursorChangeListener listener : listeners) {
            listener.onLeftCursorChanged(this, leftValue, fromUser);
        }
    }

    public int getLeftCursorValue() {
        return leftValue;
    }

    public int getLeftCursorX() {
        return leftCursorX;
    }

    /**
     * Mirror of setLeftCursorValue: X is held at least the gap after the left cursor and no
     * further than the track end, and the value is clamped to [left + 1000, max], with max applied
     * last.
     */
    public void setRightCursorValue(int value) {
        rightValue = value;
        rightCursorX = valueToX(value);
        if(clampRightCursor()) {
            rightValue = xToValue(rightCursorX);
        }
        clampRightValue();
        notifyRightCursorChanged(false);
    }

    private boolean clampRightCursor() {
        boolean clamped = false;
        int left = (int)(getTrackWidth() * 1000L / max);
        if( rightCursorX < (leftCursorX + left) ) {
            rightCursorX = leftCursorX + left;
            clamped = true;
        }

        // The right limit is the total width minus the right cursor image and the right padding,
        // which is the track end.
        if( rightCursorX > ( getTotalWidth() - getCursorWidth() - getPaddingRight() ) ) {
            rightCursorX = getTotalWidth() - getCursorWidth() - getPaddingRight();
            clamped = true;
        }
        return clamped;
    }

    private void clampRightValue() {
        if( rightValue < (leftValue + 1000L) ) {
            rightValue = (int) (leftValue + 1000L);
        }
        if( rightValue > max ) {
            rightValue = (int) max;
        }
    }

    private void notifyRightCursorChanged(boolean fromUser) {
        for (CursorChangeListener listener : listeners) {
            listener.onRightCursorChanged(this, rightValue, fromUser);
        }
    }

    public int getRightCursorValue() {
        return rightValue;
    }

    public int getRightCursorX() {
        return rightCursorX;
    }

    /**
     * Maps a value to pixels as track start plus value * trackWidth / max; 15000 of 60000 on a 500
     * px track starting at 20 gives 20 + 125 = 145.
     */
    private int valueToX(long value) {
        if(max <= 0) {
            return 0;
        }
        return (getPaddingLeft() + getCursorWidth()) + (int)(value * getTrackWidth() / max);
    }

    /**
     * Inverse of valueToX, truncating toward zero, and 0 for a zero-width track. An X before the
     * track start yields a negative value, which the value clamps then correct.
     */
    private int xToValue(int x) {
        int trackWidth = getTrackWidth();
        if(trackWidth == 0) {
            return 0;
        }
        return (int)((x - getCursorWidth() - getPaddingLeft()) * max / trackWidth);
    }

    private int getTotalWidth() {
        return totalWidth;
    }

    /**
     * Pixels between the two cursor images: a width of 540 with 20 px cursors and no padding gives
     * 500.
     */
    private int getTrackWidth() {
        return totalWidth - 2 * getCursorWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getCursorWidth() {
        return cursorDrawable == null ? 0 : cursorDrawable.getIntrinsicWidth();
    }

    /**
     * Consumes every touch event and redraws after each one. Down picks a cursor by hit test and
     * centers it under the finger, which is why cursorWidth / 2 is added to the left X (its right
     * edge) and subtracted from the right X (its left edge). Move drags the pressed cursor with
     * the same offsets and clamps. If no cursor is pressed, move keeps hit testing, so a drag that
     * starts on empty track can pick up a cursor and drag it from the next move on. Up and cancel
     * only notify the InteractionListener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int xInt = (int) x;
                pressedCursor = hitTestCursor(xInt);
                if( 1 == pressedCursor) {// 按下左滑块
                    cursorStatus = CursorStatus.LEFT;
                    // Set without clamping; the first move event clamps it.
                    leftCursorX = xInt  + getCursorWidth() / 2;
                } else if(2 == pressedCursor) { // 按下右滑块
                    cursorStatus = CursorStatus.RIGHT;
                    rightCursorX = xInt - getCursorWidth() / 2;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE:
                if(pressedCursor == 1) { // 按下左滑块

                    // 1. 滑动
                    leftCursorX = (int) x + getCursorWidth() / 2;
                    clampLeftCursor();

                    // 2. 换算Value
                    leftValue = xToValue(leftCursorX);
                    clampLeftValue();

                    notifyLeftCursorChanged(true);
                } else if(pressedCursor == 2) { // 按下右滑块

                    // 1. 滑动
                    rightCursorX = (int) x - getCursorWidth() / 2;
                    clampRightCursor();

                    // 2. 换算Value
                    rightValue = xToValue(rightCursorX);
                    clampRightValue();

                    notifyRightCursorChanged(true);
                } else { // 未按下滑块
                    int touchedCursor = hitTestCursor((int)x);

                    if(touchedCursor != pressedCursor) { //选中
                        pressedCursor = touchedCursor;
                        if( 1 == pressedCursor) {// 按下左滑块
                            cursorStatus = CursorStatus.LEFT;
                        } else if(2 == pressedCursor) { // 按下右滑块
                            cursorStatus = CursorStatus.RIGHT;
                        }
                    }
                }
                // 滑动事件
                break;
            case MotionEvent.ACTION_UP:
                // 松手事件
                if(interactionListener != null) {
                    interactionListener.onInteractionEnd();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if(interactionListener != null) {
                    interactionListener.onInteractionEnd();
                }
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Returns 0 for none, 1 for left and 2 for right. Exact hits on either image are tested before
     * the wider tolerance zones, and left is tested first at each stage, so the left cursor wins
     * where the zones overlap. Bounds are exclusive, as in isBetween.
     */
    private int hitTestCursor(int xInt) {
        int cursorWidth = getCursorWidth();
        if( isBetween(xInt , leftCursorX - cursorWidth, leftCursorX)) {
            // 按下左滑块
            return 1;
        } else if( isBetween(xInt , rightCursorX, rightCursorX + cursorWidth)) {
            // 按下右滑块
            return 2;
        }
        else {// 判定距离
            if( isBetween(xInt , leftCursorX - cursorWidth - touchTolerance, leftCursorX + touchTolerance) ) { // 左滑块
                return 1;
            } else if( isBetween(xInt , rightCursorX - touchTolerance, rightCursorX + cursorWidth + touchTolerance) ) { // 右滑块
                return 2;
            }
        }
        return 0;
    }

    private static int dpToPx(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Rounds the track width down to a multiple of 10 so the ten thumbnail slots get equal
     * whole-pixel widths; a spec of 545 with 20 px cursors and no padding gives 40 + 500 = 540.
     * The width mode and the height spec pass through unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        int paddingSize = getCursorWidth()*2 + getPaddingLeft() + getPaddingRight();
        int availableWidth = specSize - paddingSize;
        final int size = paddingSize + availableWidth / 10 * 10;
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, specMode), heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Captured before any queued value is applied, so the conversions below use the real
        // width.
        totalWidth = getWidth();

        if( max < 0 ) { // 未设置时长时不显示 cursor
            return;
        }

        if(initialized) {
            // Applying the right value before the left lets the left clamp see the new right
            // cursor.
            if(pendingRightValue != -1) {
                if(pendingLeftValue != -1) {
                    // The old left cursor is replaced below, so it must not limit the right one.
                    leftCursorX = getCursorWidth() + getPaddingLeft();
                    leftValue = 0;
                }
                setRightCursorValue(pendingRightValue);
                pendingRightValue = -1;
            }
            if(pendingLeftValue != -1) {
                setLeftCursorValue(pendingLeftValue);
                pendingLeftValue = -1;
            }

            // The drawing order sets the layering: thumbnails first, then the dimming mask, then
            // the borders, with the cursor images on top.
            drawThumbnails(canvas);

            drawMask(canvas);

            drawBorders(canvas);

            drawCursors(canvas);
        }
    }

    /**
     * Null bitmaps are ignored; only the first ten are ever drawn.
     */
    public void addThumbnail(Bitmap bitmap) {
        if(bitmap == null) {
            return;
        }
        thumbnails.add(bitmap);
        postInvalidate();
    }

    public void clearThumbnails() {
        thumbnails.clear();
        postInvalidate();
    }

    private int getContentTop() {
        return getPaddingTop();
    }

    private int getContentBottom() {
        return getHeight() - getPaddingBottom();
    }

    /**
     * Lays thumbnails side by side from the track start, each trackWidth / 10 wide and inset 2 dp
     * from the top and bottom content edges.
     */
    private void drawThumbnails(Canvas canvas) {
        int size = thumbnails.size();
        if(size == 0) {
            return;
        }
        int maxItemCount = 10;
        int step = 1;
        int w = getTrackWidth() / maxItemCount;
        int x = getCursorWidth() + getPaddingLeft();
        for (int i = 0; i < size; i += step) {
            if(i >= maxItemCount) { // 如果有步长导致数量超过 max ，则不再添加
                break;
            }
            Bitmap bitmap = thumbnails.get(i);
            int left = x;
            int right = x + w;
            thumbRect.left = left;
            thumbRect.right = right;
            thumbRect.top = getContentTop() + dpToPx(2);
            thumbRect.bottom = getContentBottom() - dpToPx(2);
            // A RuntimeException from drawing one bitmap is swallowed so the rest of the frame
            // still draws.
            try{
                canvas.drawBitmap(bitmap, null, thumbRect, null);
            } catch (RuntimeException e) {
                // Ignore Exception
            }
            x += w;
        }
    }


    /**
     * Chooses what drawMask dims; any value other than the two constants draws no mask.
     */
    private int maskMode = MASK_MODE_OUTSIDE;
    public void setMaskMode(int mode) {
        this.maskMode = mode;
        invalidate();
    }

    public int getMaskMode() {
        return maskMode;
    }

    /**
     * Dims with semi-transparent black inside the content area, inset 2 dp. MASK_MODE_NONE covers
     * the selection between the cursors; MASK_MODE_OUTSIDE covers the track on both sides of it.
     */
    private void drawMask(Canvas canvas) {
        if(maskPaint == null) {
            maskPaint = new Paint();
            maskPaint.setColor(0xA0000000);
        }

        if(maskMode == MASK_MODE_NONE) {
            canvas.drawRect(leftCursorX, getContentTop() + dpToPx(2), rightCursorX, getContentBottom() - dpToPx(2), maskPaint);
        } else if(maskMode == MASK_MODE_OUTSIDE) {
            int globalLeft = getCursorWidth() + getPaddingLeft();
            int globalRight = getCursorWidth() + getPaddingLeft() + getTrackWidth();
            canvas.drawRect(globalLeft, getContentTop() + dpToPx(2), leftCursorX, getContentBottom() - dpToPx(2), maskPaint);
            canvas.drawRect(rightCursorX, getContentTop() + dpToPx(2), globalRight, getContentBottom() - dpToPx(2), maskPaint);
        }
    }

    /**
     * Draws a top line and a bottom line spanning the selection, each extended 1 px past the
     * cursor edges and inset 1 dp, with a paint built once on first use.
     */
    private void drawBorders(Canvas canvas) {
        if(borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
            borderPaint.setStrokeWidth(dpToPx(2) - 1);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeCap(Paint.Cap.SQUARE);
            borderPaint.setAntiAlias(true);
        }

        canvas.drawLine(leftCursorX - 1, getContentTop() + dpToPx(1), rightCursorX + 1, getContentTop() + dpToPx(1), borderPaint);
        canvas.drawLine(leftCursorX - 1, getContentBottom() - dpToPx(1), rightCursorX + 1, getContentBottom() - dpToPx(1), borderPaint);
    }

    private void drawCursors(Canvas canvas) {
        drawCursorImages(canvas);
    }

    /**
     * The cursor named by cursorStatus uses the pressed image. Only BitmapDrawable images can be
     * drawn; any other kind yields null and that cursor is skipped. Each image fills the full
     * content height.
     */
    private void drawCursorImages(Canvas canvas) {
        Drawable usedLeftDrawable = CursorStatus.LEFT.equals( cursorStatus ) ? cursorPressedDrawable : cursorDrawable;
        Drawable usedRightDrawable = CursorStatus.RIGHT.equals( cursorStatus ) ? cursorPressedDrawable : cursorDrawable;
        Bitmap left = drawableToBitmap(usedLeftDrawable);
        Bitmap right = drawableToBitmap(usedRightDrawable);
        if(left != null) {
            int cursorWidth = getCursorWidth();
            leftCursorRect.left = leftCursorX - cursorWidth;
            leftCursorRect.right = leftCursorX;
            leftCursorRect.top = getContentTop();
            leftCursorRect.bottom = getContentBottom();
            canvas.drawBitmap(left, null, leftCursorRect,null);
        }
        if(right != null) {
            int cursorWidth = getCursorWidth();
            rightCursorRect.left = rightCursorX;
            rightCursorRect.right = rightCursorX + cursorWidth;
            rightCursorRect.top = getContentTop();
            rightCursorRect.bottom = getContentBottom();
            canvas.drawBitmap(right, null, rightCursorRect, null);
        }
    }

    /**
     * Called with the clamped value after every change, with fromUser false from the setters and
     * true from drags.
     */
    public interface CursorChangeListener {
        void onLeftCursorChanged(RangeSeekBar bar, long left, boolean fromUser);
        void onRightCursorChanged(RangeSeekBar bar, long right, boolean fromUser);
    }

    /**
     * Which cursor is selected; NONE makes the selected-cursor getter and setter do nothing.
     */
    public enum CursorStatus {
        LEFT,
        RIGHT,
        NONE
    }
    private List<CursorChangeListener> listeners = new ArrayList<CursorChangeListener>();

    public void addCursorChangeListener(CursorChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the drawable's own bitmap for a BitmapDrawable and null for any other drawable;
     * nothing is rendered.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            return bitmapDrawable.getBitmap();
        }
        return bitmap;
    }

    public void setInteraction(InteractionListener listener) {
        interactionListener = listener;
    }

    /**
     * Notified when a touch gesture ends, by lifting or by cancelling.
     */
    public interface InteractionListener {
        void onInteractionEnd();
    }

    /**
     * Strict at both ends, so a value equal to min or max is outside.
     */
    public static boolean isBetween(int value, int min, int max) {
        return value > min && value < max;
    }
}
