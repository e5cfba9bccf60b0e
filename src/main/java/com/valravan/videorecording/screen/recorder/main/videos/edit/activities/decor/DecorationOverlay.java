/*
 * Keeps an ordered list of decoration shapes over a view, draws them in list order with selection
 * handles around the focused one, and turns touches into moves, scale-and-rotate drags and clicks.
 * The outer class owns the items, the focused item and the listener; the inner OverlayView reads
 * them directly to draw and hit-test, and asks HandleRenderer where the handles are. A touch runs
 * down, move, up: the down decides which handle or the body was grabbed, moves change the focused
 * item once past the touch slop, and the up reports a click or a transform to the listener and
 * resets the gesture state. Focus changes go through setFocused, which notifies the listener and
 * points the handle renderer at the new item.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.LinkedList;
import java.util.List;

/**
 * Generic over the shape type, so lookups and listener callbacks hand back the caller's own
 * subclass.
 */
public class DecorationOverlay<T extends DecorShape> {
    /**
     * Callbacks come from touch handling and from setFocused; onFocusChanged can receive null for
     * either side, for example after clear or removing the last item.
     */
    public interface SelectionListener<T> {
        void onItemTransformed(T item, HandleType handle);

        void onFocusChanged(T oldItem, T newItem);

        void onItemClicked(T item, HandleType handle);
    }

    /**
     * None means no gesture is in progress or the down hit nothing; the other values record what
     * the current gesture grabbed.
     */
    public enum HandleType {
        None, FOCUSED_ITEM, SCALE_HANDLE, LEFT_TOP_HANDLE, RIGHT_TOP_HANDLE,
    }

    private OverlayView overlayView;

    private boolean enabled = true;

    /**
     * The item the handles are drawn around; while it is null the renderer is inactive, so the
     * view ignores touches.
     */
    private T focused;
    private SelectionListener<T> listener;
    private List<T> items;

    public DecorationOverlay(Context context) {
        super();
        overlayView = new OverlayView(context);
        items = new LinkedList<T>();
    }

    public View getView() {
        return overlayView;
    }

    public void addItem(T item) {
        items.add(item);
        refresh();
    }

    /**
     * Clamps the given item into the view's visible rect through DecorLayoutUtils, taking its
     * rotation into account, then moves the item to the centre of the adjusted bounds. The
     * parameter shadows the field, so this acts on whatever item is passed, focused or not.
     */
    public void alignItem(T focused) {
        Rect rect = new Rect();
        overlayView.getLocalVisibleRect(rect);
        RectF bounds = focused.getBounds();
        DecorLayoutUtils.keepInsideArea(
                overlayView.getContext(),
                bounds,
                focused.getRotation(),
                rect);
        // x and y hold the item's centre, which is also the pivot the renderer rotates around.
        focused.x = bounds.centerX();
        focused.y = bounds.centerY();
        refresh();
    }

    /**
     * Afterwards focus goes to the last item in the list, the one drawn on top, or to null when
     * the list is empty; this happens even when the removed item was not the focused one.
     */
    public void removeItem(T item) {
        if (item == null) {
            return;
        }
        items.remove(item);
        if (items.size() != 0) {
            setFocused(items.get(items.size() - 1));
        } else {
            setFocused(null);
        }
        refresh();
    }

    public void removeItemById(long id) {
        T item = findItemById(id);
        if (item != null) {
            removeItem(item);
        }
    }

    public void clear() {
        items.clear();
        setFocused(null);
        refresh();
    }

    /**
     * Linear search by timestamp, which serves as the item id; returns the first match in list
     * order, or null.
     */
    public T findItemById(long timestamp) {
        for (T item : items) {
            if (item.getTimestamp() == timestamp) {
                return item;
            }
        }
        return null;
    }

    public void setItemVisible(long timestamp, boolean visible) {
        T item = findItemById(timestamp);
        if (item != null) {
            item.setVisible(visible);
            refresh();
        }
    }

