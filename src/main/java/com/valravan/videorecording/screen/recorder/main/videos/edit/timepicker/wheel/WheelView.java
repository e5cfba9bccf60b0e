/*
 * Draws a numeric picker wheel and turns touch drags into item changes. Touches go to a
 * WheelTouchScroller, which reports pixel distances back through onScrolled. doScroll adds each
 * distance to scrollingOffset, turns every whole row height into a change of currentItem and tells
 * the changed listeners. onDraw then paints the rows shifted by the remaining offset. Without an
 * adapter, drawing, measuring and scrolling do nothing.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.adapter.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of numbers: three rows show, the middle one is the chosen one and is drawn
 * larger. Dragging turns it item by item; on release it settles on the nearest item. Only the
 * user's turning tells the changed listeners; setCurrentItem is silent.
 */
public class WheelView extends View {
    /**
     * getItemHeight divides the height by this, and onDraw's loop draws one extra row beyond each
     * side.
     */
    private static final int VISIBLE_ITEMS = 3;

    private NumericWheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private boolean scrollEnabled = true;
    /**
     * How far, in pixels, the items are dragged away from their resting place.
     */
    private int scrollingOffset;

    private float normalTextSize;
    private float selectTextSize;
    private int normalColor;
    private int selectColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Made in the constructor with a listener that feeds drags into doScroll and passes start and
     * end on to scrollingListeners.
     */
    private final WheelTouchScroller scroller;

    /**
     * Both lists are copied before each dispatch, so a listener may add or remove listeners while
     * it is being told.
     */
    private final List<WheelChangedListener> changingListeners = new ArrayList<>();
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        scroller = new WheelTouchScroller(context, new WheelTouchScroller.ScrollListener() {
            @Override
            public void onScrollStarted() {
                for (WheelScrollListener l : new ArrayList<>(scrollingListeners)) {
                    l.onScrollingStarted(WheelView.this);
                }
            }

            @Override
            public void onScrolled(int distance) {
                doScroll(distance);
            }

            @Override
            public void onScrollEnded() {
                for (WheelScrollListener l : new ArrayList<>(scrollingListeners)) {
                    l.onScrollingFinished(WheelView.this);
                }
            }

            @Override
            public void onFlingEnded() {
                // Settles on the nearest item.
                if (Math.abs(scrollingOffset) > 1) {
                    // Hands the leftover offset to the scroller; an offset of one pixel or less is
                    // left as it is.
                    scroller.startScroll(scrollingOffset, 0);
                }
            }
        });
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // A new adapter drops any drag in progress; currentItem is left as it was.
        scrollingOffset = 0;
        // A new layout is needed because onMeasure takes the size from the adapter.
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // Clamped to the item range, e.g. with 10 items 12 becomes 9 and -1 becomes 0.
        currentItem = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        scrollingOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setScrollEnable(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void stopScrolling() {
        scroller.stopScroll();
    }

    public void addChangingListener(WheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(WheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    public void setTextNormalTextSize(float size) {
        normalTextSize = size;
    }

    public void setTextSelectTextSize(float size) {
        selectTextSize = size;
    }

    public void setTextNormalColor(int color) {
        normalColor = color;
    }

    public void setTextSelectColor(int color) {
        selectColor = color;
    }

    /**
     * A row is a third of the wheel; before layout the adapter's height stands for the wheel's.
     */
    private int getItemHeight() {
        // For example, a 150-pixel wheel gives 50-pixel rows; the floor of 1 keeps the division in
        // doScroll from using zero.
        int height = getHeight() > 0 ? getHeight() : (adapter != null ? adapter.getItemHeight() : 0);
        return Math.max(1, height / VISIBLE_ITEMS);
    }

    /**
     * Moves the items by delta pixels, a positive delta pulling earlier items down into the
     * middle; each whole item passed changes the current item, wrapping round when cyclic and
     * stopping at the ends otherwise.
     */
    void doScroll(int delta) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        int itemHeight = getItemHeight();
        scrollingOffset += delta;
        // Rounds to the nearest whole row, e.g. with 50-pixel rows an offset of 30 is one step and
        // 20 is none.
        int steps = Math.round((float) scrollingOffset / itemHeight);
        if (steps != 0) {
            // A positive offset moves to earlier items, e.g. currentItem 5 with one step gives 4.
            int target = currentItem - steps;
            if (cyclic) {
                // Wraps into range: adding count keeps Java's negative remainder positive, so with
                // 10 items -1 becomes 9 and 10 becomes 0.
                target = ((target % count) + count) % count;
            } else {
                target = Math.max(0, Math.min(target, count - 1));
                // Steps are recomputed from the clamped target, so only rows actually passed are
                // taken off the offset.
                steps = currentItem - target;
            }
            // The remainder stays as the offset, e.g. offset 60 with 50-pixel rows and one step
            // leaves 10.
            scrollingOffset -= steps * itemHeight;
            if (target != currentItem) {
                int old = currentItem;
                currentItem = target;
                for (WheelChangedListener l : new ArrayList<>(changingListeners)) {
                    l.onChanged(this, old, currentItem);
                }
            }
        }
        // At a non-cyclic end, an offset pulling past that end is dropped, so the first or last
        // item can't be dragged off the middle.
        if (!cyclic && ((currentItem == 0 && scrollingOffset > 0)
                || (currentItem == count - 1 && scrollingOffset < 0))) {
            scrollingOffset = 0;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the adapter's item size and lets resolveSize fit it to the parent's limits;
        // with no adapter it asks for 0 by 0.
        int width = adapter != null ? adapter.getItemWidth() : 0;
        int height = adapter != null ? adapter.getItemHeight() : 0;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f + scrollingOffset;
        // Runs i from -2 to 2: the three visible rows plus one on each side, so a row sliding in
        // during a drag is already drawn.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            boolean selected = i == 0;
            paint.setTextSize(selected ? selectTextSize : normalTextSize);
            paint.setColor(selected ? selectColor : normalColor);
            // Subtracting half of descent plus ascent centres the glyphs vertically on the row's
            // middle.
            float baseline = centerY + i * itemHeight - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(adapter.getItemText(index), getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled or without an adapter, the touch is still consumed but ignored.
        if (!scrollEnabled || adapter == null) {
            return true;
        }
        return scroller.onTouchEvent(event);
    }
}
