/*
 * Draws a horizontal timeline of value ranges (snippets) under a fixed centre needle, and lets the
 * user pan it or drag the start or end handle of the selected snippet. A value maps to a screen x
 * of width/2 + value * pixelsPerUnit - scrollOffset, so the needle's value is scrollOffset /
 * pixelsPerUnit. Panning, shiftBy and auto-scroll all go through applyScroll, which clamps the
 * offset, notifies the offset and centre listeners and rebuilds centerSnippets, the snippets
 * crossing the needle. Selection is recomputed by getSelectedSnippet on each draw and touch-down,
 * preferring the touched snippet, then the pending one, then the centre snippet with the highest
 * id. An optional SnippetOccupyChecker keeps inserts and drags out of neighbouring snippets.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@TargetApi(16)
public class SnippetSliderView extends View {

    /**
     * Touch callbacks; mode is the dragMode at the time: 0 for panning, 1 for the start handle, 2
     * for the end handle.
     */
    public interface SlideListener {

        public void onSlideStart(int mode);

        /**
         * Gets the new startValue in mode 1 and the new endValue in mode 2; it is not called in
         * mode 0.
         */
        public void onSlideValueChanged(int mode, long value);

        public void onSlideEnd(int mode);
    }

    /**
     * Receives the change in scrollOffset in pixels after clamping, not the absolute offset, so it
     * can be 0 when a scroll hits a limit.
     */
    public interface OffsetChangeListener {

        public void onOffsetChanged(int offset);
    }

    /**
     * Gets the needle value after each applyScroll, except during setCenterNeedleValue, which
     * detaches the listener for its own scroll.
     */
    public interface CenterValueListener {

        public void onCenterValueChanged(long newValue);
    }

    /**
     * Added and removed follow membership in centerSnippets; selected fires when
     * getSelectedSnippet switches to a different non-null snippet.
     */
    public interface CenterSnippetListener {
        void onSnippetSelected(Snippet snippet);

        void onSnippetAdded(Snippet snippet);

        void onSnippetRemoved(Snippet snippet);
    }

    /**
     * A range of values; snippets sort by startValue, and snippetId comes from the view's counter
     * so it is unique within one view.
     */
    public static class Snippet implements Comparable {

        public long snippetId;
        public long startValue;
        public long endValue;

        /**
         * The argument is cast to Snippet, so comparing against any other type throws
         * ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return compareByStart((SnippetSliderView.Snippet) o);
        }

        Snippet(long id, long start, long end) {
            this.snippetId = id;
            this.startValue = start;
            this.endValue = end;
        }

        /**
         * Keeps at least 1000 units before endValue, then floors at 0; e.g. start 9500 with end
         * 10000 becomes 9000. When endValue is under 1000 the floor applies last and the span ends
         * up shorter than 1000.
         */
        void clampStart() {
            if (startValue > endValue - 1000) {
                startValue = endValue - 1000;
            }
            if (startValue < 0) {
                startValue = 0;
            }
        }

        /**
         * Keeps at least 1000 units after startValue, then caps at max; the cap applies last, so
         * start 9500 with max 10000 ends at 10000, a span of 500.
         */
        void clampEnd(long max) {
            if (endValue < startValue + 1000) {
                endValue = startValue + 1000;
            }
            if (endValue > max) {
                endValue = max;
            }
        }

        /**
         * A null argument counts as equal; ties keep their list order because Collections.sort is
         * stable.
         */
        public int compareByStart(Snippet second) {
            if (second == null) {
                return 0;
            }
            if (startValue < second.startValue) {
                return -1;
            } else if (startValue > second.startValue) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Holds the same list object as the view's snippets field, so it sees every insert and removal
     * and depends on that list being in start order.
     */
    class SnippetOccupyChecker {

        List<Snippet> snippets;

        SnippetOccupyChecker(List<Snippet> snippets) {
            this.snippets = snippets;
        }

        /**
         * Tests only whether either endpoint lies strictly inside an existing snippet; touching an
         * edge counts as free, and for a snippet at 2000-5000 the range 1000-6000 also returns
         * true because neither endpoint is inside it.
         */
        boolean isRangeFree(long start, long end) {
            boolean occupied = false;
            for (Snippet excluded : snippets) {
                occupied = (start > excluded.startValue && start < excluded.endValue)
                        || (end > excluded.startValue && end < excluded.endValue);
                if (occupied)
                    return false;
            }
            return true;
        }

        /**
         * Returns the gap from start to the first snippet in list order that starts after it, or
         * end - start if none does; e.g. snippets starting at 3000 and 8000 with start 5000 give
         * 3000.
         */
        long distanceToNext(long start, long end) {
            for (Snippet excluded : snippets) {
                if (excluded.startValue > start) {
                    return excluded.startValue - start;
                }
            }
            return end - start;
        }

        /**
         * Pulls startValue up to the previous list entry's end and endValue down to the next
         * entry's start; the snippet must already be in the list or this throws.
         */
        void clampToNeighbors(Snippet snippet) {
            int index = snippets.indexOf(snippet);
            if (index == -1) {
                throw new IllegalStateException("You should not check the Snippet which can not be drag");
            }
            int indexToCompare = index - 1;
            if (indexToCompare >= 0 && indexToCompare < snippets.size()) {
                Snippet toCompare = snippets.get(indexToCompare);
                if (snippet.startValue < toCompare.endValue) {
                    snippet.startValue = toCompare.endValue;
                }
            }
            indexToCompare = index + 1;
            if (indexToCompare >= 0 && indexToCompare < snippets.size()) {
                Snippet toCompare = snippets.get(indexToCompare);
                if (snippet.endValue > toCompare.startValue) {
                    snippet.endValue = toCompare.startValue;
                }
            }
        }
    }

    /**
     * Every snippet, re-sorted by startValue on each insert and returned by reference from
     * getAllSnippets.
     */
    private List<Snippet> snippets = new ArrayList<>();
    /**
     * Incremented on every insert and never reused, so ids also order snippets by creation.
     */
    private long nextSnippetId = 0;

    /**
     * Result of the latest getSelectedSnippet or selectSnippet call; handles are drawn only for
     * this snippet.
     */
    private Snippet selectedSnippet;
    /**
     * Set by selectSnippet so that snippet keeps priority while it still covers the needle;
     * cleared once another snippet wins.
     */
    private Snippet pendingSnippet;
    /**
     * Selection captured at touch-down and held until up or cancel, so the selection cannot change
     * mid-gesture.
     */
    private Snippet touchedSnippet;

    /**
     * Horizontal scroll in pixels; 0 puts value 0 under the needle, and clampOffset keeps it
     * within 0..maxValue * pixelsPerUnit.
     */
    private int scrollOffset = 0; // in pixel
    private Bitmap needleBitmap;
    private Rect needleRect;
    private Paint needlePaint;

    /**
     * 0 = pan, 1 = dragging the start handle, 2 = dragging the end handle; set on touch-down and
     * reset to 0 on up or cancel.
     */
    private int dragMode;
    /**
     * Snippets whose range covers the needle, kept in ascending snippetId order so the last entry
     * is the newest.
     */
    private List<Snippet> centerSnippets = new ArrayList<>();

    private SnippetOccupyChecker occupyChecker;

    /**
     * Translucent ARGB fill for snippet bars.
     */
    private int snippetColor = 0x96FF7E14;
    private Paint snippetPaint;

    /**
     * Height of the snippet bars; 0 means the full view height.
     */
    private int maskHeight = 0;

    private int edgePadding = 4; // 与边界的距离

    private Rect snippetRect;

    private Paint sliderPaint;
    private Bitmap sliderNormalBitmap;
    private Bitmap sliderPressBitmap;
    private Paint overlapPaint;

    /**
     * Pixels per value unit; it is the divisor in getCenterNeedleValue and pixelToValue.
     */
    private float pixelsPerUnit = 1;

    public SnippetSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Existing snippets and the current offset are not re-clamped against the new maximum.
     */
    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Enabling keeps an existing checker; disabling discards it, so later inserts and drags are
     * not kept out of neighbours.
     */
    public void setNeedOccupyChecker(boolean need) {
        if (need) {
            if (occupyChecker == null)
                occupyChecker = new SnippetOccupyChecker(snippets);
        } else
            occupyChecker = null;
    }

    /**
     * False when the range starting at the needle would end past maxValue or has an endpoint
     * inside an existing snippet.
     */
    public boolean canInsertAtCenter(long duration) {
        long value = getCenterNeedleValue();
        long end = value + duration;
        if (end > maxValue)
            return false;
        return occupyChecker == null || occupyChecker.isRangeFree(value, end);
    }

    public boolean isRangeAvailable(long startValue, long duration) {
        long end = startValue + duration;
        if (end > maxValue)
            return false;
        return occupyChecker == null || occupyChecker.isRangeFree(startValue, end);
    }

    /**
     * The new snippet can be shorter than duration when the next snippet or maxValue is nearer
     * than that.
     */
    public long addSnippetAtCenter(long duration) {
        long value = getCenterNeedleValue();
        return insertSnippet(value, duration);
    }

    /**
     * Length is the smaller of duration and the gap to the next snippet (or to maxValue without a
     * checker); e.g. maxValue 10000, start 8000, duration 5000 gives 8000-10000. The 1000-unit
     * minimum clamps may then move startValue earlier. Returns the new id.
     */
    public long insertSnippet(long startValue, long duration) {
        long offset;
        if (occupyChecker != null) {
            offset = occupyChecker.distanceToNext(startValue, maxValue);
        } else {
            offset = maxValue - startValue;
        }
        if (offset >= duration) {
            offset = duration;
        }
        long end = startValue + offset;
        if (end > maxValue)
            end = maxValue;

        // The id is read before the counter is incremented.
        Snippet snippet = new Snippet(nextSnippetId++, startValue, end);
        snippet.clampStart();
        snippet.clampEnd(maxValue);
        snippets.add(snippet);
        // Restores start order, which the checker, getSnippetAt and findSnippetBefore depend on.
        Collections.sort(snippets);
        pendingSnippet = null;
        // The snippet enters centerSnippets and onSnippetAdded fires even if it does not cover the
        // needle; the next refreshCenterSnippets removes it in that case.
        addToCenter(snippet);

        invalidate();
        return snippet.snippetId;
    }

    /**
     * A negative startValue or endValue leaves that edge unchanged; no clamping or re-sorting is
     * done. If the snippet was at the needle, the view scrolls so the needle lands just inside the
     * new range.
     */
    public void updateSnippet(long snippetId, long startValue, long endValue) {
        Snippet snippet = findSnippet(snippetId);
        if (snippet == null)
            return;
        boolean selected = centerSnippets.contains(snippet);
        if (startValue >= 0)
            snippet.startValue = startValue;
        if (endValue >= 0) {
            snippet.endValue = endValue;
        }
        if (selected) {
            long centerValue = getCenterNeedleValue();
            float offset = 0;
            // e.g. pixelsPerUnit 0.1, needle 6000, new end 5000: offset = -100 - 1 = -101 px,
            // scrollOffset goes 600 to 499, and the needle reads 4990, inside the snippet.
            if (centerValue > snippet.endValue) {
                offset = pixelsPerUnit * (snippet.endValue - centerValue) - 1;
            } else if (centerValue < snippet.startValue) {
                offset = pixelsPerUnit * (snippet.startValue - centerValue) + 1;
            }
            applyScroll(offset);
        }
        invalidate();
    }

    /**
     * Clears the pending and selected references to the removed snippet; onSnippetRemoved fires
     * only if it was a centre snippet. An unknown id just redraws.
     */
    public void removeSnippet(long snippetId) {
        Snippet snippetToRemove = null;
        for (Snippet snippet : snippets) {
            if (snippet.snippetId == snippetId) {
                snippetToRemove = snippet;
                break;
            }
        }
        if (snippetToRemove != null) {
            snippets.remove(snippetToRemove);
            if (snippetToRemove == pendingSnippet) {
                pendingSnippet = null;
            }
            if (snippetToRemove == selectedSnippet) {
                selectedSnippet = null;
            }
            removeFromCenter(snippetToRemove);
        }
        invalidate();
    }

    public Snippet findSnippet(long snippetId) {
        for (Snippet snippet : snippets) {
            if (snippet.snippetId == snippetId) {
                return snippet;
            }
        }
        return null;
    }

    /**
     * Removing first prevents duplicates; the snippet is inserted before the first entry with a
     * higher id to keep ascending id order. onSnippetAdded fires even when the snippet was already
     * present.
     */
    private void addToCenter(Snippet snippet) {
        if (centerSnippets.contains(snippet)) {
            centerSnippets.remove(snippet);
        }
        int index = 0;
        for (index = 0; index < centerSnippets.size(); index++) {
            if (centerSnippets.get(index).snippetId > snippet.snippetId)
                break;
        }
        centerSnippets.add(index, snippet);
        if (snippetListener != null) {
            snippetListener.onSnippetAdded(snippet);
        }
    }

    /**
     * Notifies only when the snippet was actually present.
     */
    private void removeFromCenter(Snippet snippet) {
        if (centerSnippets.isEmpty())
            return;
        if (centerSnippets.contains(snippet)) {
            centerSnippets.remove(snippet);
            if (snippetListener != null)
                snippetListener.onSnippetRemoved(snippet);
        }
    }

    /**
     * The live list; changes made through it skip the sorting that insertSnippet performs.
     */
    public List<Snippet> getAllSnippets() {
        return snippets;
    }

    /**
     * A positive distance scrolls toward higher values, moving snippets left on screen.
     */
    public void shiftBy(float distance) {
        applyScroll(distance);
        invalidate();
    }

    /**
     * getSelectedSnippet runs first because it can change the selection and fire onSnippetSelected
     * during drawing; the needle is drawn last so it stays on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Snippet snippetToShow = getSelectedSnippet();

        for (Snippet snippet : snippets) {
            drawSnippet(canvas, snippet);
        }
        if (snippetToShow != null) {
            drawSliderHandles(canvas, snippetToShow);
        }
        drawNeedle(canvas);
    }

    public void setMaskHeight(int maskHeight) {
        this.maskHeight = maskHeight;
        invalidate();
    }

    /**
     * Bars are bottom-aligned, edgePadding above the bottom edge. e.g. width 1000, pixelsPerUnit
     * 0.1, scrollOffset 300, start 2000: left = 500 + 200 - 300 = 400.
     */
    private void drawSnippet(Canvas canvas, Snippet snippet) {
        if (snippetRect == null) {
            snippetRect = new Rect();
        }
        if (snippetPaint == null) {
            snippetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            snippetPaint.setColor(snippetColor);
        }
        int surfaceWidth = getWidth();
        int surfaceHeight = getHeight();
        int height = maskHeight == 0 ? surfaceHeight : maskHeight;
        int top = surfaceHeight - height - edgePadding;
        float offset = valueToDistance(snippet.startValue) - scrollOffset;
        float left = surfaceWidth / 2 + offset;
        offset = valueToDistance(snippet.endValue) - scrollOffset;
        float right = surfaceWidth / 2 + offset;
        snippetRect.set((int) left, top, (int) right, top + height);
        canvas.drawRect(snippetRect, snippetPaint);
    }

    /**
     * The needle bitmap and rect are computed on the first draw from the width and height at that
     * time, then reused.
     */
    private void drawNeedle(Canvas canvas) {
        if (needlePaint == null) {
            needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        if (needleBitmap == null) {
            // 正中间指示杆
            needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.durec_snippet_seekbar_needle);
        }
        if (needleRect == null) {
            needleRect = new Rect();
            needleRect.set(getWidth() / 2 - needleBitmap.getWidth() / 2, 0,
                    getWidth() / 2 + needleBitmap.getWidth() / 2, getHeight());
        }
        // 中间指示条
        canvas.drawBitmap(needleBitmap, null, needleRect, needlePaint);
    }

    /**
     * Handles sit outside the bar, the left one ending at the start pixel and the right one
     * beginning at the end pixel. They are drawn only for selectedSnippet, and only while a handle
     * is dragged or the bar covers the needle; the dragged handle uses the pressed bitmap.
     */
    private void drawSliderHandles(Canvas canvas, Snippet snippet) {
        int surfaceWidth = getWidth();
        int surfaceHeight = getHeight();
        int height = maskHeight == 0 ? surfaceHeight : maskHeight;
        int top = surfaceHeight - height - edgePadding;
        int bottom = top + height;
        float leftSliderLeft, rightSliderRight;
        float offset = valueToDistance(snippet.startValue) - scrollOffset;
        float left = surfaceWidth / 2 + offset;
        offset = valueToDistance(snippet.endValue) - scrollOffset;
        float right = surfaceWidth / 2 + offset;
        leftSliderLeft = left;
        rightSliderRight = right;

        if (sliderPaint == null) {
            sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        if (sliderNormalBitmap == null) { // 滑块常态
            sliderNormalBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.durec_snippet_slider_normal);
        }
        if (sliderPressBitmap == null) { // 滑块拖动态
            sliderPressBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.durec_snippet_slider_press);
        }
        // Same inclusive test as coversCenter, in screen pixels.
        boolean slidersOverlap = left <= getWidth() / 2 && right >= getWidth() / 2;
        boolean drawSliders = false;
        if (selectedSnippet == snippet) {
            if (dragMode == 1) {
                drawSliders = true;
                snippetRect.set((int) (leftSliderLeft - sliderPressBitmap.getWidth()), top, (int) leftSliderLeft, bottom);
                canvas.drawBitmap(sliderPressBitmap, null, snippetRect, sliderPaint);
                snippetRect.set((int) rightSliderRight, top, (int) (rightSliderRight + sliderNormalBitmap.getWidth()), bottom);
                canvas.drawBitmap(sliderNormalBitmap, null, snippetRect, sliderPaint);
            } else if (dragMode == 2) {
                drawSliders = true;
                snippetRect.set((int) (leftSliderLeft - sliderNormalBitmap.getWidth()), top, (int) leftSliderLeft, bottom);
                canvas.drawBitmap(sliderNormalBitmap, null, snippetRect, sliderPaint);
                snippetRect.set((int) rightSliderRight, top, (int) (rightSliderRight + sliderPressBitmap.getWidth()), bottom);
                canvas.drawBitmap(sliderPressBitmap, null, snippetRect, sliderPaint);
            } else if (slidersOverlap) {
                drawSliders = true;
                snippetRect.set((int) (leftSliderLeft - sliderNormalBitmap.getWidth()), top, (int) leftSliderLeft, bottom);
                canvas.drawBitmap(sliderNormalBitmap, null, snippetRect, sliderPaint);
                snippetRect.set((int) rightSliderRight, top, (int) (rightSliderRight + sliderNormalBitmap.getWidth()), bottom);
                canvas.drawBitmap(sliderNormalBitmap, null, snippetRect, sliderPaint);
            }
        }
        if (overlapPaint == null) {
            overlapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlapPaint.setColor(0xFFFF7E14);
        }
        // Orange strips edgePadding tall above and below the bar, spanning both handles.
        if (drawSliders) { // 上下短横线
            snippetRect.set((int) (leftSliderLeft - sliderNormalBitmap.getWidth()), top - edgePadding,
                    (int) (rightSliderRight + sliderNormalBitmap.getWidth()), top);
            canvas.drawRect(snippetRect, overlapPaint);
            snippetRect.set((int) (leftSliderLeft - sliderNormalBitmap.getWidth()), bottom,
                    (int) (rightSliderRight + sliderNormalBitmap.getWidth()), bottom + edgePadding);
            canvas.drawRect(snippetRect, overlapPaint);
        }
    }

    /**
     * 50 px stands in for hit-testing until the handle bitmap is decoded on the first handle draw.
     */
    private int getSliderWidth() {
        if (sliderNormalBitmap != null) {
            return sliderNormalBitmap.getWidth();
        } else {
            return 50;
        }
    }

    /**
     * The needle value is read with the old ratio and scrollOffset is recomputed with the new one,
     * so zooming keeps the needle on the same value; e.g. needle 4000, ratio 0.1 to 0.2 moves the
     * offset from 400 to 800. The offset is not clamped and no listener fires.
     */
    public void setRatio(float ratio) {
        long needleValue = getCenterNeedleValue();
        pixelsPerUnit = ratio;
        scrollOffset = (int) valueToDistance(needleValue);

        invalidate();
    }

    /**
     * Distance from value 0, not a screen position.
     */
    private float valueToDistance(long value) {
        return value * pixelsPerUnit;
    }

    /**
     * Screen x for a value when scrollOffset is 0; callers subtract scrollOffset themselves.
     */
    private float valueToPixel(long value) {
        float pixel = value * pixelsPerUnit;
        return pixel + getWidth() / 2;
    }

    /**
     * Takes a content pixel (screen x plus scrollOffset) and clamps to 0..maxValue; e.g. width
     * 1000, pixelsPerUnit 0.1, x 700 with offset 300 gives (1000 - 500) / 0.1 = 5000.
     */
    private long pixelToValue(float pixel) {
        long value = (long) ((pixel - getWidth() / 2) / pixelsPerUnit);
        if (value < 0) {
            value = 0;
        } else if (value > maxValue) {
            value = maxValue;
        }
        return value;
    }

    private long maxValue;

    /**
     * Ignored while a touch is in progress (lastTouchX >= 0). The target offset is value *
     * pixelsPerUnit rounded up, and the centre listener is detached so a programmatic move is not
     * reported back; offset and snippet listeners still fire.
     */
    public void setCenterNeedleValue(long value) {
        int targetOffset = (int) Math.ceil(valueToPixel(value) - getWidth() / 2);
        if (lastTouchX >= 0) {
            return;
        }
        CenterValueListener l = centerListener;
        centerListener = null;
        shiftBy(targetOffset - scrollOffset);
        centerListener = l;
    }

    /**
     * Truncates toward zero and clamps to 0..maxValue.
     */
    public long getCenterNeedleValue() {
        long value = (long) (scrollOffset / pixelsPerUnit);
        if (value < 0) {
            value = 0;
        } else if (value > maxValue) {
            value = maxValue;
        }
        return value;
    }

    private SlideListener slideListener;

    public void setSlideListener(SlideListener l) {
        slideListener = l;
    }

    /**
     * -1 whenever no touch is in progress; setCenterNeedleValue relies on that. downTouchX keeps
     * the touch-down x for the auto-scroll direction test.
     */
    private float lastTouchX = -1;
    private float downTouchX = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        float x = event.getX();
        switch (action) {
            // A touch within one slider width of the start pixel picks mode 1, else near the end
            // pixel mode 2; start wins when the zones overlap. e.g. slider width 50 and start at x
            // 400 gives mode 1 for x in (350, 450).
            case MotionEvent.ACTION_DOWN: {
                Snippet selected = getSelectedSnippet();
                if (selected == null) { // no snippet, no handles
                    dragMode = 0;
                } else {
                    final float startPixel;
                    final float endPixel;
                    float offset = valueToPixel(selected.startValue) - scrollOffset;
                    startPixel = offset;
                    offset = valueToPixel(selected.endValue) - scrollOffset;
                    endPixel = offset;
                    float sliderWidth = getSliderWidth();
                    if (x > startPixel - sliderWidth && x < startPixel + sliderWidth) {
                        dragMode = 1;
                    } else if (x > endPixel - sliderWidth && x < endPixel + sliderWidth) {
                        dragMode = 2;
                    } else {
                        dragMode = 0;
                    }
                }
                if (slideListener != null)
                    slideListener.onSlideStart(dragMode);
                lastTouchX = x;
                downTouchX = lastTouchX;
                // Pins the selection for the rest of the gesture.
                touchedSnippet = selected;
            }
            break;

            case MotionEvent.ACTION_MOVE:
                // In a drag the finger's content position becomes the edge value, clamped to
                // neighbours and then to the 1000-unit minimum; otherwise the view pans, and a
                // finger moving right lowers the offset.
                if (selectedSnippet != null && dragMode != 0) {
                    if (dragMode == 1) {
                        selectedSnippet.startValue = pixelToValue(scrollOffset + x);
                        if (occupyChecker != null) {
                            occupyChecker.clampToNeighbors(selectedSnippet);
                        }
                        selectedSnippet.clampStart();
                    } else if (dragMode == 2) {
                        selectedSnippet.endValue = pixelToValue(scrollOffset + x);
                        if (occupyChecker != null) {
                            occupyChecker.clampToNeighbors(selectedSnippet);
                        }
                        selectedSnippet.clampEnd(maxValue);
                    }
                } else {
                    float offset = lastTouchX - x;
                    applyScroll(offset);
                }
                // The handler loop starts for any drag; it only scrolls once the finger is near an
                // edge.
                if (dragMode != 0) {
                    startAutoScroll();
                }
                if (slideListener != null) {
                    if (selectedSnippet != null) {
                        if (dragMode == 1) {
                            slideListener.onSlideValueChanged(dragMode, selectedSnippet.startValue);
                        } else if (dragMode == 2) {
                            slideListener.onSlideValueChanged(dragMode, selectedSnippet.endValue);
                        }
                    }
                }
                lastTouchX = x;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // keepSnippetVisible reads dragMode, so it must run before dragMode is reset;
                // onSlideEnd also receives the mode of the gesture that just ended.
                stopAutoScroll();
                if (selectedSnippet != null && dragMode != 0) {
                    keepSnippetVisible(selectedSnippet);
                }
                if (slideListener != null) {
                    slideListener.onSlideEnd(dragMode);
                }
                refreshCenterSnippets();
                touchedSnippet = null;
                dragMode = 0;
                lastTouchX = -1;
                break;
        }
        invalidate();
        // Always returns true, so the view keeps receiving the rest of the gesture.
        return super.onTouchEvent(event) || true;
    }

    /**
     * Offsets within 0.01 of zero are ignored. Others are added, then rounded by adding 0.5 and
     * truncating, and clamped; listeners get the clamped change.
     */
    private void applyScroll(float offset) {
        if (offset > -0.01F && offset < 0.01F)
            return;
        int oldOffset = scrollOffset;
        scrollOffset = (int) (scrollOffset + offset + 0.5F);
        clampOffset();
        if (offsetListener != null) {
            offsetListener.onOffsetChanged(scrollOffset - oldOffset);
        }
        if (centerListener != null) {
            long pixel = getCenterNeedleValue();
            centerListener.onCenterValueChanged(pixel);
        }
        refreshCenterSnippets();
    }

    /**
     * Stale entries are removed first, walking backwards so removals don't shift unvisited
     * indices; newly covering snippets are then added in start order.
     */
    private void refreshCenterSnippets() {
        if (!centerSnippets.isEmpty()) { // remove non center snippet
            for (int index = centerSnippets.size() - 1; index >= 0; index--) {
                Snippet snippet = centerSnippets.get(index);
                if (!coversCenter(snippet)) {
                    removeFromCenter(snippet);
                }
            }
        }
        for (Snippet snippet : snippets) {
            if (coversCenter(snippet) && !centerSnippets.contains(snippet)) {
                addToCenter(snippet);
            }
        }
    }

    /**
     * Limits scrollOffset to 0..maxValue * pixelsPerUnit, truncated to int, so the needle can
     * reach value 0 and maxValue but no further.
     */
    private void clampOffset() {
        int width = getWidth();
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        int maxRight = (int) valueToDistance(this.maxValue) + width;
        if (scrollOffset + width > maxRight) {
            scrollOffset = maxRight - width;
        }
    }

    private OffsetChangeListener offsetListener;
    private CenterValueListener centerListener;
    private CenterSnippetListener snippetListener;

    // Keeps scrolling while a slider is dragged near the left or right quarter of the view
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Dropping any queued copy keeps a single message in flight.
            handler.removeMessages(68);

            if (selectedSnippet == null) {
                return;
            }
            float offset;
            // Scrolls only when the finger is in an outer quarter and has moved more than 2 px
            // further toward that edge than where it went down. Speed grows with depth: width
            // 1000, finger at 100 gives (100 - 250) * 100 / 1000 - 5 = -20 px per pass, and at 900
            // gives +20.
            float threshold = getWidth() / 4;
            float xToComparePosition;
            int which = 0;

            if (lastTouchX < threshold) {
                if (lastTouchX < downTouchX - 2) {
                    which = 1;
                }
                if (which != 0) {
                    xToComparePosition = getWidth() / 4;
                    offset = (lastTouchX - xToComparePosition) * 100 / getWidth() - 5;
                } else {
                    offset = 0;
                }
            } else if (lastTouchX > getWidth() * 3 / 4) {
                if (lastTouchX > downTouchX + 2) {
                    which = 2;
                }
                if (which != 0) {
                    xToComparePosition = getWidth() * 3 / 4;
                    offset = (lastTouchX - xToComparePosition) * 100 / getWidth() + 5;
                } else {
                    offset = 0;
                }
            } else {
                offset = 0;
            }
            if (dragMode == 1) {
                selectedSnippet.startValue = pixelToValue(lastTouchX + scrollOffset);
                if (occupyChecker != null) {
                    occupyChecker.clampToNeighbors(selectedSnippet);
                }
                selectedSnippet.clampStart();
                if (slideListener != null) {
                    slideListener.onSlideValueChanged(dragMode, selectedSnippet.startValue);
                }
            } else if (dragMode == 2) {
                selectedSnippet.endValue = pixelToValue(lastTouchX + scrollOffset);
                if (occupyChecker != null) {
                    occupyChecker.clampToNeighbors(selectedSnippet);
                }
                selectedSnippet.clampEnd(maxValue);
                if (slideListener != null) {
                    slideListener.onSlideValueChanged(dragMode, selectedSnippet.endValue);
                }
            }

            // The edge is updated before scrolling, so the value reported to the slide listener is
            // the one from before this pass's scroll.
            applyScroll(offset);
            invalidate();
            handler.sendEmptyMessage(68);
        }
    };
    /**
     * Stops repeated ACTION_MOVE events from queuing extra messages.
     */
    private boolean autoScrolling = false;

    private void startAutoScroll() {
        if (autoScrolling) {
            return;
        }
        autoScrolling = true;
        handler.sendEmptyMessage(68);
    }

    private void stopAutoScroll() {
        autoScrolling = false;
        handler.removeMessages(68);
    }

    /**
     * Does nothing if the needle is at least 1 px inside both ends; otherwise scrolls so the
     * needle sits 1 px inside the dragged edge. It has no effect in mode 0.
     */
    private void keepSnippetVisible(Snippet snippet) {
        float offset = valueToPixel(snippet.startValue) - scrollOffset;
        float startPixel = offset;
        offset = valueToPixel(snippet.endValue) - scrollOffset;
        float endPixel = offset;
        if (startPixel <= getWidth() / 2 - 1 && endPixel >= getWidth() / 2 + 1) {
            return;
        }
        if (dragMode == 1) {
            applyScroll(startPixel - getWidth() / 2 + 1);
        } else if (dragMode == 2) {
            applyScroll(endPixel - getWidth() / 2 - 1);
        }
    }

    public void setOnOffsetChangeListener(OffsetChangeListener l) {
        this.offsetListener = l;
    }

    public void setCenterValueChangeListener(CenterValueListener l) {
        this.centerListener = l;
    }

    public void setCenterSnippetListener(CenterSnippetListener l) {
        this.snippetListener = l;
    }

    /**
     * Has side effects: it updates selectedSnippet, drops pendingSnippet once it loses, and fires
     * onSnippetSelected on a change to a non-null snippet.
     */
    public Snippet getSelectedSnippet() {
        Snippet oldSelected = selectedSnippet;
        if (touchedSnippet != null) {
            selectedSnippet = touchedSnippet;
        } else if (pendingSnippet != null && coversCenter(pendingSnippet)) {
            selectedSnippet = pendingSnippet;
        } else {
            if (centerSnippets.isEmpty()) {
                selectedSnippet = null;
            } else {
                selectedSnippet = centerSnippets.get(centerSnippets.size() - 1);
            }
        }
        if (selectedSnippet != pendingSnippet) {
            pendingSnippet = null;
        }
        if (selectedSnippet != oldSelected && selectedSnippet != null) {
            if (snippetListener != null) {
                snippetListener.onSnippetSelected(selectedSnippet);
            }
        }
        return selectedSnippet;
    }

    /**
     * Returns false for an unknown or already selected id. If the snippet is off the needle the
     * needle jumps to its start, unless a touch is in progress. Because selectedSnippet is set
     * here directly, the next getSelectedSnippet sees no change and fires no onSnippetSelected for
     * it.
     */
    public boolean selectSnippet(long snippetId) {
        Snippet snippet = findSnippet(snippetId);
        if (snippet == null || snippet == selectedSnippet)
            return false;
        if (!coversCenter(snippet)) {
            setCenterNeedleValue(snippet.startValue);
        }
        pendingSnippet = snippet;
        selectedSnippet = snippet;
        invalidate();
        return true;
    }

    /**
     * Live list in ascending id order.
     */
    public List<Snippet> getCenterSnippets() {
        return centerSnippets;
    }

    /**
     * Inclusive at both ends, in screen pixels.
     */
    public boolean coversCenter(Snippet snippet) {
        float offset = valueToPixel(snippet.startValue) - scrollOffset;
        float left = offset;
        offset = valueToPixel(snippet.endValue) - scrollOffset;
        float right = offset;
        return left <= getWidth() / 2 && right >= getWidth() / 2;
    }

    /**
     * Index is in start order; out-of-range gives null.
     */
    public Snippet getSnippetAt(int index) {
        if (index < 0 || index >= snippets.size())
            return null;
        return snippets.get(index);
    }

    /**
     * May change the selection, since it goes through getSelectedSnippet; the match is by
     * identity.
     */
    public int getSelectedIndex() {
        Snippet snippet = getSelectedSnippet();
        if (snippet == null) {
            return -1;
        }
        for (int i = 0; i < snippets.size(); i++) {
            if (snippets.get(i) == snippet) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the last-starting snippet and returns the first index whose end is strictly
     * before time, or -1.
     */
    public int findSnippetBefore(int time) {
        for (int i = snippets.size() - 1; i >= 0; i--) {
            Snippet snippet = snippets.get(i);
            if (snippet.endValue < time) {
                return i;
            }
        }
        return -1;
    }
}