    /**
     * Disabling makes the renderer inactive, which hides the handles and makes onTouchEvent
     * decline every event, so nothing can be picked or moved; the items themselves still draw.
     */
    public void setSelectionEnabled(boolean enabled) {
        this.enabled = enabled;
        overlayView.setSelectionEnabled(enabled);
        refresh();
    }

    public void selectItemById(long timestamp) {
        T item = findItemById(timestamp);
        if (item != null) {
            setFocused(item);
        }
    }

    /**
     * The listener sees the old and new items before the field changes, so getFocused inside
     * onFocusChanged still returns the old one; it fires even when item is already focused.
     */
    public void setFocused(T item) {
        if (listener != null) {
            listener.onFocusChanged(focused, item);
        }
        focused = item;
        overlayView.updateHandles();
    }

    public void setLeftTopIcons(int resid, int pressedResId) {
        overlayView.setLeftTopIcons(resid, pressedResId);
    }

    public void setRightTopIcons(int resid, int pressedResId) {
        overlayView.setRightTopIcons(resid, pressedResId);
    }

    public void setScaleIcons(int resid, int pressedResId) {
        overlayView.setScaleIcons(resid, pressedResId);
    }

    /**
     * Takes a raw listener, so its type argument is not checked against T.
     */
    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Only invalidates; the actual drawing happens later in onDraw.
     */
    public void refresh() {
        overlayView.invalidate();
    }

    public int getOverlayWidth() {
        return overlayView.getWidth();
    }

    public int getOverlayHeight() {
        return overlayView.getHeight();
    }

    public T getFocused() {
        return focused;
    }

    /**
     * The on-screen view; it reads the outer items, focus and listener directly and holds the
     * per-gesture state.
     */
    private class OverlayView extends View {
        HandleType handle = HandleType.None;

        /**
         * lastX/lastY are the previous event's position, used for drag deltas; downX/downY are the
         * down position, used for the slop test.
         */
        float lastX, lastY, downX, downY;
        /**
         * Set once a move passes the slop; on up it separates a click from a drag.
         */
        boolean moved;
        private final int touchSlop;
        private final HandleRenderer handleRenderer;

        public OverlayView(Context context) {
            super(context);
            ViewConfiguration conf = ViewConfiguration.get(context);
            touchSlop = conf.getScaledTouchSlop();
            handleRenderer = new HandleRenderer();
        }

