/*
 * Turns a floating window into one the user can drag with a finger, fling, and snap to the nearest
 * screen edge. Content is always wrapped in the inner TouchFrameLayout. Its dispatch, intercept
 * and touch handlers update the shared raw, down and offset coordinates and the dragging flag,
 * then move the window through updatePosition. Listener calls follow the gesture: onPress on down,
 * onAttach on the first drag move and onMove after it, then onDragEnd, onRelease and onFling when
 * a drag is released, or only onRelease on a plain tap. DragListenerImpl chains a fling into
 * flingTo and animateToEdge and shows a bubble after a held press.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.bubble.BubbleView;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 可拖拽窗口
 */
public abstract class DragFloatingWindow extends FloatingWindow {

    /**
     * Receives gesture callbacks; it may be null, and every call site checks for that.
     */
    private    DragListener listener;
    /**
     * Gates drag handling: when false, onInterceptTouchEvent never takes the gesture and
     * onTouchEvent declines every event. The constructor sets it to true.
     */
    private    boolean      touchEnabled;
    /**
     * True from the first MOVE the layout itself handles until the next UP or CANCEL;
     * dispatchTouchEvent reads it to decide whether a release still needs onRelease.
     */
    private    boolean      dragging;
    /**
     * Read by updatePosition on every drag move, so changing it mid-drag takes effect on the next
     * move.
     */
    private    boolean      movable;
    /**
     * Raw screen point of the last ACTION_DOWN, compared against rawX/rawY to tell a tap from a
     * drag.
     */
    private    float        downX;
    private    float        downY;
    /**
     * Raw screen coordinates of the latest event, written before any child sees it so the
     * intercept check and updatePosition use current values.
     */
    private    float        rawX;
    private    float        rawY;
    /**
     * Distance from the window's top-left corner to the finger at ACTION_DOWN, so dragging keeps
     * the grabbed point under the finger.
     */
    private    float        offsetX;
    private    float        offsetY;
    private    int          touchSlop; // 区分点击还是拖拽的阈值，大于此值认为是拖拽，小于此值认为是点击

    public DragFloatingWindow(Context context) {
        super(context);
        touchEnabled = true;
        dragging = false;
        movable = true;
        DensityUtil.disableMoveAnimation(layoutParams);
        // Scaled for display density, so the tap/drag threshold stays about the same physical size
        // on every screen.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setContentView(View view) {
        // A TouchFrameLayout is used as it is; any other view is wrapped so the drag handling
        // always sits at the root of the window content.
        if (view instanceof TouchFrameLayout) {
            super.setContentView(view);
        } else {
            TouchFrameLayout container = createContainer(context);
            container.addView(view);
            super.setContentView(container);
        }
    }

    @Override
    public void show() {
        // Removes any bubble left from an earlier drag before the window reappears.
        dismissBubble();
        super.show();
    }

    @Override
    protected void onShown() {
        super.onShown();
        // Reported each time the window finishes showing.
        ReportUtils.reportDau();
    }

    private void dismissBubble() {
        // Only DragListenerImpl holds a bubble; other listeners leave nothing to dismiss.
        if (listener instanceof DragListenerImpl) {
            BubbleView bubbleView = ((DragListenerImpl)listener).bubble;
            if (bubbleView != null) {
                bubbleView.dismiss();
            }
        }
    }

    // 子类可修改
    protected TouchFrameLayout createContainer(Context context) {
        // setContentView wraps plain views in whatever this returns, so a subclass can supply its
        // own TouchFrameLayout subclass.
        return new TouchFrameLayout(context);
    }

