/*
 * Runs a floating menu of item views around an anchor, shown in its own overlay window above a
 * dimmed full-screen backdrop window that closes the menu when tapped. FloatingMenuBuilder
 * collects items and arc settings. showAt adds both windows hidden. open computes each item's
 * screen position, resizes the menu window to the bounding box of anchor and items, and then
 * either hands the items to the FloatingAnimator or places them directly. The animator's callbacks
 * set the OPENING, OPENED, CLOSING and CLOSED states, which gate repeated open and close calls and
 * are forwarded to the listener.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.animation.FloatingAnimator;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.animation.ScaleAnimator;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FloatingMenuView extends FrameLayout {
    /**
     * When set before construction, paints the menu window blue so its bounds are visible.
     */
    public static boolean debugMode = false;

    private FloatingMenuAnchor anchor;
    /**
     * Changed only by the onOpening, onOpened, onClosing and onClosed handlers.
     */
    private MenuState state = MenuState.CLOSED;

    private final WindowManager windowManager;
    /**
     * Animates items between the anchor center and their positions, reporting progress through the
     * callback installed in the constructor.
     */
    private final FloatingAnimator layoutStrategy;
    private final Backdrop backdrop;

    /**
     * Arc span in degrees, measured as Path.addArc measures it: clockwise from the positive x
     * axis.
     */
    private int startAngle, endAngle;
    private int radius;

    private List<FloatingItem> items;
    /**
     * Anchor center captured by prepareLayout at each open; the same point is handed to hide when
     * closing.
     */
    private Point anchorCenter;
    /**
     * One params object, used by showAt and rewritten by computeWindowParams; top-left gravity
     * makes x and y offsets from the screen's top-left.
     */
    private WindowManager.LayoutParams layoutParams;
    private FloatingCallback listener;

    /**
     * ALL of the subviews should have their own WIDTH and HEIGHT, or it would be difficult to
     * set theirs layout parameters correctly.
     */
    public FloatingMenuView(Context context, FloatingMenuAnchor anchor, int startAngle,
                            int endAngle, int radius, List<FloatingItem> items, FloatingAnimator layoutStrategy,
                            FloatingCallback listener) {
        super(context);

        this.anchor = anchor;

        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radius = radius;
        this.items = items;
        this.listener = listener;
        // Items with a zero width or height are rejected up front, because their margins and the
        // window bounds are derived from these sizes.
        for (FloatingItem item : items) {
            if (item.width == 0 || item.height == 0) {
                throw new RuntimeException("Sub action views cannot be added without definite width and height.");
            }
        }

        // A null strategy, which is what the builder passes, falls back to ScaleAnimator.
        if (layoutStrategy == null) {
            this.layoutStrategy = new ScaleAnimator();
        } else {
            this.layoutStrategy = layoutStrategy;
        }
        // Routes animator progress into the private state handlers so that state and listener stay
        // in step.
        this.layoutStrategy.setCallback(new FloatingCallback() {
            @Override
            public void onOpened() {
                FloatingMenuView.this.onOpened();
            }

            @Override
            public void onOpening() {
                FloatingMenuView.this.onOpening();
            }

            @Override
            public void onClosed() {
                FloatingMenuView.this.onClosed();
            }

            @Override
            public void onClosing() {
                FloatingMenuView.this.onClosing();
            }
        });

        windowManager = (WindowManager) getContext().
                getSystemService(Context.WINDOW_SERVICE);

        layoutParams = getDefaultSystemWindowParams();

        backdrop = new Backdrop(context);

        if (debugMode) {
            setBackgroundColor(Color.BLUE);
        }
    }

    private MenuState getState() {
        return state;
    }

    /**
     * open the menu
     */
    public void open(boolean animation, boolean fadeInBackdrop) {
        // An already open menu needs nothing. With animation, an open or close in progress also
        // blocks the call; without animation the call proceeds anyway.
        if (isOpened()) {
            return;
        }

        if (animation && (isOpening() || isClosing())) {
            return;
        }

        // Positions are computed and the window is resized before items are added, because item
        // margins are relative to the window's new origin.
        prepareLayout();

        setVisibility(View.VISIBLE);

        if (fadeInBackdrop) {
            backdrop.fadeIn();
        }

        if (animation) {
            // An animated open starts every item centered on the anchor and lets the animator move
            // them out.
            addSubItems();
            layoutStrategy.show(anchorCenter, items);
        } else {
            arrangeClosedItems();
            onOpened();
        }
    }

    /**
     * Margins center each item on the anchor in window-local coordinates: an anchor center of
     * (300, 800), a window at (250, 600) and a 60x60 item give margins of (20, 170).
     */
    private void addSubItems() {
        removeAllViews();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

        for (int i = 0; i < items.size(); i++) {
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(items.get(i).width, items.get(i).height, Gravity.TOP | Gravity.LEFT);
            lps.setMargins(anchorCenter.x - params.x - items.get(i).width / 2,
                    anchorCenter.y - params.y - items.get(i).height / 2, 0, 0);
            addItemView(items.get(i).view, lps);
        }
    }

    /**
     * Places each item at its computed screen left/top minus the window origin, and also stores
     * these params on the view.
     */
    private void arrangeClosedItems() {
        removeAllViews();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

        for (int i = 0; i < items.size(); i++) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(items.get(i).width, items.get(i).height, Gravity.TOP | Gravity.LEFT);
            lp.setMargins(items.get(i).left - params.x, items.get(i).top - params.y, 0, 0);
            items.get(i).view.setLayoutParams(lp);
            addItemView(items.get(i).view, lp);
        }
    }

    /**
     * close the menu
     */
    public void close(boolean animation) {
        // Closing an already closed menu does nothing; an animated close is also ignored while
        // another transition runs.
        if (isClosed()) {
            return;
        }

        if (animation) {
            if (isOpening() || isClosing()) {
                return;
            }
            layoutStrategy.hide(anchorCenter, items);
            // The backdrop is set to GONE only if the menu has reached CLOSED by the time the 300
            // ms fade ends.
            backdrop.fadeOut(new Runnable() {
                @Override
                public void run() {
                    if (isClosed()) backdrop.applyVisibility(View.GONE);
                }
            });
        } else {
            // An immediate close sets CLOSED, hides this view and notifies the listener without
            // animating items.
            onClosed();
            backdrop.applyVisibility(View.GONE);
        }
    }

    /**
     * Moves the window origin to the anchor's center. It requires window params from showAt or
     * open; without them it only logs.
     */
    public void updatePosition() {
        Point location = anchor.getCenter();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        if (params == null) {
            Logger.error("FloatingActionMenu",
                    "You need call init() before this");
            return;
        }
        params.x = location.x;
        params.y = location.y;
        // Update failures are logged and otherwise ignored.
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Exception e) {
            Logger.info("FloatingActionMenu",
                    "update view position failed: " + e.getMessage());
        }
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }

    public void setStartAngle(int angle) {
        this.startAngle = angle;
    }

    public void setEndAngle(int angle) {
        this.endAngle = angle;
    }

    /**
     * Items already in the list, by equals, are ignored; a new item is laid out on the next open.
     */
    public void insertItem(int index, final FloatingItem item) {
        if (!items.contains(item)) {
            items.add(index, item);
        }
    }

    /**
     * Drops the item from the list and from this layout.
     */
    public void removeItem(FloatingItem item) {
        items.remove(item);
        removeView(item.view);
    }

    /**
     * the menu is actived until the view attached to window
     */
    public void showAt(int xPositionMenushowsAt, int yPositionMenuShowsAt) {
        // The backdrop window is added before the menu window, and both start hidden until open.
        backdrop.addToWindow();

        setVisibility(GONE);

        layoutParams.x = xPositionMenushowsAt;
        layoutParams.y = yPositionMenuShowsAt;

        // An add failure is only logged and leaves the menu without a window.
        try {
            windowManager.addView(this, layoutParams);
        } catch (Exception e) {
            Logger.warn("FloatingActionMenu",
                    "init failed:" + e.getMessage());
            Logger.warn("FloatingActionMenu",
                    "every init need release");
        }
    }

    /**
     * release the window
     */
    public void removeFromWindow() {
        // Removes the menu window first; if that throws, backdrop removal is skipped and the
        // failure is logged.
        try {
            windowManager.removeView(this);
            backdrop.removeBackdrop();
        } catch (Exception e) {
            Logger.warn("FloatingActionMenu",
                    "release the window failed:" + e.getMessage());
        }
    }

    /**
     * Captures the anchor center, lays items out on the arc when there are any, and then resizes
     * or attaches the window so that it covers them.
     */
    private void prepareLayout() {
        anchorCenter = anchor.getCenter();
        if (items.size() > 0) {
            arrangeOnArc();
        } else {
            arrangeInDirection();
        }
        attachToWindow();
    }

    private void addItemView(View item, ViewGroup.LayoutParams lps) {
        // Detaching the view from this layout first lets open re-add the same item views on every
        // call.
        try {
            removeView(item);
        } catch (Exception ignore) {
        }
        addView(item, lps);
    }

    /**
     * Adds the window when this view has no parent yet; otherwise updates its size and position.
     * Failures in either path are swallowed.
     */
    private void attachToWindow() {
        WindowManager.LayoutParams params = computeWindowParams();
        if (getParent() == null) {
            try {
                windowManager.addView(this, params);
            } catch (Exception ignore) {
            }
        } else {
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception ignore) {
            }
            Logger.warn("FloatingActionMenu", "悬浮菜单已经添加到 Window 上");
        }
    }

    /**
     * Hides with GONE rather than removing the window, so the next open can reuse it.
     */
    private void hideSafely() {
        try {
            setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.warn("FloatingActionMenu",
                    "update view layout failed：" + e.getMessage());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Overridden to toggle only the item views, not the container itself, and skipped while
        // items is unassigned.
        if (items == null) {
            return;
        }
        for (FloatingItem item : items) {
            item.view.setEnabled(enabled);
        }
    }

    private WindowManager.LayoutParams computeWindowParams() {
        // Starting extremes that the first item or the anchor replaces with real bounds.
        int minLeft = 9999;
        int minTop = 9999;
        int maxRight = 0;
        int maxBottom = 0;

        for (int i = 0; i < items.size(); i++) {
            int left = items.get(i).left;
            int top = items.get(i).top;

            if (left < minLeft) {
                minLeft = left;
            }

            if (top < minTop) {
                minTop = top;
            }

            if (left + items.get(i).width > maxRight) {
                maxRight = left + items.get(i).width;
            }

            if (top + items.get(i).height > maxBottom) {
                maxBottom = top + items.get(i).height;
            }
        }

        // The anchor's own box is folded in, so the window also covers the anchor.
        int left = anchor.getLeft();
        int top = anchor.getTop();
        if (left < minLeft) {
            minLeft = left;
        }
        if (top < minTop) {
            minTop = top;
        }

        if (left + anchor.getWidth() > maxRight) {
            maxRight = left + anchor.getWidth();
        }
        if (top + anchor.getHeight() > maxBottom) {
            maxBottom = top + anchor.getHeight();
        }

        // Example: an anchor box of (0, 500)-(100, 600) and one 80x80 item at (150, 480) give a
        // 230x120 window at (0, 480).
        layoutParams.width = maxRight - minLeft;
        layoutParams.height = maxBottom - minTop;
        // the view need to be relocated in the container
        layoutParams.x = minLeft;
        layoutParams.y = minTop;

        return layoutParams;
    }

    /**
     * Spreads item centers evenly by length along the arc of the given radius around the anchor
     * center.
     */
    private void arrangeOnArc() {
        RectF centerRect = new RectF(anchorCenter.x - radius, anchorCenter.y - radius,
                anchorCenter.x + radius, anchorCenter.y + radius);
        Path path = new Path();
        path.addArc(centerRect, startAngle, endAngle - startAngle);
        PathMeasure measure = new PathMeasure(path, false);
        int geom;
        // For a full circle or a single item, the length is divided by the item count, so the last
        // item does not land on the first. Otherwise it is divided by count - 1, so the first and
        // last items sit on the arc's ends. Three items over 0 to 90 degrees at radius 200 give an
        // arc of about 314 px and points at 0, 45 and 90 degrees.
        if (Math.abs(endAngle - startAngle) >= 360 || items.size() <= 1) {
            geom = items.size();
        } else {
            geom = items.size() - 1;
        }
        for (int i = 0; i < items.size(); i++) {
            float posArray[] = {0f, 0f};
            measure.getPosTan(i * measure.getLength() / geom, posArray, null);
            // Converts the arc point into a top-left that centers the item on it.
            items.get(i).left = (int) posArray[0] - items.get(i).width / 2;
            items.get(i).top = (int) posArray[1] - items.get(i).height / 2;
        }
    }

    /**
     * Places items in a straight line from the anchor center, each one radius farther than the
     * last: the first at radius, the second at 2 * radius.
     */
    private void arrangeInDirection() {
        int l = anchor.getLeft();
        int t = anchor.getTop();
        int edge = DensityUtil.getNearestEdge(getContext(), l, t);
        // Items line up away from the nearest edge, spaced radius apart. Any other value of edge
        // leaves both coordinates at 0.
        for (int i = 0; i < items.size(); i++) {
            float x = 0f;
            float y = 0f;
            if (edge == 1) { // 靠左，很多向右
                x = anchorCenter.x + radius * (1 + i);
                y = anchorCenter.y;
            } else if (edge == 2) { // 靠右，很多向左
                x = anchorCenter.x - radius * (1 + i);
                y = anchorCenter.y;
            } else if (edge == 0) { // 靠上，很多向下
                x = anchorCenter.x;
                y = anchorCenter.y + radius * (1 + i);
            } else if (edge == 3) { // 靠下，很多向上
                x = anchorCenter.x;
                y = anchorCenter.y - radius * (1 + i);
            }

            items.get(i).left = (int) x - items.get(i).width / 2;
            items.get(i).top = (int) y - items.get(i).height / 2;
        }
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The window type comes from ChannelManager's handler. The window is not focusable and not
     * touch-modal, so touches outside it reach whatever is behind.
     */
    private static WindowManager.LayoutParams getDefaultSystemWindowParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                ChannelManager.getHandler().getOpCode(DuRecorderApplication.getAppContext()),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Replaces the TRANSLUCENT format passed to the constructor above.
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        DensityUtil.disableMoveAnimation(params);

        return params;
    }

    public boolean isOpening() {
        return state == MenuState.OPENING;
    }

    public boolean isOpened() {
        return state == MenuState.OPENED;
    }

    public boolean isClosing() {
        return state == MenuState.CLOSING;
    }

    public boolean isClosed() {
        return state == MenuState.CLOSED;
    }

    public boolean isAnimating() {
        return isClosing() || isOpening();
    }

    private void onOpening() {
        state = MenuState.OPENING;
        if (listener != null) {
            listener.onOpening();
        }
    }

    /**
     * Re-lays items at their final computed positions once the opening animation is done.
     */
    private void onOpened() {
        state = MenuState.OPENED;
        arrangeClosedItems();
        if (listener != null) {
            listener.onOpened();
        }
    }

    private void onClosing() {
        state = MenuState.CLOSING;
        if (listener != null) {
            listener.onClosing();
        }
    }

    /**
     * Hides the menu view, keeping its window attached, and then notifies the listener.
     */
    private void onClosed() {
        state = MenuState.CLOSED;
        hideSafely();
        if (listener != null) {
            listener.onClosed();
        }
    }

    // semi-transparent full screen view to detect outside action
    private class Backdrop {
        View view;

        /**
         * Black at 40% alpha; a tap anywhere on it starts an animated close.
         */
        Backdrop(Context context) {
            view = new View(context);

            view.setBackgroundColor(Color.BLACK);
            view.setAlpha(0.4f);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(true);
                }
            });
        }

        /**
         * Added hidden and full screen, with the same window type and flags as the menu.
         */
        private void addToWindow() {
            view.setVisibility(View.GONE);

            WindowManager.LayoutParams params = getDefaultSystemWindowParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            try {
                windowManager.addView(view, params);
            } catch (Exception e) {
                Logger.warn("FloatingActionMenu",
                        "init failed:" + e.getMessage());
                Logger.warn("FloatingActionMenu",
                        "every init need release");
            }
        }

        void applyVisibility(int visibility) {
            view.setVisibility(visibility);
        }

        private void fadeIn() {
            // Skipped when already shown, so repeated opens don't restart the fade.
            if (view.isShown()) return;

            applyVisibility(View.VISIBLE);
            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, View.ALPHA.getName(), 0f, 0.4f);
            fadeAnimator.setDuration(300);
            fadeAnimator.start();
        }

        /**
         * Fades from 0.4 to 0 over 300 ms, then runs onEnd if one is given.
         */
        private void fadeOut(final Runnable onEnd) {
            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, View.ALPHA.getName(), 0.4f, 0f);
            fadeAnimator.setDuration(300);
            fadeAnimator.start();

            fadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (onEnd != null) onEnd.run();
                }
            });
        }

        /**
         * Removal failures are swallowed.
         */
        public void removeBackdrop() {
            try {
                windowManager.removeView(view);
            } catch (Exception e) {

            }
        }

    }

    /**
     * Collects menu settings, with defaults of radius 200 over 0 to 90 degrees; build always uses
     * the default ScaleAnimator.
     */
    public static class FloatingMenuBuilder {
        private final Context context;

        private int startAngle;
        private int endAngle;
        private FloatingCallback listener;
        private List<FloatingItem> items;
        private FloatingMenuAnchor anchor;
        private int radius;

        public FloatingMenuBuilder(Context context) {
            this.context = context;

            items = new ArrayList<FloatingItem>();

            radius = 200;
            startAngle = 0;
            endAngle = 90;
        }

        /**
         * set the start angle of sub action views along the arc
         */
        public FloatingMenuBuilder setStartAngle(int angle) {
            this.startAngle = angle;
            return this;
        }

        /**
         * set the end angle of sub action views along the arc
         */
        public FloatingMenuBuilder setEndAngle(int angle) {
            this.endAngle = angle;
            return this;
        }

        /**
         * set the view of menu item, and its layout params wouldn't be applied
         */
        public FloatingMenuBuilder addItem(FloatingItem item) {
            this.items.add(item);
            return this;
        }

        public FloatingMenuBuilder addSizedItem(View item, int width, int height) {
            this.items.add(new FloatingItem(item, width, height));
            return this;
        }

        /**
         * Only the width and height of the params are kept.
         */
        public FloatingMenuBuilder addItemWithParams(View item, ViewGroup.LayoutParams layoutParams) {
            this.items.add(new FloatingItem(item, layoutParams.width, layoutParams.height));
            return this;
        }

        /**
         * set the menu state listener
         */
        public FloatingMenuBuilder setListener(FloatingCallback listener) {
            this.listener = listener;
            return this;
        }

        /**
         * set the anchor view, by which the menu view's position is determined
         */
        public FloatingMenuBuilder setAnchor(FloatingMenuAnchor anchor) {
            this.anchor = anchor;
            return this;
        }

        public FloatingMenuView build() {
            return new FloatingMenuView(
                    context, anchor, startAngle, endAngle, radius,
                    items, null, listener);
        }
    }

    /**
     * Pairs an item view with its fixed size and its screen position (left, top), which the
     * arrange methods compute.
     */
    public static class FloatingItem {
        public View view;
        public int left = 0;
        public int width, height;
        public int top = 0;
        /**
         * Alpha the view had when the item was created.
         */
        public float alpha;

        public FloatingItem(View v, int w, int h) {
            width = w;
            height = h;
            alpha = v.getAlpha();

            view = v;
        }
    }
}