        /**
         * Rescales every item by the new/old size ratio so decorations keep their relative place.
         * On the first layout oldw and oldh are 0, so there is no ratio and items are left as they
         * are.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (oldw == 0 || oldh == 0) {
                return;
            }
            for (T item : items) {
                // Example: a width change from 1080 to 540 gives 0.5, passed to both scaleX and
                // scaleWidth.
                float scaleX = w * 1.0f / oldw;
                item.scaleX(scaleX);
                float scaleY = h * 1.0f / oldh;
                item.scaleY(scaleY);
                item.scaleWidth(scaleX);
                item.scaleHeight(scaleY);
            }
        }

        public void setLeftTopIcons(int resid, int pressedResId) {
            handleRenderer.setLeftTopIcons(resid, pressedResId);
        }

        public void setRightTopIcons(int resid, int pressedResId) {
            handleRenderer.setRightTopIcons(resid, pressedResId);
        }

        public void setScaleIcons(int resid, int pressedResId) {
            handleRenderer.setScaleIcons(resid, pressedResId);
        }

        public void setSelectionEnabled(boolean enabled) {
            handleRenderer.setEnabled(enabled);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Transparent fill; items draw in list order so later ones cover earlier ones, and the
            // handles go on top of all of them.
            canvas.drawColor(0x00000000);
            for (T item : items) {
                if (item.isVisible()) {
                    item.draw(canvas);
                }
            }
            handleRenderer.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false lets the event pass on while selection is disabled or no visible
            // item is focused; in that state a tap cannot select anything.
            if (!handleRenderer.isActive()) {
                return false;
            }

            float x = event.getX();
            float y = event.getY();
            // Points off the view are pulled to 10 px inside, and points within 10 px of the far
            // edges are capped there: x = -3 becomes 10, and on a 1000 px wide view x = 995
            // becomes 990.
            if (x < 0) {
                x = 10;
            }
            if (x > getWidth() - 10) {
                x = getWidth() - 10;
            }
            if (y < 0) {
                y = 10;
            }
            if (y > getHeight() - 10) {
                y = getHeight() - 10;
            }
            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    if (focused != null) {
                        onTouchDown(x, y);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveSelection(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    onTouchUp(x, y);
                    break;
                default:
                    break;

            }

            // Updated on every event, including moves still inside the slop, so the first real
            // drag step uses only the distance since the previous event, not the whole distance
            // from the down.
            lastX = x;
            lastY = y;
            return true;
        }

        /**
         * Ignores moves until the finger leaves the slop square around the down point on either
         * axis, then applies every move. The corner icons never move the item, but passing the
         * slop still sets moved, which cancels their click.
         */
        private void moveSelection(float x, float y) {
            if (handle == HandleType.None) {
                return;
            }
            if (Math.abs(x - downX) < touchSlop && Math.abs(y - downY) < touchSlop) {
                return;
            }
            moved = true;
            switch (handle) {
                case FOCUSED_ITEM:
                    dragFocused(x - lastX, y - lastY);
                    break;
                case SCALE_HANDLE:
                    rotateFocused(x, y);
                    break;
                default:
            }
        }

        /**
         * Hit-tests in a fixed order: scale icon, left-top icon, right-top icon, then the item
         * body, so an icon overlapping the body wins. An unset icon has empty bounds that never
         * match; if nothing matches, handle stays None.
         */
        private void onTouchDown(float x, float y) {
            if (handleRenderer.getScaleIconBounds().contains(x, y)) {
                handle = HandleType.SCALE_HANDLE;
                handleRenderer.setScaleActive(true);
                refresh();
            } else if (handleRenderer.getLeftTopIconBounds().contains(x, y)) {
                handle = HandleType.LEFT_TOP_HANDLE;
                handleRenderer.setLeftTopActive(true);
                refresh();
            } else if (handleRenderer.getRightTopIconBounds().contains(x, y)) {
                handle = HandleType.RIGHT_TOP_HANDLE;
                handleRenderer.setRightTopActive(true);
                refresh();
            } else if (focused.contains(x, y)) {
                handle = HandleType.FOCUSED_ITEM;
            }
        }

        /**
         * The scale handle always reports a transform, even for a tap with no movement; the body
         * reports a click or a transform depending on moved, and the corner icons report only
         * clicks.
         */
        private void onTouchUp(float x, float y) {
            switch (handle) {
                case FOCUSED_ITEM:
                    if (!moved) {
                        if (listener != null) {
                            listener.onItemClicked(focused, HandleType.FOCUSED_ITEM);
                        }
                        break;
                    }
                    if (listener != null) {
                        listener.onItemTransformed(focused, HandleType.FOCUSED_ITEM);
                    }
                    break;
                case SCALE_HANDLE:
                    if (listener != null) {
                        listener.onItemTransformed(focused, HandleType.SCALE_HANDLE);
                    }
                    break;
                case LEFT_TOP_HANDLE:
                    if (!moved) {
                        if (listener != null) {
                            listener.onItemClicked(focused, HandleType.LEFT_TOP_HANDLE);
                        }
                    }
                    break;
                case RIGHT_TOP_HANDLE:
                    if (!moved) {
                        if (listener != null) {
                            listener.onItemClicked(focused, HandleType.RIGHT_TOP_HANDLE);
                        }
                    }
                    break;
                case None:
                    // check if any unselected items touched
                    for (int i = items.size() - 1; i >= 0; --i) {
                        // Scans from the end of the list, the item drawn last, so the topmost
                        // visible item under the finger wins; the focused item is skipped, and a
                        // tap on empty space changes nothing.
                        T item = items.get(i);
                        if (item.isVisible() && focused != item && item.contains(x, y)) {
                            setFocused(item);
                            if (listener != null) {
                                listener.onItemClicked(focused, HandleType.FOCUSED_ITEM);
                            }
                            break;
                        }
                    }
                    break;
            }
            // Runs for every ending, cancel included, so the next gesture starts clean and pressed
            // icons return to their normal bitmaps.
            moved = false;
            handle = HandleType.None;
            handleRenderer.setScaleActive(false);
            handleRenderer.setRightTopActive(false);
            handleRenderer.setLeftTopActive(false);
            refresh();
        }