    private static final String TAG = "DragFloatingWindow";
    /**
     * Reports the start of a drag; called from onInterceptTouchEvent when it takes over a gesture.
     */
    private void reportMove() {
        ReportUtils.reportKeyValue(
                "record_details",
                "fw_mv",
                null);
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    /**
     * 设置是否可以移动位置。
     *
     * 不可移动不等于不可触摸!
     * 触摸监听总是有效的；下面是是否移动的两种情况：
     *  1. movable 为 true，点击+滑动可以触发窗口随触摸点移动
     *  2. movable 为 false，点击+滑动不会移动窗口（需要酌情打开触摸监听触发窗体点击或其他操作）
     */
    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public boolean isMovable() {
        return movable;
    }

    /**
     * 更新 layoutParams 中的坐标
     */
    private void updatePosition() {
        // The new top-left is the finger minus the grab offset: a window at x=100 pressed at raw
        // x=130 gives offsetX=30, and the finger at 200 then yields x=170.
        int x = (int) (rawX - offsetX);
        int y = (int) (rawY - offsetY);
        if (movable) {
            setPosition(x, y);
            refresh();
        } else {
            // When not movable, only the stored coordinates change; without setPosition and
            // refresh the window stays where it is on screen.
            layoutParams.x = x;
            layoutParams.y = y;
        }
    }

    public int getCenterX() {
        // Integer division: a 101-pixel-wide window at x=0 has center 50.
        return getPositionX() + getWidth()/2;
    }

    public int getCenterY() {
        return getPositionY() + getHeight()/2;
    }

    public void animateToX(int targetX, final OnFinishedCallback callback) {
        // Animates layoutParams.x over 300 ms on a deceleration curve, pushing each frame through
        // refresh. The content stays unclickable until the end listener restores it and then runs
        // the optional callback.
        ValueAnimator animator = ValueAnimator.ofInt(layoutParams.x, targetX);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                layoutParams.x = (Integer) animator.getAnimatedValue();
                refresh();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contentView.setClickable(true);
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
        animator.setInterpolator(new DecelerateInterpolator(0.5f));
        animator.start();
        // Set right after start; only onAnimationEnd undoes it.
        contentView.setClickable(false);
    }

    public void animateToY(int targetY, final OnFinishedCallback callback) {
        // Same as animateToX, on the vertical axis.
        ValueAnimator animator = ValueAnimator.ofInt(layoutParams.y, targetY);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                layoutParams.y = (Integer) animator.getAnimatedValue();
                refresh();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contentView.setClickable(true);
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
        animator.setInterpolator(new DecelerateInterpolator(0.5f));
        animator.start();
        contentView.setClickable(false);
    }

    public void flingTo(float vx, float vy, final OnFinishedCallback callback) {
        Point screen = SystemUtils.getDisplaySize(context);
        float d = 0.02f;// pixel per millisecond; 加速度
        // Each axis may run no longer than it takes to cross the screen at its starting speed, and
        // never more than 300 ms.
        float maxTimeX = Math.min(Math.abs(screen.x / vx), 300f);
        float maxTimeY = Math.min(Math.abs(screen.y / vy), 300f);
        // This is the time to slow to zero at rate d, within that cap. For vx=3 px/ms on a
        // 1080-pixel screen, maxTimeX=min(360,300)=300 and timeX=min(150,300)=150. A zero speed
        // makes the screen ratio infinite, giving maxTime 300 and time 0.
        float timeX = Math.min(Math.abs(vx / d), maxTimeX);
        float timeY = Math.min(Math.abs(vy / d), maxTimeY);
        long duration = (long) Math.max(timeX, timeY); // 取两个方向较大的时间作为上限

        // Interpolates x and y linearly between the start and end points. With vx=3, vy=0 and
        // duration 150, the window moves from x to x+225 while y stays fixed.
        ValueAnimator animator = ValueAnimator.ofObject(new TypeEvaluator<Point>() {
            @Override
            public Point evaluate(float fraction, Point startValue, Point endValue) {
                return new Point((int)(startValue.x + (endValue.x-startValue.x)*fraction),
                        (int)(startValue.y + (endValue.y-startValue.y)*fraction));
            }
        }, new Point(layoutParams.x, layoutParams.y), new Point(
                (int) (layoutParams.x + vx * duration/2), // 以全加速度移动一半时间视为总位移距离
                (int) (layoutParams.y + vy * duration/2))).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point p = (Point) animation.getAnimatedValue();
                Logger.info(TAG, "p = " + p);
                // Goes through setPosition, while animateToX/Y write layoutParams directly.
                setPosition(p.x, p.y);
                refresh();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contentView.setClickable(true);
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        // Clicks are re-enabled in onAnimationEnd before the callback runs, so a chained
        // animateToEdge starts with clicks enabled and then disables them again.
        contentView.setClickable(false);
    }

    public void snapToEdge() {
        animateToEdge(null);
    }

    /**
     * 移动到边
     *
     */
    public void animateToEdge(final OnFinishedCallback callback) {
        // Clears the bubble first so it does not stay behind at the old spot.
        dismissBubble();
        // 边：0 上，1 左，2 右，3 下
        int edge = getEdge();
        // Any edge value other than top or bottom moves horizontally. Among those, anything but
        // left goes to the right edge, flush against getMaxX().
        if (edge != 0 && edge != 3) {
            int x;
            if (edge == 1) {
                x = getEdgeMargin();
            } else {
                x = getMaxX() - getWidth();
            }
            animateToX(x, callback);
        } else {
            int y;
            if (edge == 0) {
                // The top edge uses getEdgeMarginValue while the left uses getEdgeMargin; the
                // bottom places the window flush with getMaxY().
                y = getEdgeMarginValue();
            } else {
                y = getMaxY() - getHeight();
            }
            animateToY(y, callback);
        }
    }

    protected float getRotation() {
        // Maps the nearest edge to degrees: left 0, top 90, right 180, bottom 270. An edge value
        // outside 0–3 keeps 0.
        float rotation = 0f;
        int edge = getEdge();
        switch (edge) {
            case 1:
                rotation = 0f;
                break;
            case 2:
                rotation = 180f;
                break;
            case 0:
                rotation = 90f;
                break;
            case 3:
                rotation = 270f;
                break;
        }
        return rotation;
    }

    public int getEdge() {
        // Recomputed from the current center on every call, so it follows the latest position.
        return DensityUtil.getNearestEdge(context, getCenterX(), getCenterY());
    }

    public interface OnFinishedCallback {
        /**
         * Called when an animation ends, after clicks have been re-enabled.
         */
        void onFinished();
    }

    public class TouchFrameLayout extends FrameLayout{

        public TouchFrameLayout(Context context) {
            super(context);
        }

        @Override
        public void addView(View child) {
            super.addView(child);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // A disabled layout reports the event as unhandled and passes nothing to its children
            // or the listener.
            if (!isEnabled()) {
                return false;
            }

            int action = event.getAction();
            rawX = event.getRawX();
            rawY = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Offsets are taken against layoutParams, which the move animations also
                    // write, so a press during an animation grabs the window where it currently
                    // is.
                    offsetX = rawX - layoutParams.x;
                    offsetY = rawY - layoutParams.y;
                    downX = rawX;
                    downY = rawY;
                    if (listener != null) {
                        listener.onPress();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // When a drag ends, dragging is still true here, because onTouchEvent clears
                    // it only later inside super.dispatchTouchEvent. A drag's onRelease is sent
                    // from there instead, so each release produces exactly one onRelease.
                    if (!dragging) {
                        if (listener != null) {
                            listener.onRelease();
                        }
                    }
                    break;
            }

            // Children still receive every event after the bookkeeping above.
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Once the finger is more than touchSlop from the down point on either axis,
                    // the layout takes the gesture. Children get CANCEL and later events go to
                    // onTouchEvent, so a child click never fires after a drag.
                    if (touchEnabled
                            && (Math.abs(downX-rawX) > touchSlop
                            || Math.abs(downY-rawY) > touchSlop)) {
                        reportMove();
                        return true; // intercept here !
                    }
            }
            return super.onInterceptTouchEvent(event);
        }

        /**
         * Created on the first touch and reused; its samples reset on each ACTION_DOWN.
         */
        private AveragingVelocityTracker velocityTracker;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!touchEnabled) {
                // Returning false declines the gesture.
                return false;
            }

