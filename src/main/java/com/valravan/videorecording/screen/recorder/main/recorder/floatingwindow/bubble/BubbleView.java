/*
 * Shows a full-width, bottom-aligned overlay that touches pass through, whose close circle is a
 * drop target for a dragged DragFloatingWindow. One shared instance is used. attachWindow binds
 * the dragged window and slides the circle in, onWindowMoved is fed each new layout of that
 * window, and requestClose decides on release whether the drop counts. While the window is outside
 * the circle's core, the circle drifts slightly toward it. Once it reaches the core, the window is
 * frozen and animated onto the circle's center, and the circle stays activated until the window
 * leaves the circle entirely.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.bubble;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class BubbleView extends FloatingWindow {
    /**
     * Lazily created shared instance; dismissInstance does nothing until it exists.
     */
    private static BubbleView instance;
    private View closeCircle;
    /**
     * Last follow offset of the circle in pixels, reused by attachWindow so the entry animation
     * lands where drag tracking continues.
     */
    private int offsetY, offsetX;
    private DragFloatingWindow window;
    private ValueAnimator animator;
    /**
     * True from the moment the dragged window reaches the circle's core until it leaves the circle
     * completely; read through isActive.
     */
    private boolean activated = false;
    /**
     * Close action deferred by requestClose until the snap animation ends; the animator's end
     * listener runs it and then clears it.
     */
    private Runnable pendingAction;
    /**
     * False while the snap animation started by animateMove runs, true once it ends.
     */
    private boolean moveFinished;

    public static BubbleView getInstance(Context context) {
        if (instance == null) {
            instance = new BubbleView(context);
        }
        return instance;
    }

    public static void dismissInstance() {
        if (instance == null) {
            return;
        }
        instance.resetAndHide();
    }

    private BubbleView(Context context) {
        super(context);

        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // A third of the screen height; resetAndHide restores the same value.
        setHeight(DensityUtil.getScreenHeight(context) / 3);

        layoutParams.gravity = Gravity.BOTTOM; // 按屏幕底部对齐
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE; // 点击穿透

        View v = createCloseView();
        setContentView(v);
    }

    private View createCloseView() {
        FrameLayout view = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.durec_float_window_close_view, null);
        closeCircle = view.findViewById(R.id.durec_close_circle);

        return view;
    }

    //判断 DragFloatingWindow 是否到达目标中心区域，而不是简单的碰触
    private IntersectResult checkIntersect(WindowManager.LayoutParams params) {
        // A hidden circle never counts as hit, nor does one still disabled during the entry
        // animation of attachWindow.
        if (!closeCircle.isShown() || !closeCircle.isEnabled()) {
            return IntersectResult.NO_INTERSECT;
        }
        // 判断是否在关闭按钮的范围内
        Rect floatWindowRect = new Rect(params.x, params.y, params.x + params.width,
                params.y + params.height);

        int[] location = new int[2];
        //获取在整个屏幕内的绝对坐标
        closeCircle.getLocationOnScreen(location);

        // The core is the circle's box inset by this margin on every side.
        int margin = context.getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_float_close_margin);

        int w = closeCircle.getWidth();
        int h = closeCircle.getHeight();

        Rect circleRect = new Rect(location[0], location[1], location[0] + w, location[1] + h);
        // For a 120x120 circle at (480, 1700) and a margin of 30, the core is (510, 1730)-(570,
        // 1790).
        Rect coreRect = new Rect(location[0] + margin, location[1] + margin, location[0] + w - margin, location[1] + h - margin);

        // Rect.intersect also shrinks circleRect to the overlap, but only its true/false result is
        // used here.
        if (!circleRect.intersect(floatWindowRect)) {
            return IntersectResult.NO_INTERSECT;
        }

        if (!coreRect.intersect(floatWindowRect)) {
            return IntersectResult.INTERSECT;
        }

        // The window overlaps the inner core, not just the circle's outer box.
        return IntersectResult.INTERSECT_ENOUGH;
    }

    @Override
    protected String getTag() {
        return "关闭悬浮窗窗口";
    }

    /**
     * Restores the default height and calls show, then hides the content so the overlay draws
     * nothing.
     */
    public void resetAndHide() {
        setHeight(DensityUtil.getScreenHeight(context) / 3);
        show();
        contentView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Shows the overlay only when the circle is not yet attached, with the circle fully
     * transparent so attachWindow's fade starts from zero alpha.
     */
    public void prepareIfDetached() {
        if (!closeCircle.isAttachedToWindow()) {
            show();
            closeCircle.setAlpha(0);
        }
    }

    /**
     * Binds the dragged window and animates the circle in over 200 ms. The circle stays disabled
     * until the animation ends, so onWindowMoved cannot snap during the entry.
     */
    public void attachWindow(DragFloatingWindow window) {
        this.window = window;

        show();

        contentView.setVisibility(View.VISIBLE);

        // Same formula as setCircleOffset, so the entry animation ends exactly where drag tracking
        // continues.
        final int targetY = -getHeight() + closeCircle.getHeight() + offsetY;
        final int targetX = offsetX;

        closeCircle.setEnabled(false);
        closeCircle.animate().alpha(1).translationY(targetY).translationX(targetX).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                closeCircle.setEnabled(true);
            }
        }).start();
    }

    private void moveTo(Point point) {
        setCircleOffset(point.x, point.y);
    }

    /**
     * Stores the offset, lifts the circle by the overlay height minus its own height, and then
     * shifts it by the offset. With a 600 px overlay, a 120 px circle and offsetY 10, translationY
     * is -600 + 120 + 10 = -470.
     */
    private void setCircleOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        closeCircle.setTranslationX(offsetX);
        closeCircle.setTranslationY(-getHeight() + closeCircle.getHeight() + offsetY);
    }

    /**
     * Fades the circle out while sliding it down by its own height. On end it gives movability
     * back to the window, drops the binding, hides the content and clears activated.
     */
    public void animateHide() {
        closeCircle.animate().alpha(0).translationY(closeCircle.getHeight()).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (window != null) {
                    window.setMovable(true);
                }
                window = null;
                contentView.setVisibility(View.INVISIBLE);
                activated = false;
            }
        }).setDuration(200).start();
    }

    public Point getCircleLocation() {
        return DensityUtil.getViewCenter(closeCircle);
    }

    /**
     * Dismissal only animates the circle away; it does not remove the overlay.
     */
    @Override
    public void dismiss() {
        animateHide();
    }

    /**
     * Called with each new layout of the dragged window; does nothing unless attachWindow has
     * bound a window.
     */
    public void onWindowMoved(WindowManager.LayoutParams params) {
        if (window == null) {
            return;
        }
        IntersectResult result = checkIntersect(params);
        boolean enough = (result == IntersectResult.INTERSECT_ENOUGH);
        boolean noInter = (result == IntersectResult.NO_INTERSECT);

        // Leaving the circle entirely after a snap gives control back: the window may move again
        // and an unfinished snap animation is cancelled.
        if (activated && noInter) {
            // 回到位置
            window.setMovable(true);
            if (animator != null) {
                animator.cancel();
            }
            activated = !activated;
        } else if (!activated && enough) {
            //只要进入过一次，close view 自己就不动了，activated首次才会进入
            //已经通过checkIntersect判断是否enough
            window.setMovable(false);
            animateToSnap();
            DensityUtil.vibrateBriefly(context);
            activated = !activated;
        }
        // Only a free-moving window makes the circle follow; once snapped, setMovable(false) keeps
        // the circle still.
        if (window.isMovable()) { //一直move
            Point snap = computeSnapPoint(params);
            moveTo(snap);
        }
    }

    /**
     * Run when the drag ends. With no bound window only failedAction runs. If the window is
     * snapped, action runs now or, while the snap animation is still playing, at its end, and the
     * close is reported. Otherwise the circle hides and failedAction runs. action must be non-null
     * in the snapped case.
     */
    public void requestClose(Runnable action, Runnable failedAction) {
        if (window == null) {
            if (failedAction != null) {
                failedAction.run();
            }
            return;
        }

        if (isActive()) {
            if (moveFinished) {
                action.run();
            } else {
                pendingAction = action;
            }
            ReportUtils.reportKeyValue("record_details", "close_quit", window.getClass().getSimpleName());
        } else {
            animateHide();
            if (failedAction != null) {
                failedAction.run();
            }
        }
    }

    /**
     * The follow offset is 4% of the window's distance from the screen center; on a 1080 px wide
     * screen a window at x = 940 gives (940 - 540) * 0.04 = 16 px.
     */
    private Point computeSnapPoint(WindowManager.LayoutParams params) {
        int x = (int) ((params.x - DensityUtil.getScreenWidth(context) / 2f) * 0.04f);
        int y = (int) ((params.y - DensityUtil.getScreenHeight(context) / 2f) * 0.04f);
        return new Point(x, y);
    }

    /**
     * Target top-left that puts the window's center on the circle's center: a circle center of
     * (540, 1750) and a 160x160 window give (460, 1670).
     */
    private void animateToSnap() {
        Point circlePosition = getCircleLocation();
        int circleCenterX = circlePosition.x;
        int circleCenterY = circlePosition.y;
        int windowCenterX = window.getWidth() / 2;
        int windowCenterY = window.getHeight() / 2;
        int targetX = circleCenterX - windowCenterX;
        int targetY = circleCenterY - windowCenterY;
        int positionX = window.getPositionX();
        int positionY = window.getPositionY();
        animateMove(new Point(positionX, positionY), new Point(targetX, targetY));
    }

    /**
     * Interpolates the window's position linearly between the two points and applies each frame
     * only while a window is still bound. The overshoot interpolator makes it pass the target
     * briefly before it settles within 100 ms.
     */
    private void animateMove(Point from, Point to) {
        animator = ValueAnimator.ofObject(new TypeEvaluator<Point>() {
            @Override
            public Point evaluate(float fraction, Point p1, Point p2) {
                int x = (int) (p1.x + (p2.x - p1.x) * fraction);
                int y = (int) (p1.y + (p2.y - p1.y) * fraction);
                return new Point(x, y);
            }
        }, from, to);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point p = (Point) animation.getAnimatedValue();
                if (window != null) {
                    window.setPosition(p.x, p.y);
                    window.refresh();
                }
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // A close requested mid-snap runs once the window has settled.
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }

                moveFinished = true;
            }
        });

        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(100);
        animator.start();
        // Cleared after start so that requestClose defers until the end listener sets it again.
        moveFinished = false;
    }

    public boolean isActive() {
        return activated;
    }

    public enum IntersectResult {
        INTERSECT_ENOUGH, // 已经到达中心区域了
        INTERSECT, // 进入圆圈区域
        NO_INTERSECT, // 还没进入圆圈区域
    }
}
