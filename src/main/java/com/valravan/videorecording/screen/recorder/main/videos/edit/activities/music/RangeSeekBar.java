/*
 * Draws a horizontal track holding a left and a right range cursor plus a needle cursor. Each
 * cursor carries an integer value from 0 to maxValue, mapped linearly to an x pixel between
 * getTrackStart() and getTrackEnd(). Value setters always store the value, but they convert it to
 * a position, clamp it and notify listeners only once viewWidth is known, and viewWidth is first
 * set in onDraw. needsReset makes onDraw replay the stored values at that point and move the
 * needle onto the left cursor. Touch input hit-tests the cursors, drags the pressed one and
 * reports it with fromUser true. Each frame draws the masked track, then the cursors, then
 * optional labels.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.valravan.videorecording.screen.recorder.AppResourceIds;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * Widget styled like an Android SeekBar and handling two range cursors and a needle cursor.
 */
public class RangeSeekBar extends View {
    /**
     * Callbacks run synchronously on each registered listener, in the order they were added.
     * onCursorValueChanged gets fromUser true only from touch drags; the public setters and the
     * reset in onDraw pass false. Pressed and released fire only for touches that hit a cursor.
     */
    public interface OnCursorChangeListener {
        void onCursorValueChanged(final RangeSeekBar sender, final CursorType cursor, final int value, final boolean fromUser);

        void onCursorPressed(final RangeSeekBar sender, final CursorType cursor);

        void onCursorReleased(final RangeSeekBar sender, final CursorType cursor);
    }

    /**
     * NONE marks a touch that hit no cursor. The selection-based setters ignore it, and
     * getSelectedCursorValue returns -1 for it.
     */
    public enum CursorType {
        LEFT,
        RIGHT,
        NEEDLE,
        NONE
    }

    /**
     * Extra hit slop around the needle, in pixels: 4dp converted with the system display metrics
     * once when the class loads, plus 6 raw pixels. A needle drawable narrower than this can still
     * be grabbed.
     */
    private final static int needleHitPadding = RangeSeekBar.dpToPx(4) + 6;

    // Minimum distance kept between the left and right cursor values
    private final static long MIN_CURSOR_RANGE = 0L;

    /**
     * When true, the next onDraw reapplies leftCursorValue and rightCursorValue through the
     * setters, which need viewWidth, and moves the needle to the left cursor. resetDefaults sets
     * it, and so does setMax when the maximum changes.
     */
    private boolean needsReset = false;

    /**
     * Upper end of the value range. Being a long, it makes valueToX and xToValue multiply in long
     * arithmetic. setMax never stores less than 1.
     */
    private long maxValue = 60000;

    // Attributes

    private Drawable progressDrawable;
    private Drawable backgroundDrawable;
    private Drawable cursorDrawable;
    private Drawable needleDrawable;
    private Drawable disabledTrackDrawable;

    private boolean showLabels = true;

    private int labelTextSize = 40;
    private int labelColor = 0xFF999999;
    private int selectedLabelColor = 0xFF999999;
    private int disabledLabelColor = 0xFF999999;
    private int labelPadding = 20;
    private Format labelFormat;

    private int minLabelWidth = 0;
    private int maxLabelWidth = 0;

    /**
     * Copied from getWidth() at the start of every onDraw. It stays 0 until the first draw, which
     * is why the value setters return early before then.
     */
    private int viewWidth;
    /**
     * Chooses which track layer fills the span between the cursors in drawTrack. 0 puts the
     * background layer inside the range and the progress layer outside it; any other value swaps
     * them.
     */
    private int maskMode = 1;

    private CursorType selectedCursorStatus = CursorType.LEFT;
    /**
     * Records which range cursor was chosen last. It decides which cursor hit-testing tries first,
     * which one is drawn on top and which label gets the selected color. Choosing the needle or
     * NONE leaves it unchanged.
     */
    private boolean leftCursorSelected = false;

    /**
     * Cursor held by the current touch: 0 none, 1 left, 2 right, 3 needle, as returned by
     * hitTestCursor.
     */
    private int pressedCursor = 0;