            if (velocityTracker == null) {
                velocityTracker = new AveragingVelocityTracker();
            }
            velocityTracker.addMovement(event);

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first handled MOVE starts the drag and calls onAttach; later moves call
                    // onMove. Both receive layoutParams before updatePosition applies this move.
                    if (!dragging) {
                        dragging = true;
                        if (listener != null) {
                            listener.onAttach(layoutParams);
                        }
                    } else {
                        if (listener != null) {
                            listener.onMove(layoutParams);
                        }
                    }
                    updatePosition();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only a drag produces onDragEnd, onRelease and onFling, in that order.
                    if (dragging) {
                        dragging = false;
                        if (listener != null) {
                            listener.onDragEnd(layoutParams);
                        }
                        if (listener != null) {
                            listener.onRelease();
                        }
                        if (velocityTracker != null) {
                            // Units are 1 ms with a cap of 3 px/ms in either direction on
                            // each axis.
                            velocityTracker.computeVelocity(1, 3f);
                            Logger.info(TAG, "(" + velocityTracker.getVelocityX() + ", " + velocityTracker.getVelocityY() + ")");

                            if (listener != null) {
                                listener.onFling(velocityTracker.getVelocityX(), velocityTracker.getVelocityY());
                            }
                        }
                    }
                    break;
            }
            // Always true, so the rest of the gesture keeps arriving here.
            return true;
        }
    }

    /**
     * Keeps the latest raw touch samples and averages the speed between neighbouring samples. Raw
     * screen coordinates are used, so moving the window during the drag does not shift them.
     */
    private class AveragingVelocityTracker {

        private List<Sample> samples = new LinkedList<>();
        private float velocityX;
        private float velocityY;

        public class Sample {
            float x, y;
            long time;

            public Sample(float x, float y, long time) {
                this.x = x;
                this.y = y;
                this.time = time;
            }
        }

        public void addMovement(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                samples.clear();
            }

            // Drops the oldest sample so at most five remain, giving up to four intervals.
            if (samples.size() == 5) {
                samples.remove(0);
            }
            samples.add(new Sample(event.getRawX(), event.getRawY(), event.getEventTime()));
        }

        // 用最近几个采样点的平均速度乘以 density，并限制最大值
        public void computeVelocity(int density, float max) {
            // Uses every adjacent pair: five samples give four intervals, three give two. Samples
            // at x=0,10,30 and t=0,10,20 give speeds 1.0 and 2.0, which average to 1.5 px/ms. With
            // density 1 and max 3 that stays 1.5, while an average of 4.2 would clamp to 3.
            int size = samples.size() < 5 ? samples.size()-1 : 4;
            float vx = 0, vy = 0;
            for (int i=0;i<size;i++) {
                Sample p1 = samples.get(i),
                        p2 = samples.get(i+1);
                long dt = p2.time - p1.time;
                float dx = p2.x - p1.x;
                float dy = p2.y - p1.y;
                vx += dx/dt;
                vy += dy/dt;
            }
            velocityX = vx/size*density;
            velocityX = velocityX > max ? max : (velocityX < -max ? -max : velocityX);
            velocityY = vy/size*density;
            velocityY = velocityY > max ? max : (velocityY < -max ? -max : velocityY);
        }

        public float getVelocityX() {
            return velocityX;
        }

        public float getVelocityY() {
            return velocityY;
        }

    }

    /**
     * Shows a bubble after a held press, forwards drag moves to it, and turns a release into a
     * fling followed by an edge snap. onFling needs setWindow to have been called, and the bubble
     * and press timer need init; until then those calls do nothing.
     */
    public static class DragListenerImpl implements DragListener {
        private BubbleView bubble;
        private DragFloatingWindow window;
        private DragFloatingWindow parentWindow;
        private Handler handler;

        public DragListenerImpl() {
        }

        public void setWindow(DragFloatingWindow window) {
            this.window = window;
        }

        public void init(Context context, final DragFloatingWindow parent) {
            bubble = BubbleView.getInstance(context);
            this.parentWindow = parent;
            // Message 1 is the delayed request to attach the bubble to the parent window; it is
            // handled on the main thread.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1 && bubble != null) {
                        bubble.attachWindow(parent);
                    }
                }
            };
        }

        @Override
        public void onAttach(WindowManager.LayoutParams params) {

        }

        @Override
        public void onMove(WindowManager.LayoutParams params) {
            if (bubble != null) {
                bubble.onWindowMoved(params);
            }
        }

        @Override
        public void onDragEnd(WindowManager.LayoutParams params) {
            if (bubble != null) {
                // requestClose is given two actions: the first dismisses the bubble and calls
                // onSnapEnd, the second calls onAddFailed.
                bubble.requestClose(() -> {
                    bubble.dismiss();
                    onSnapEnd();
                }, () -> onAddFailed());
            }
        }

        /**
         * Empty here, like onSnapEnd and onFlingEnd; a subclass can override them to react to
         * these outcomes.
         */
        public void onAddFailed() {

        }

        public void onSnapEnd() {

        }

        public void onFlingEnd() {

        }

        @Override
        public void onFling(float vx, float vy) {
            if (window == null) {
                return;
            }

            // Flings first, then snaps to the nearest edge from where the fling stopped;
            // onFlingEnd runs only if the window is still showing after both.
            window.flingTo(vx, vy, new OnFinishedCallback() {
                @Override
                public void onFinished() {
                    window.animateToEdge(new OnFinishedCallback() {
                        @Override
                        public void onFinished() {
                            if (window.isShowing()) {
                                onFlingEnd();
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onPress() {
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = 1;
                // The message is held for 200 ms; a release before then removes it in onRelease,
                // so a quick tap shows no bubble.
                handler.sendMessageDelayed(message, 200);
            }
        }

        @Override
        public void onRelease() {
            if (handler != null) {
                handler.removeMessages(1);
            }
            if (bubble != null) {
                bubble.dismiss();
            }
        }
    }

    public interface DragListener {
        public void onAttach(WindowManager.LayoutParams params);
        public void onMove(WindowManager.LayoutParams params);
        public void onDragEnd(WindowManager.LayoutParams params);
        public void onFling(float vx, float vy);
        /**
         * Sent on every ACTION_DOWN the layout dispatches, before children see it.
         */
        public void onPress();
        public void onRelease();
    }
}