        /**
         * Adds the movement since the previous event to the item's position.
         */
        private void dragFocused(float dx, float dy) {
            focused.setX(focused.getX() + dx);
            focused.setY(focused.getY() + dy);
            refresh();
        }

        /**
         * Takes the item's centre as A, its unrotated bottom-right corner as C and the finger as
         * B. The item scales by AB/AC relative to its current size, so the corner follows the
         * finger, and its rotation becomes the angle CAB from the law of cosines. Example: centre
         * (300,300) and size 200 by 100 give C = (400,350) and AC ≈ 111.8; a finger at C gives AB
         * = AC, factor 1, BC = 0, cosine 1 and angle 0.
         */
        private void rotateFocused(float x, float y) {

            float xa = focused.x;
            float ya = focused.y;
            float xc = focused.getWidth() / 2.0f + xa;
            float yc = focused.getHeight() / 2.0f + ya;

            // Side lengths
            float ac = (float) Math.sqrt(Math.pow((xa - xc), 2) + Math.pow((ya - yc), 2));
            float ab = (float) Math.sqrt(Math.pow((xa - x), 2) + Math.pow((ya - y), 2));
            float bc = (float) Math.sqrt(Math.pow((x - xc), 2) + Math.pow((y - yc), 2));

            focused.scale(ab / ac);

            // Angle CAB
            Double acosInput = (Math.pow(ac, 2) + Math.pow(ab, 2) - Math.pow(bc, 2)) / (2 * ac * ab);
            boolean isLeftOfLine = LineGeometry.isLeftOfLine(
                    new PointF(xa, ya),
                    new PointF(xc, yc),
                    x, y);
            // Positive when the finger lies on the positive side of line A to C according to
            // LineGeometry; with y pointing down that is a clockwise turn, the same direction as
            // Canvas.rotate. With C to the right of A and the finger straight below A, the angle
            // is +90.
            float angle = (isLeftOfLine ? 1 : -1) * (float)Math.toDegrees(Math.acos(acosInput));
            // acos yields NaN when AB or AC is zero or rounding pushes the cosine outside [-1, 1];
            // the rotation then stays as it was.
            if (Float.isNaN(angle)) {
                return;
            }
            // Angles within 5 degrees of 0, ±90 or ±180 snap to that value, for example 87 becomes
            // 90 and 4 becomes 0.
            if (angle > -5 && angle < 5) {
                angle = 0;
            }
            if (angle > 85 && angle < 95) {
                angle = 90;
            }
            if (angle > 175 && angle < 185) {
                angle = 180;
            }
            if (angle > -185 && angle < -175) {
                angle = -180;
            }
            if (angle > -95 && angle < -85) {
                angle = -90;
            }
            focused.setRotation(angle);
            refresh();
        }

        /**
         * Called from setFocused, so the renderer always draws and hit-tests the current focus.
         */
        public void updateHandles() {
            handleRenderer.setTarget(focused);
            refresh();
        }
    }
}
