/*
 * Shows guide bubbles, which are short text labels placed around target views in a full-screen
 * overlay window. Callers add GuideBubbleItem descriptions, often through the builder, and then
 * call show. show turns each item into a TextView that is measured and positioned by its gravity,
 * relative to the target view's center or an explicit point, and then adds the root FrameLayout
 * through the WindowManager. The window closes on a tap, after a fixed delay, or when dismiss is
 * called; dismiss clears the items, removes the window and notifies the DismissListener. Window
 * options such as fullscreen mode take effect only if set before show, because the parameters are
 * applied only when the window is added.
 */
package com.valravan.videorecording.screen.recorder.main.guidebubble;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.appcompat.R;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class GuideBubbleWindow {
    private Context context;
    /**
     * A Handler built without a Looper argument binds to the constructing thread's Looper, so the
     * window must be created on a thread that has one, and the timed dismiss runs on that same
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * One Runnable instance is kept so that removeCallbacks in dismiss and scheduleAutoDismiss can
     * find and cancel the same pending post.
     */
    private Runnable dismissRunnable = this::dismiss;

    /**
     * Items are only turned into views when show runs, and every dismiss empties this list, so a
     * reused window needs its items added again before the next show.
     */
    private List<GuideBubbleItem> items = new ArrayList<>();
    private DisplayMetrics displayMetrics;
    private FrameLayout rootLayout;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Set only after a successful addView and cleared only after a successful removal; show checks
     * it so the root is never added twice.
     */
    private boolean attached;
    private DismissListener dismissListener;

    public GuideBubbleWindow(Context context) {
        this.context = context;
        rootLayout = new FrameLayout(context);
        rootLayout.setOnClickListener((l) -> dismiss());
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        // The metrics are read once here, so the width limits and the left-half/right-half test
        // below use this snapshot even if the screen later rotates.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        initLayoutParams();
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // An Activity context gets a plain application window; any other context takes its window
        // type from ChannelManager.
        if (context instanceof Activity) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else {
            layoutParams.type = ChannelManager.getHandler().getOpCode(context);
        }
        // NOT_FOCUSABLE leaves key input with the window underneath, and NOT_TOUCH_MODAL lets
        // touches outside this window's bounds reach windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.format = PixelFormat.RGBA_8888;
        // With TOP|LEFT gravity and full size, the bubble x/y values computed below are offsets
        // from the window's top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.windowAnimations = 0;
    }

    /**
     * Only layoutParams is edited here, and it is read by addView in show, so a window that is
     * already showing is not updated; the two flags are kept mutually exclusive.
     */
    public void setFullscreenMode(boolean fullScreen) {
        if (fullScreen) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
    }

    /**
     * Whether a tap anywhere on the window closes it, as it does unless turned off here.
     */
    public void setDismissOnTouchOutside(boolean dismissOnTouch) {
        rootLayout.setOnClickListener(dismissOnTouch ? (l) -> dismiss() : null);
    }

    public void addItem(GuideBubbleItem item) {
        items.add(item);
    }

    public void show() {
        if (attached) {
            return;
        }
        // Bubbles are built, measured and positioned before the root is attached.
        addItemViews();
        try {
            windowManager.addView(rootLayout, layoutParams);
            attached = true;
        } catch (Exception e) {
            Logger.info("GuideBubbleWindow", "window add failed: " + e.getMessage());
        }
        // The timer is posted even when addView failed; the later dismiss then still clears the
        // items and views, logs the removal error, and does not call the listener.
        scheduleAutoDismiss();
    }

    private void addItemViews() {
        for (GuideBubbleItem item : items) {
            // Only the exact constants match, so combined values such as TOP|LEFT, or the 0 left
            // in an item whose gravity was never set, produce no bubble.
            switch (item.gravity) {
                case Gravity.CENTER:
                    rootLayout.addView(createCenterBubble(item));
                    break;
                case Gravity.TOP:
                    rootLayout.addView(createTopBubble(item));
                    break;
                case Gravity.BOTTOM:
                    rootLayout.addView(createBottomBubble(item));
                    break;
                case Gravity.LEFT:
                    rootLayout.addView(createLeftBubble(item));
                    break;
                case Gravity.RIGHT:
                    rootLayout.addView(createRightBubble(item));
                    break;
                //未知gravity不绘制
            }
        }
    }

    private View createLeftBubble(GuideBubbleItem item) {
        TextView textView = (TextView) LayoutInflater.from(context)
                .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_guide_bubble_text, null);
        textView.setText(item.text);
        textView.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_guide_bubble_bg_1);
        // The view center is computed even when an explicit point replaces it, and item.view's
        // measured size is used below in every case, so each item needs a view.
        Point point = DensityUtil.getViewCenter(item.view);
        if (item.point != null) {
            point = item.point;
        }
        int offset = context.getResources().getDimensionPixelSize(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_guide_window_interval);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        // The width is the room left of the target's left edge, less one gap on each side. For
        // example, point.x 600, view width 100 and offset 20 give 600-50-40 = 510, which is then
        // capped by item.maxWidth when that is positive.
        int maxWidth = point.x - item.view.getMeasuredWidth() / 2
                - offset * 2;
        if (item.maxWidth > 0) {
            maxWidth = Math.min(maxWidth, item.maxWidth);
        }
        // AT_MOST lets short text stay narrow while longer text wraps within maxWidth; the height
        // is bounded by the screen height.
        int widthMeasure = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(
                displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
        textView.measure(widthMeasure, heightMeasure);
        // The right edge lands offset pixels left of the target's left edge. With the numbers
        // above and a measured width of 300, x = 600-300-50-20 = 230, so the bubble spans 230 to
        // 530 against a target edge at 550.
        int x = point.x
                - textView.getMeasuredWidth()
                - item.view.getMeasuredWidth() / 2 - offset;
        int y = point.y - textView.getMeasuredHeight() / 2;
        textView.setX(x);
        textView.setY(y);
        // This local layoutParams shadows the window field. Fixing its width to the measured width
        // keeps the bubble at the width chosen above when the FrameLayout lays it out; with
        // WRAP_CONTENT it would be measured again against the full window width.
        layoutParams.width = textView.getMeasuredWidth();
        return textView;
    }

    private View createTopBubble(GuideBubbleItem item) {
        TextView textView = (TextView) LayoutInflater.from(context)
                .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_guide_bubble_text, null);
        textView.setText(item.text);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        int arrowLen = context.getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_guide_bubble_arrow_length);
        int offset = context.getResources().getDimensionPixelSize(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_guide_window_interval);
        int maxWidth;
        Point point = DensityUtil.getViewCenter(item.view);
        if (item.point != null) {
            point = item.point;
        }
        // In the left half (the exact middle counts as left), the room runs from point.x-arrowLen
        // to widthPixels-offset; in the right half, it runs from offset to point.x+arrowLen. For
        // example, width 1080, point.x 300, arrowLen 30 and offset 20 give 1080-300+30-20 = 790.
        if (point.x <= displayMetrics.widthPixels / 2) {
            maxWidth = displayMetrics.widthPixels - point.x + arrowLen - offset;
            textView.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_guide_bubble_bg_2);
        } else {
            maxWidth = point.x + arrowLen - offset;
            textView.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_guide_bubble_bg_3);
        }

        if (item.maxWidth > 0) {
            maxWidth = Math.min(maxWidth, item.maxWidth);
        }
        int widthMeasure = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(
                displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
        textView.measure(widthMeasure, heightMeasure);


        // The bubble first tries to end arrowLen right of point.x and extend leftward; if that
        // start falls below 0, it starts arrowLen left of point.x instead and extends right. For
        // example, point.x 300 with a measured width of 400 gives -70, so x becomes 270 and the
        // bubble spans 270 to 670; point.x 800 keeps x = 430.
        int x = point.x + arrowLen - textView.getMeasuredWidth();
        if (x < 0) {
            x = point.x - arrowLen;
        }
        // The bottom edge sits offset pixels above the target's top edge, which is point.y minus
        // half the view height.
        int y = point.y - item.view.getMeasuredHeight() / 2 - textView.getMeasuredHeight() - offset;
        textView.setX(x);
        textView.setY(y);
        layoutParams.width = textView.getMeasuredWidth();
        return textView;
    }

    private View createRightBubble(GuideBubbleItem item) {
        TextView textView = (TextView) LayoutInflater.from(context)
                .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_guide_bubble_text, null);
        textView.setText(item.text);
        textView.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_guide_bubble_bg_4);
        Point point = DensityUtil.getViewCenter(item.view);
        if (item.point != null) {
            point = item.point;
        }
        int offset = context.getResources().getDimensionPixelSize(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_guide_window_interval);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        // The width is the room right of the target's right edge, less one gap on each side. For
        // example, width 1080, point.x 300, view width 100 and offset 20 give 1080-300-50-40 =
        // 690.
        int maxWidth = displayMetrics.widthPixels - point.x
                - item.view.getMeasuredWidth() / 2 - offset * 2;
        if (item.maxWidth > 0) {
            maxWidth = Math.min(maxWidth, item.maxWidth);
        }
        int widthMeasure = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(
                displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
        textView.measure(widthMeasure, heightMeasure);
        // The left edge sits offset pixels right of the target's right edge; with the numbers
        // above, that is 300+50+20 = 370.
        int x = point.x + item.view.getMeasuredWidth() / 2 + offset;
        int y = point.y - textView.getMeasuredHeight() / 2;
        textView.setX(x);
        textView.setY(y);
        layoutParams.width = textView.getMeasuredWidth();
        return textView;
    }

    private View createBottomBubble(GuideBubbleItem item) {
        TextView textView = (TextView) LayoutInflater.from(context)
                .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_guide_bubble_text, null);
        textView.setText(item.text);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        ;
        textView.setLayoutParams(layoutParams);
        int arrowLen = context.getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_guide_bubble_arrow_length);
        int offset = context.getResources().getDimensionPixelSize(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_guide_window_interval);
        int maxWidth;
        Point point = DensityUtil.getViewCenter(item.view);
        if (item.point != null) {
            point = item.point;
        }
        // This uses the same width rule as the top bubble, with its own pair of backgrounds for
        // the left and right halves.
        if (point.x <= displayMetrics.widthPixels / 2) {
            maxWidth = displayMetrics.widthPixels - point.x + arrowLen - offset;
            textView.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_guide_bubble_bg_5);
        } else {
            maxWidth = point.x + arrowLen - offset;
            textView.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_guide_bubble_bg_6);
        }

        if (item.maxWidth > 0) {
            maxWidth = Math.min(maxWidth, item.maxWidth);
        }
        int widthMeasure = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(
                displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
        textView.measure(widthMeasure, heightMeasure);


        // This uses the same horizontal placement and fallback as the top bubble.
        int x = point.x + arrowLen - textView.getMeasuredWidth();
        if (x < 0) {
            x = point.x - arrowLen;
        }
        // The top edge sits offset pixels below the target's bottom edge.
        int y = point.y + item.view.getMeasuredHeight() / 2 + offset;
        textView.setX(x);
        textView.setY(y);
        layoutParams.width = textView.getMeasuredWidth();
        return textView;
    }

    private View createCenterBubble(GuideBubbleItem item) {
        TextView textView = (TextView) LayoutInflater.from(context)
                .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_guide_bubble_text, null);
        textView.setText(item.text);
        textView.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_guide_bubble_bg_7);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        ;
        textView.setLayoutParams(layoutParams);
        int offset = context.getResources().getDimensionPixelSize(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_guide_window_interval);
        // item.point is not consulted here, so a centered bubble always uses the view's center.
        Point point = DensityUtil.getViewCenter(item.view);
        int maxWidth = displayMetrics.widthPixels - offset * 2;
        if (item.maxWidth > 0) {
            maxWidth = Math.min(maxWidth, item.maxWidth);
        }
        int widthMeasure = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(
                displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
        textView.measure(widthMeasure, heightMeasure);
        // The bubble is centered on point.x and then shifted right by offset. For example, point.x
        // 540, a measured width of 400 and offset 20 give 540-200+20 = 360, so the bubble spans
        // 360 to 760; y is centered exactly.
        int x = point.x - textView.getMeasuredWidth() / 2 + offset;
        int y = point.y - textView.getMeasuredHeight() / 2;
        textView.setX(x);
        textView.setY(y);
        layoutParams.width = textView.getMeasuredWidth();
        return textView;
    }

    public boolean isShowing() {
        return attached;
    }

    public void dismiss() {
        // Cancelling first means a tap or a manual dismiss is not followed by a second, timed
        // dismiss.
        handler.removeCallbacks(dismissRunnable);
        try {
            items.clear();
            rootLayout.removeAllViews();
            // removeViewImmediate throws when the root is not attached. The catch below then
            // leaves attached unchanged and skips the listener, although the items and child views
            // are already gone by that point.
            windowManager.removeViewImmediate(rootLayout);
            attached = false;
            if (dismissListener != null) {
                dismissListener.onDismiss(this);
            }
        } catch (Exception e) {
            Logger.warn("GuideBubbleWindow", "removeView error: " + e.getMessage());
        }
    }

    // Closes the window automatically after 5 seconds
    private void scheduleAutoDismiss() {
        // Removing the post before adding it again leaves at most one pending dismiss, and each
        // call restarts the full delay.
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, 5000L);
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface DismissListener {
        void onDismiss(GuideBubbleWindow guideBubbleWindow);
    }

    /**
     * An item left with defaults has gravity 0, which draws nothing. A maxWidth of 0 or below
     * applies no cap, and a null point means the target view's center is used.
     */
    public static class GuideBubbleItem {
        private View view;
        private String text;
        private int gravity;
        private int maxWidth;
        private Point point;

        public void setView(View view) {
            this.view = view;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }

        public void setPoint(Point point) {
            this.point = point;
        }

        public static class GuideBubbleItemBuilder {
            private View view = null;
            private String text = null;
            /**
             * -1 marks a value as unset, and build copies only the values that were set. An unset
             * gravity therefore leaves the item at 0, an unset maxWidth leaves it at 0 (no cap),
             * and passing -1 explicitly is the same as never setting the value.
             */
            private int gravity = -1;
            private int maxWidth = -1;
            private Point point = null;

            public GuideBubbleItemBuilder setView(View view) {
                this.view = view;
                return this;
            }

            public GuideBubbleItemBuilder setText(String text) {
                this.text = text;
                return this;
            }

            public GuideBubbleItemBuilder setGravity(int gravity) {
                this.gravity = gravity;
                return this;
            }

            public GuideBubbleItemBuilder setMaxWidth(int maxWidth) {
                this.maxWidth = maxWidth;
                return this;
            }

            public GuideBubbleItemBuilder setPoint(Point point) {
                this.point = point;
                return this;
            }

            /**
             * Each call creates a new item, but the View and Point references are stored as given,
             * so items built from one builder share them.
             */
            public GuideBubbleItem build() {
                GuideBubbleItem item = new GuideBubbleItem();
                if (view != null) {
                    item.setView(this.view);
                }
                if (text != null) {
                    item.setText(this.text);
                }
                if (gravity != -1) {
                    item.setGravity(this.gravity);
                }
                if (maxWidth != -1) {
                    item.setMaxWidth(this.maxWidth);
                }
                if (point != null) {
                    item.setPoint(this.point);
                }
                return item;
            }
        }
    }
}
