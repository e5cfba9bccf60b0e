package com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.wheel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Wheel touch scroller
 */
public class WheelTouchScroller {
    /**
     * Scrolling listener
     */
    public interface ScrollListener {
        /**
         * Scrolling started
         */
        void onScrollStarted();

        /**
         * Scrolling happened
         *
         * @param distance the distance to scroll
         */
        void onScrolled(int distance);

        /**
         * Scrolling ended
         */
        void onScrollEnded();

        /**
         * Touch scroll or fling ended
         */
        void onFlingEnded();
    }

    // Scrolling
    private GestureDetector gestureDetector;
    private Scroller scroller;
    private int lastScrollY;
    private float lastTouchY;
    private boolean isScrolling;
    private Context context;

    // Listener
    private ScrollListener listener;

    // Animation handler
    private Handler animationHandler = new Handler() {
        // Each message advances the Scroller one step and reports the movement since the previous
        // step. Message 0 drives a fling or a programmatic scroll, and message 1 drives the
        // settling pass queued by finishScroll.
        public void handleMessage(Message msg) {
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            // This is previous minus current, so reported distances have the opposite sign to the
            // Scroller's own motion. For example, lastScrollY 0 and currY 30 report -30.
            int delta = lastScrollY - currY;
            lastScrollY = currY;
            if (delta != 0) {
                listener.onScrolled(delta);
            }

            // scrolling is not finished when it comes to final Y
            // so, finish it manually
            if (Math.abs(currY - scroller.getFinalY()) < 1) {
                currY = scroller.getFinalY();
                scroller.forceFinished(true);
            }
            if (!scroller.isFinished()) {
                // The same message is re-queued until the Scroller finishes, so each step runs on
                // a later pass of the looper.
                animationHandler.sendEmptyMessage(msg.what);
            } else if (msg.what == 0) {
                finishScroll();
            } else {
                notifyScrollEnded();
            }
        }
    };


    /**
     * Constructor
     *
     * @param context  the current context
     * @param listener the scrolling listener
     */
    public WheelTouchScroller(Context context, ScrollListener listener) {
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
        this.listener = listener;
        this.context = context;
    }

    /**
     * Set the specified scrolling interpolator
     *
     * @param interpolator the interpolator
     */
    public void setInterpolator(Interpolator interpolator) {
        scroller.forceFinished(true);
        scroller = new Scroller(context, interpolator);
    }

    /**
     * Scroll the wheel
     *
     * @param delta the scrolling value
     * @param time  scrolling duration
     */
    public void startScroll(int delta, int time) {
        scroller.forceFinished(true);
        // Scrolls always start from y 0, so lastScrollY must restart there or the first step would
        // report a stale offset.
        lastScrollY = 0;
        // A time of zero falls back to DEFAULT_DURATION.
        scroller.startScroll(0, 0, 0, delta, time != 0 ? time : DEFAULT_DURATION);
        startAnimation(0);
        notifyScrollStarted();
    }

    /**
     * Stops scrolling
     */
    public void stopScroll() {
        scroller.forceFinished(true);
    }

    /**
     * Handles Touch event
     *
     * @param event the motion event
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                // A finger going down halts any running fling or settle, so the finger takes over
                // at once.
                scroller.forceFinished(true);
                cancelAnimation();
                break;

            case MotionEvent.ACTION_MOVE:
                // perform scrolling
                int distance = (int) (event.getY() - lastTouchY);
                if (distance != 0) {
                    notifyScrollStarted();
                    listener.onScrolled(distance);
                    lastTouchY = event.getY();
                }
                break;
        }

        // The detector sees every event. It returns true on ACTION_UP only when it recognizes a
        // fling, and onFling then runs the animation. Otherwise the settling pass starts here.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            finishScroll();
        }
        return true;
    }

    // Queues animation with the specified message
    private void startAnimation(int message) {
        cancelAnimation();
        animationHandler.sendEmptyMessage(message);
    }

    // Cancels current animation
    private void cancelAnimation() {
        // Both message kinds are removed, so at most one animation chain runs at a time.
        animationHandler.removeMessages(0);
        animationHandler.removeMessages(1);
    }

    // Finishes scrolling.
    private void finishScroll() {
        listener.onFlingEnded();
        startAnimation(1);
    }

    // Notifies listener that scrolling has just started
    private void notifyScrollStarted() {
        // The isScrolling flag makes onScrollStarted and onScrollEnded fire once per gesture, even
        // though moves call this repeatedly.
        if (!isScrolling) {
            isScrolling = true;
            listener.onScrollStarted();
        }
    }

    // Notifies listener that scrolling has just finished
    void notifyScrollEnded() {
        if (isScrolling) {
            listener.onScrollEnded();
            isScrolling = false;
        }
    }

    private static final int DEFAULT_DURATION = 400;

    // Gesture listener
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastScrollY = 0;
            // Velocity is negated and deltas are taken as last minus current, so fling distances
            // have the same sign as finger movement in ACTION_MOVE. The range is unbounded in both
            // directions.
            scroller.fling(0, lastScrollY, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
            startAnimation(0);
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }
    };
}