    private Paint textPaint;

    private int trackHeight = 16;

    private int leftCursorX;
    private int leftCursorValue;

    private int rightCursorX;
    private int rightCursorValue;

    private int needleCursorX;
    private int needleCursorValue;

    private List<OnCursorChangeListener> listeners = new ArrayList<>();

    public RangeSeekBar(final Context context) {
        this(context, null);
    }

    public RangeSeekBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle, 0);
    }

    /**
     * Starts from resetDefaults, then overrides each field with the styled attribute when one is
     * present. A LayerDrawable background is split into its progress and background layers; any
     * other drawable becomes the progress layer alone. Without a dedicated disabled drawable, the
     * background layer serves as the disabled track.
     */
    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        resetDefaults();

        final TypedArray a = context.obtainStyledAttributes(attrs, AppResourceIds.Styleable.RangeSeekBar, defStyle, defStyleRes);

        final Drawable background = a.getDrawable(9);
        if (background != null) {
            if (background instanceof LayerDrawable) {
                final LayerDrawable layer = (LayerDrawable) background;
                progressDrawable = layer.findDrawableByLayerId(android.R.id.progress);
                backgroundDrawable = layer.findDrawableByLayerId(android.R.id.background);
                // 10000 is the maximum Drawable level, so a level-driven layer renders in full.
                // The visible extent is controlled with bounds in drawTrack instead.
                if (progressDrawable != null) progressDrawable.setLevel(10000);
                if (disabledTrackDrawable != null) disabledTrackDrawable.setLevel(10000);
            } else {
                progressDrawable = background;
            }
        }
        disabledTrackDrawable = a.getDrawable(8);
        if (disabledTrackDrawable == null) disabledTrackDrawable = backgroundDrawable;
        cursorDrawable = a.getDrawable(7);
        needleDrawable = a.getDrawable(5);
        trackHeight = a.getDimensionPixelSize(10, trackHeight);
        maxValue = a.getInt(4, (int) maxValue);
        maskMode = a.getInt(3, maskMode);
        showLabels = a.getBoolean(6, showLabels);
        labelTextSize = a.getDimensionPixelSize(2, labelTextSize);
        final ColorStateList labelTextColor = a.getColorStateList(0);
        if (labelTextColor != null) {
            labelColor = labelTextColor.getColorForState(ENABLED_STATE_SET, 0xFF999999);
            selectedLabelColor = labelTextColor.getColorForState(SELECTED_STATE_SET, 0xFF999999);
            disabledLabelColor = labelTextColor.getColorForState(EMPTY_STATE_SET, 0xFF999999);
        }
        labelPadding = a.getDimensionPixelSize(1, labelPadding);

        // The right cursor starts at the end of the range, which may differ from the 60000 set by
        // resetDefaults.
        rightCursorValue = (int) maxValue;

        textPaint = new Paint();
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(labelColor);
        textPaint.setAntiAlias(true);

        // Needs textPaint, so it must run after the paint is built.
        updateLabelWidths();

        a.recycle();

        // Applies the current enabled state to the needle drawable
        setEnabled(isEnabled());
    }

    /**
     * Runs before the attributes are read. Labels default to off here even though the field
     * initializer says true, so showLabels comes from the attribute or stays false. needsReset is
     * set so the first onDraw positions the cursors.
     */
    private void resetDefaults() {
        trackHeight = 16;
        maxValue = 60000;
        showLabels = false;
        labelTextSize = 40;
        labelColor = 0xFF999999;
        selectedLabelColor = 0xFF999999;
        disabledLabelColor = 0xFF999999;
        labelPadding = 20;
        needsReset = true;
        maskMode = 1;
        leftCursorValue = 0;
        rightCursorValue = 60000;
    }

    /**
     * Values below 1 become 1. Only a real change moves the right cursor to the new maximum and
     * schedules a reset. The left cursor keeps its value and is clamped against the new right
     * value at the next onDraw. Label widths are remeasured in every case.
     */
    public void setMax(final int max) {
        int maxValue = max;
        if (maxValue < 1) maxValue = 1;
        if (maxValue != this.maxValue) {
            needsReset = true;
            this.maxValue = maxValue;
            rightCursorValue = maxValue;
        }
        updateLabelWidths();
    }

    public int getMax() {
        return (int) maxValue;
    }

    /**
     * Treats value as a delta added to the selected cursor. With the left cursor at 1000, a call
     * with -250 asks for 750, which the setter then clamps. With NONE selected it returns without
     * redrawing.
     */
    public void setCurrentSelectedCursorValue(int value) {
        if (CursorType.LEFT.equals(selectedCursorStatus)) {
            setLeftCursorValue(getLeftCursorValue() + value);
        } else if (CursorType.RIGHT.equals(selectedCursorStatus)) {
            setRightCursorValue(getRightCursorValue() + value);
        } else if (CursorType.NEEDLE.equals(selectedCursorStatus)) {
            setNeedleCursorValue(getNeedleCursorValue() + value);
        } else {
            return;
        }
        postInvalidate();
    }

    /**
     * Absolute counterpart of setCurrentSelectedCursorValue. The target setter clamps the value
     * and notifies listeners with fromUser false.
     */
    public void setSelectedCursorValue(int value) {
        if (CursorType.LEFT.equals(selectedCursorStatus)) {
            setLeftCursorValue(value);
        } else if (CursorType.RIGHT.equals(selectedCursorStatus)) {
            setRightCursorValue(value);
        } else if (CursorType.NEEDLE.equals(selectedCursorStatus)) {
            setNeedleCursorValue(value);
        } else {
            return;
        }
        postInvalidate();
    }

    public int getSelectedCursorValue() {
        if (CursorType.LEFT.equals(selectedCursorStatus)) {
            return getLeftCursorValue();
        } else if (CursorType.RIGHT.equals(selectedCursorStatus)) {
            return getRightCursorValue();
        } else if (CursorType.NEEDLE.equals(selectedCursorStatus)) {
            return getNeedleCursorValue();
        } else {
            return -1;
        }
    }

    /**
     * Selecting LEFT or RIGHT also updates leftCursorSelected; NEEDLE and NONE keep the previous
     * range cursor on top.
     */
    public void setCursorStatus(CursorType cursorType) {
        this.selectedCursorStatus = cursorType;
        if (CursorType.LEFT.equals(cursorType)) {
            leftCursorSelected = true;
        } else if (CursorType.RIGHT.equals(cursorType)) {
            leftCursorSelected = false;
        }
        postInvalidate();
    }

    public CursorType getCursorStatus() {
        return selectedCursorStatus;
    }

    /**
     * Sets the right cursor first so that the left cursor is clamped against the new right
     * position, not the old one. Example: with right at 1000, asking for left 5000 and right 8000
     * would clamp left to 1000 if left went first.
     */
    private void setCursorValues(final int leftValue, final int rightValue) {
        setRightCursorValue(rightValue);
        setLeftCursorValue(leftValue);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // The needle drawable is optional
        if (needleDrawable != null) needleDrawable.setState(enabled ? ENABLED_STATE_SET : EMPTY_STATE_SET);
    }

    /**
     * Converts the value to x and clamps x between the track start and the right cursor. Only when
     * x had to move is the value derived back from x; the value is then clamped to
     * 0..rightCursorValue. Listeners are notified even when nothing changed. The view is not
     * invalidated here.
     */
    public void setLeftCursorValue(final int leftCursor) {
        leftCursorValue = leftCursor;

        // Don't handle values until the view width is known
        if (viewWidth <= 0) return;

        leftCursorX = valueToX(leftCursorValue);

        if (clampLeftCursorX()) leftCursorValue = xToValue(leftCursorX);

        clampLeftCursorValue();

        notifyCursorValueChanged(CursorType.LEFT, leftCursorValue, false);
    }

    /**
     * Returns true if leftCursorX had to move. The minimum gap is converted from value units to
     * pixels by trackWidth/maxValue; with MIN_CURSOR_RANGE at 0 the gap is 0, so the cursors may
     * meet. The track-start check runs last and wins if the two limits conflict.
     */
    private boolean clampLeftCursorX() {
        boolean dirty = false;
        final int minCursorRange = (int) (getTrackWidth() * MIN_CURSOR_RANGE / maxValue);
        if (leftCursorX > rightCursorX - minCursorRange) {
            leftCursorX = rightCursorX - minCursorRange;
            dirty = true;
        }
        if (leftCursorX < getTrackStart()) {
            leftCursorX = getTrackStart();
            dirty = true;
        }
        return dirty;
    }

    /**
     * Value-space counterpart of the x clamp. Example: with a 1000px track over 60000, right at
     * 30000 and left asked for 30001, both values map to the same x. The x clamp then does
     * nothing, and only this step pulls the value back to 30000. The lower bound 0 is applied
     * last.
     */
    private void clampLeftCursorValue() {
        if (leftCursorValue > rightCursorValue - MIN_CURSOR_RANGE) {
            leftCursorValue = (int) (rightCursorValue - MIN_CURSOR_RANGE);
        }
        if (leftCursorValue < 0) leftCursorValue = 0;
    }

    public int getLeftCursorValue() {
        return leftCursorValue;
    }

    public int getLeftCursorX() {
        return leftCursorX;
    }

    /**
     * Mirror of setLeftCursorValue. x is clamped between the left cursor and the track end, and
     * the value between leftCursorValue and maxValue.
     */
    public void setRightCursorValue(final int rightCursor) {
        rightCursorValue = rightCursor;

        // Don't handle values until the view width is known
        if (viewWidth <= 0) return;

        rightCursorX = valueToX(rightCursorValue);

        if (clampRightCursorX()) rightCursorValue = xToValue(rightCursorX);

        clampRightCursorValue();

        notifyCursorValueChanged(CursorType.RIGHT, rightCursorValue, false);
    }

    /**
     * Returns true if rightCursorX had to move. The track-end check runs last, so it wins over the
     * gap to the left cursor.
     */
    private boolean clampRightCursorX() {
        boolean dirty = false;
        final int minCursorRange = (int) (getTrackWidth() * MIN_CURSOR_RANGE / maxValue);
        if (rightCursorX < leftCursorX + minCursorRange) {
            rightCursorX = leftCursorX + minCursorRange;
            dirty = true;
        }
        if (rightCursorX > getTrackEnd()) {
            rightCursorX = getTrackEnd();
            dirty = true;
        }
        return dirty;
    }

    /**
     * The cap at maxValue is applied last, so it wins over the gap to the left value.
     */
    private void clampRightCursorValue() {
        if (rightCursorValue < leftCursorValue + MIN_CURSOR_RANGE) {
            rightCursorValue = (int) (leftCursorValue + MIN_CURSOR_RANGE);
        }
        if (rightCursorValue > maxValue) rightCursorValue = (int) maxValue;
    }

    public int getRightCursorValue() {
        return rightCursorValue;
    }

    public int getRightCursorX() {
        return rightCursorX;
    }

    /**
     * Example: with track start 20, track width 1000 and max 60000, value 30000 gives 20 +
     * 30000*1000/60000 = 520. The product is computed as a long because value is a long.
     */
    private int valueToX(final long value) {
        if (maxValue <= 0) return 0;
        return getTrackStart() + (int) (((value) * getTrackWidth()) / maxValue);
    }

    /**
     * Inverse of valueToX, truncating toward zero. px 520 gives (500*60000)/1000 = 30000. Value
     * 30001 also maps to x 520 and comes back as 30000, so a round trip can lose up to about
     * maxValue/trackWidth. A zero-width track yields 0.
     */
    private int xToValue(final int px) {
        final int trackWidth = getTrackWidth();
        if (trackWidth == 0) return 0;
        return (int) (((px - getTrackStart()) * maxValue) / trackWidth);
    }

    /**
     * Always clamps the needle into the selected range.
     */
    public void setNeedleCursorValue(final int needleCursor) {
        updateNeedleCursor(needleCursor, true);
    }

    /**
     * With fix false, the value and x are taken as given, so the needle may sit outside the range
     * or even off the track. With fix true, the value is first clamped to
     * leftCursorValue..rightCursorValue, and then x is clamped to the cursor positions.
     */
    public void updateNeedleCursor(final int needleCursor, boolean fix) {
        needleCursorValue = needleCursor;

        // Don't handle values until the view width is known
        if (viewWidth <= 0) return;

        // Needle cursor value should get clamped within the selected regions
        if (fix) {
            if (needleCursorValue < leftCursorValue) needleCursorValue = leftCursorValue;
            if (needleCursorValue > rightCursorValue) needleCursorValue = rightCursorValue;
        }

        needleCursorX = valueToX(needleCursorValue);

        if (fix && clampNeedleCursorX()) needleCursorValue = xToValue(needleCursorX);

        notifyCursorValueChanged(CursorType.NEEDLE, needleCursorValue, false);
    }

    /**
     * Returns true if the needle x had to be pulled back inside leftCursorX..rightCursorX.
     */
    private boolean clampNeedleCursorX() {
        boolean dirty = false;
        if (needleCursorX < leftCursorX) {
            needleCursorX = leftCursorX;
            dirty = true;
        } else if (needleCursorX > rightCursorX) {
            needleCursorX = rightCursorX;
            dirty = true;
        }
        return dirty;
    }

    /**
     * 0 without a drawable, so hit-testing then relies only on needleHitPadding.
     */
    private int getNeedleCursorWidth() {
        return needleDrawable == null ? 0 : needleDrawable.getIntrinsicWidth();
    }

    private int getNeedleCursorHeight() {
        return needleDrawable == null ? 0 : needleDrawable.getIntrinsicHeight();
    }

    public int getNeedleCursorValue() {
        return needleCursorValue;
    }

    public int getNeedleCursorX() {
        return needleCursorX;
    }

    /**
     * The format receives numeric values: 0 and maxValue when sizing, cursor values when drawing.
     * Changing it remeasures the labels but does not redraw.
     */
    public void setLabelFormat(final Format labelFormat) {
        this.labelFormat = labelFormat;
        updateLabelWidths();
    }

    /**
     * Measures the labels for the range extremes, 0 and maxValue, rounded up to whole pixels.
     * These widths reserve room at the track ends in getTrackStart and getTrackWidth. Both are 0
     * when labels are hidden.
     */
    private void updateLabelWidths() {
        if (showLabels) {
            String minLabel = String.valueOf(0);
            String maxLabel = String.valueOf(maxValue);
            if (labelFormat != null) {
                minLabel = labelFormat.format(0);
                maxLabel = labelFormat.format(maxValue);
            }
            minLabelWidth = (int) Math.ceil(textPaint.measureText(minLabel));
            maxLabelWidth = (int) Math.ceil(textPaint.measureText(maxLabel));
        } else {
            minLabelWidth = 0;
            maxLabelWidth = 0;
        }
    }

    /**
     * Height of the label band drawn above the track: text size plus padding, or 0 without labels.
     */
    private int getLabelHeight() {
        return showLabels ? labelTextSize + labelPadding : 0;
    }

    private void notifyCursorValueChanged(final CursorType cursor, final int value, final boolean fromUser) {
        for (OnCursorChangeListener listener : listeners) {
            listener.onCursorValueChanged(this, cursor, value, fromUser);
        }
    }

    private void notifyCursorPressed(final CursorType cursor) {
        for (OnCursorChangeListener listener : listeners) {
            listener.onCursorPressed(this, cursor);
        }
    }

    private void notifyCursorReleased(final CursorType cursor) {
        for (OnCursorChangeListener listener : listeners) {
            listener.onCursorReleased(this, cursor);
        }
    }

    /**
     * Example: viewWidth 1080, cursor 40px wide, labels off and no padding gives 1080 - 40 = 1040.
     * With getTrackStart() at 20, the track ends at 1060, leaving half a cursor free on each side.
     */
    private int getTrackWidth() {
        return viewWidth - Math.max(getRangeCursorWidth(), (minLabelWidth + maxLabelWidth) / 2) - getPaddingLeft() - getPaddingRight();
    }

    private int getRangeCursorWidth() {
        if (cursorDrawable == null) return 0;
        return cursorDrawable.getIntrinsicWidth();
    }

    private int getRangeCursorHeight() {
        if (cursorDrawable == null) return 0;
        return cursorDrawable.getIntrinsicHeight();
    }

    /**
     * A disabled view still consumes every event, so touches do not pass through it.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) return true;

        final float x = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN only records the hit and moves the cursor's x. The value is not
                // recomputed or clamped until the first ACTION_MOVE.
                pressedCursor = hitTestCursor((int) x);

                if (1 == pressedCursor) {
                    leftCursorSelected = true;
                    selectedCursorStatus = CursorType.LEFT;
                    // The left cursor is placed half a cursor width right of the finger, and the
                    // right cursor half a width left of it; ACTION_MOVE uses the same offsets.
                    leftCursorX = (int) x + getRangeCursorWidth() / 2;
                } else if (2 == pressedCursor) {
                    leftCursorSelected = false;
                    selectedCursorStatus = CursorType.RIGHT;
                    rightCursorX = (int) x - getRangeCursorWidth() / 2;
                } else if (3 == pressedCursor) {
                    selectedCursorStatus = CursorType.NEEDLE;
                    needleCursorX = (int) x;
                } else {
                    selectedCursorStatus = CursorType.NONE;
                }

                if (0 != pressedCursor) notifyCursorPressed(selectedCursorStatus);

                break;

            case MotionEvent.ACTION_MOVE:
                if (pressedCursor == 1) {
                    leftCursorX = (int) x + getRangeCursorWidth() / 2;
                    // x is clamped first so that the value derived from it is already near range.
                    // The value clamp then absorbs rounding from xToValue.
                    clampLeftCursorX();
                    leftCursorValue = xToValue(leftCursorX);
                    clampLeftCursorValue();
                    notifyCursorValueChanged(CursorType.LEFT, leftCursorValue, true);
                } else if (pressedCursor == 2) {
                    rightCursorX = (int) x - getRangeCursorWidth() / 2;
                    clampRightCursorX();
                    rightCursorValue = xToValue(rightCursorX);
                    clampRightCursorValue();
                    notifyCursorValueChanged(CursorType.RIGHT, rightCursorValue, true);
                } else if (3 == pressedCursor) {
                    // The needle gets no value clamp, but its x is bounded by the two range
                    // cursors, which bounds the derived value too.
                    needleCursorX = (int) x;
                    clampNeedleCursorX();
                    needleCursorValue = xToValue(needleCursorX);
                    notifyCursorValueChanged(CursorType.NEEDLE, needleCursorValue, true);
                } else {
                    // Check whether the pointer moved onto a cursor
                    final int cursor = hitTestCursor((int) x);
                    // Sliding from empty track onto a cursor selects it mid-gesture and fires
                    // onCursorPressed. Its position follows the finger only from the next move
                    // event.
                    if (cursor != pressedCursor) {
                        pressedCursor = cursor;
                        if (1 == pressedCursor) {
                            leftCursorSelected = true;
                            selectedCursorStatus = CursorType.LEFT;
                        } else if (2 == pressedCursor) {
                            leftCursorSelected = false;
                            selectedCursorStatus = CursorType.RIGHT;
                        } else if (3 == pressedCursor) {
                            selectedCursorStatus = CursorType.NEEDLE;
                        } else {
                            selectedCursorStatus = CursorType.NONE;
                        }

                        if (0 != pressedCursor) notifyCursorPressed(selectedCursorStatus);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Released is reported for the currently selected type, which is the cursor that
                // was pressed.
                if (0 != pressedCursor) notifyCursorReleased(selectedCursorStatus);
                pressedCursor = 0;
                break;
        }

        // Redraws after every event and returns true so this view keeps receiving the rest of the
        // gesture.
        invalidate();
        return true;
    }

    /**
     * The last selected range cursor is tested first, so when both overlap the one drawn on top
     * wins. The needle is tested after the range cursors, first by half its drawable width and
     * then by needleHitPadding.
     */
    private int hitTestCursor(final int eventX) {
        final int cursorHalfWidth = getRangeCursorWidth() / 2;

        if (leftCursorSelected) {
            if (isInRange(eventX, leftCursorX - cursorHalfWidth, leftCursorX + cursorHalfWidth)) {
                return 1;
            }
            if (isInRange(eventX, rightCursorX - cursorHalfWidth, rightCursorX + cursorHalfWidth)) {
                return 2;
            }
        } else {
            if (isInRange(eventX, rightCursorX - cursorHalfWidth, rightCursorX + cursorHalfWidth)) {
                return 2;
            }
            if (isInRange(eventX, leftCursorX - cursorHalfWidth, leftCursorX + cursorHalfWidth)) {
                return 1;
            }
        }

        final int needleHalfWidth = getNeedleCursorWidth() / 2;
        if (isInRange(eventX, needleCursorX - needleHalfWidth, needleCursorX + needleHalfWidth)) {
            return 3;
        }

        if (isInRange(eventX, needleCursorX - needleHitPadding, needleCursorX + needleHitPadding)) {
            return 3;
        }

        return 0;
    }

    /**
     * Uses the system display metrics because it is static and runs with no context.
     */
    private static int dpToPx(final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Keeps the width spec and the parent's height mode, but replaces the height. The new height
     * is the tallest of the track, range cursor and needle, plus vertical padding and the label
     * band.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int mode = MeasureSpec.getMode(heightMeasureSpec);
        final int height = Math.max(trackHeight,
                Math.max(getRangeCursorHeight(), getNeedleCursorHeight())) + getPaddingTop() + getPaddingBottom() + getLabelHeight();

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, mode));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // This is the first point where the setters can map values to pixels.
        viewWidth = getWidth();

        // Replays stored values now that the width is known; the needle is reset to the left
        // cursor.
        if (needsReset) {
            needsReset = false;
            setCursorValues(leftCursorValue, rightCursorValue);
            setNeedleCursorValue(leftCursorValue);
        }

        drawTrack(canvas);
        drawCursors(canvas);
        drawLabels(canvas);
    }

    private int getContentTop() {
        return getPaddingTop();
    }

    private int getContentBottom() {
        return getHeight() - getPaddingBottom();
    }

    public void setMaskMode(int maskMode) {
        this.maskMode = maskMode;
        invalidate();
    }

    public int getMaskMode() {
        return maskMode;
    }

    private int getTrackStart() {
        if (showLabels) return Math.max(minLabelWidth / 2, getRangeCursorWidth() / 2) + getPaddingLeft();
        else return getRangeCursorWidth() / 2 + getPaddingLeft();
    }

    private int getTrackEnd() {
        return getTrackStart() + getTrackWidth();
    }

    private int getTrackTop() {
        return getTrackCenterY() - trackHeight / 2;
    }

    private int getTrackBottom() {
        return getTrackCenterY() + trackHeight / 2;
    }

    /**
     * Centers the track in the space below the label band. Example: height 100, no padding and a
     * label band of 60 gives 60 + 40/2 = 80.
     */
    private int getTrackCenterY() {
        return getContentTop() + getLabelHeight() +
                (getHeight() - getLabelHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    /**
     * When disabled, only the disabled track is drawn across the whole length, with no outside
     * overlay.
     */
    private void drawTrack(final Canvas canvas) {
        Drawable trackDrawable = null;
        Drawable outsideDrawable = null;
        if (isEnabled()) {
            if (maskMode == 0) {
                trackDrawable = backgroundDrawable;
                outsideDrawable = progressDrawable;
            } else {
                trackDrawable = progressDrawable;
                outsideDrawable = backgroundDrawable;
            }
        } else {
            trackDrawable = disabledTrackDrawable;
        }

        if (trackDrawable != null) {
            trackDrawable.setBounds(getTrackStart(), getTrackTop(), getTrackEnd(), getTrackBottom());
            trackDrawable.draw(canvas);
        }
        // The outside layer is drawn twice with different bounds: from the track start to the left
        // cursor, and from the right cursor to the track end.
        if (outsideDrawable != null) {
            outsideDrawable.setBounds(getTrackStart(), getTrackTop(), leftCursorX, getTrackBottom());
            outsideDrawable.draw(canvas);
            outsideDrawable.setBounds(rightCursorX, getTrackTop(), getTrackEnd(), getTrackBottom());
            outsideDrawable.draw(canvas);
        }
    }

    /**
     * The needle is drawn first, so the range cursors paint over it.
     */
    private void drawCursors(final Canvas canvas) {
        drawNeedleCursor(canvas);
        drawRangeCursors(canvas);
    }

    /**
     * The single cursorDrawable is reused with changed state between draws. The unselected cursor
     * is drawn first with the enabled state, then the selected one on top with the selected state.
     * Both use the empty state when disabled.
     */
    private void drawRangeCursors(final Canvas canvas) {
        if (cursorDrawable == null) return;
        if (leftCursorSelected) {
            cursorDrawable.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET);
            drawCursorAt(canvas, cursorDrawable, rightCursorX);
            cursorDrawable.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            drawCursorAt(canvas, cursorDrawable, leftCursorX);
        } else {
            cursorDrawable.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET);
            drawCursorAt(canvas, cursorDrawable, leftCursorX);
            cursorDrawable.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            drawCursorAt(canvas, cursorDrawable, rightCursorX);
        }
    }

    private void drawNeedleCursor(final Canvas canvas) {
        if (needleDrawable != null) drawCursorAt(canvas, needleDrawable, needleCursorX);
    }

    /**
     * Centers the drawable at cursorX and the track's center line using its intrinsic size.
     */
    private void drawCursorAt(final Canvas canvas, final Drawable drawable, final int cursorX) {
        if (drawable != null) {
            final int halfWidth = drawable.getIntrinsicWidth() / 2;
            final int halfHeight = drawable.getIntrinsicHeight() / 2;
            drawable.setBounds(cursorX - halfWidth, getTrackCenterY() - halfHeight, cursorX + halfWidth, getTrackCenterY() + halfHeight);
            drawable.draw(canvas);
        }
    }

    /**
     * Each label shows its cursor's value, centered on that cursor, with its baseline one text
     * size below the top padding. The selected cursor's label is drawn last in selectedLabelColor.
     */
    private void drawLabels(final Canvas canvas) {
        if (showLabels) {
            String minText = String.valueOf(leftCursorValue);
            String maxText = String.valueOf(rightCursorValue);
            if (labelFormat != null) {
                minText = labelFormat.format(leftCursorValue);
                maxText = labelFormat.format(rightCursorValue);
            }

            final float minTextWidth = textPaint.measureText(minText);
            final float maxTextWidth = textPaint.measureText(maxText);

            if (leftCursorSelected) {
                textPaint.setColor(isEnabled() ? labelColor : disabledLabelColor);
                canvas.drawText(maxText, rightCursorX - maxTextWidth / 2, getContentTop() + labelTextSize, textPaint);
                textPaint.setColor(isEnabled() ? selectedLabelColor : disabledLabelColor);
                canvas.drawText(minText, leftCursorX - minTextWidth / 2, getContentTop() + labelTextSize, textPaint);
            } else {
                textPaint.setColor(isEnabled() ? labelColor : disabledLabelColor);
                canvas.drawText(minText, leftCursorX - minTextWidth / 2, getContentTop() + labelTextSize, textPaint);
                textPaint.setColor(isEnabled() ? selectedLabelColor : disabledLabelColor);
                canvas.drawText(maxText, rightCursorX - maxTextWidth / 2, getContentTop() + labelTextSize, textPaint);
            }
        }
    }

    /**
     * No null or duplicate check: the same listener added twice is notified twice. There is no way
     * to remove one.
     */
    public void addListener(final OnCursorChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Both ends are exclusive, so a zero-width cursor drawable can never be hit.
     */
    public static boolean isInRange(final int value, final int min, final int max) {
        return value > min && value < max;
    }
}
