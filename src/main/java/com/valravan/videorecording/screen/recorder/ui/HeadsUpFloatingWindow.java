/*
 * A full-width floating heads-up window that hides itself after autoDismissDelay (5000 ms by
 * default) or when swiped away. showAt picks an animation style, shows the window and starts the
 * dismiss timer. show registers the window with HeadsUpManager under notificationId, and dismiss
 * removes that entry. The content view's touch listener stops the timer while touched. A
 * horizontal swipe drags and fades the window, then either flings it off or snaps it back, an
 * upward swipe dismisses it, and a tap clicks the view and dismisses it.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.foreground.headsup.HeadsUpManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public abstract class HeadsUpFloatingWindow extends FloatingWindow {

    private View targetView;
    /**
     * View-local X and screen Y of the ACTION_DOWN; each move is measured against these.
     */
    private float downX = 0.0F;
    private float downRawY = 0.0F;
    private SwipeDirection swipeDirection = SwipeDirection.NONE;
    private VelocityTracker velocityTracker;
    /**
     * Horizontal translation left by the last drag step; the release decision starts from it, and
     * it is reset to 0 afterwards.
     */
    private int dragOffset;
    private int pointerId;
    private float rawX = 0.0F;
    private float rawY = 0.0F;
    private int autoDismissDelay;
    private Handler handler = new Handler();
    /**
     * Equals the screen width: a drag of that length fades the view fully, and a projected offset
     * beyond it flings the window off that side.
     */
    private float slideDistance;
    private int maxFlingVelocity;
    public int screenWidth;
    protected int notificationId;

    public HeadsUpFloatingWindow(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        autoDismissDelay = 5000;
        // Caps the velocity computed on release, so a very fast swipe adds at most this many px/s
        // to the projection.
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        slideDistance = screenWidth;
    }

    @Override
    public void setContentView(View v) {
        targetView = v;
        // The listener goes on the caller's view rather than the container, so the swipe logic
        // sees touches only on the content.
        targetView.setOnTouchListener(touchListener);
        super.setContentView(targetView);
    }

    public void showAt(int gravity) {
        switch (gravity) {
            case Gravity.BOTTOM:
                // With BOTTOM gravity, the requested y equals the screen height, and setPosition
                // clamps it to the lowest allowed position before showing.
                layoutParams.windowAnimations = R.style.durec_bottom_sheet_window_anim;
                setPosition(0, SystemUtils.getScreenHeight(context));
                show();
                break;

            default:
                layoutParams.windowAnimations = R.style.durec_heads_up_window_anim;
                show();
                break;
        }

        Logger.info("HeadsUpFloatingWindow", "Heads up window show:" + isShowing());

        // The timer starts after show() whether or not the window was added.
        scheduleAutoDismiss(autoDismissDelay);

    }

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public void setAutoDismissDelay(int autoDismissDelay) {
        this.autoDismissDelay = autoDismissDelay;
    }

    @Override
    public void show() {
        super.show();
        enqueueShow();
    }

    /**
     * super.dismiss clears showing first, so whether the window was showing is read before it;
     * only a real dismiss resets the view, cancels the timer and removes the manager entry, whose
     * own dismiss of this window then does nothing.
     */
    @Override
    public void dismiss() {
        boolean wasShowing = isShowing();
        super.dismiss();
        Logger.info("HeadsUpFloatingWindow", "Heads up window dismiss:" + isShowing());
        if (wasShowing) {
            resetViewPosition();
            handler.removeCallbacks(dismissRunnable);
            HeadsUpManager.getInstance().removeWindow(notificationId);
        }
    }

    private void enqueueShow() {
        // Registered under notificationId, which subclasses set; dismiss later removes the entry
        // by the same id.
        HeadsUpManager.WindowEntry entrey = new HeadsUpManager.WindowEntry();
        entrey.windowId = notificationId;
        entrey.window = this;
        HeadsUpManager.getInstance().addWindow(entrey);
    }

    private void resetViewPosition() {
        if (contentView != null) {
            // setX and setY act through translation, so this undoes any leftover swipe offset and
            // fade before the window is shown again.
            contentView.setX(0);
            contentView.setY(0);
            contentView.setAlpha(1.0f);
        }
    }

    private void scheduleAutoDismiss(int delayInMillis) {
        handler.postDelayed(dismissRunnable, delayInMillis);
    }

    private void cancelAutoDismiss() {
        handler.removeCallbacks(dismissRunnable);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            rawX = event.getRawX();
            rawY = event.getRawY();

            // Every event, including the down, goes into the tracker, which is created lazily and
            // released only on the paths that dismiss the window.
            trackVelocity(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The timer is stopped while the finger is down; releasing without dismissing
                    // restarts it after a snap-back animation.
                    cancelAutoDismiss();
                    downX = event.getX();
                    downRawY = event.getRawY();
                    pointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The direction is locked on the first move past 20 px. Horizontal is checked
                    // first, so moving 25 px sideways and 30 px up counts as horizontal, and only
                    // upward movement counts as vertical.
                    switch (swipeDirection) {
                        case HORIZONTAL:
                            int offset = (int) (rawX - downX);
                            dragBy(offset);
                            break;

                        case VERTICAL:
                            // Once the gesture is vertical, any later point more than 20 px above
                            // the down point dismisses the window.
                            if (downRawY - rawY > 20) {
                                resetAndDismiss();
                            }
                            break;

                        case NONE:
                            if (Math.abs(rawX - downX) > 20) {
                                swipeDirection = SwipeDirection.HORIZONTAL;
                            } else if (downRawY - rawY > 20) {
                                swipeDirection = SwipeDirection.VERTICAL;
                            }
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:

                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // This reads X velocity into vX and adds it to the horizontal offset; the
                    // value is in px per second, capped at maxFlingVelocity.
                    int vX = (int) velocityTracker.getXVelocity(pointerId);

                    // No move crossed the threshold, so the gesture is treated as a tap: the view
                    // is clicked and the window is dismissed.
                    if (swipeDirection == SwipeDirection.NONE) {
                        targetView.performClick();
                        resetAndDismiss();
                        return false;
                    }

                    float x1;
                    // The offset is pushed further in its own direction by the speed's size. With
                    // a 1080 px screen, offset 300 and |vX| 900 give 1200 > 1080, so the window
                    // slides to 1090 and dismisses; |vX| 200 gives 500, so it snaps back. An
                    // offset of 0 takes the negative branch.
                    if (dragOffset > 0) {
                        x1 = dragOffset + Math.abs(vX);
                    } else {
                        x1 = dragOffset - Math.abs(vX);
                    }

                    if (x1 <= -slideDistance) {
                        // The fade starts from wherever the drag left the alpha: 1 − |offset| /
                        // slideDistance, floored at 0.
                        float alpha = 1 - Math.abs(dragOffset) / slideDistance;
                        alpha = alpha >= 0 ? alpha : 0;
                        animateSlide(dragOffset, -(slideDistance + 10), alpha, 0);
                    } else if (x1 <= slideDistance) {
                        float alpha = 1 - Math.abs(dragOffset) / slideDistance;
                        alpha = alpha >= 0 ? alpha : 0;
                        animateSlide(dragOffset, 0, alpha, 1);
                    } else {
                        float alpha = 1 - Math.abs(dragOffset) / slideDistance;
                        alpha = alpha >= 0 ? alpha : 0;
                        animateSlide(dragOffset, slideDistance + 10, alpha, 0);
                    }

                    dragOffset = 0;
                    swipeDirection = SwipeDirection.NONE;
                    break;
                default:
                    // Other actions, such as a cancel, are not handled and leave the direction and
                    // offset as they are.
                    return false;

            }
            return true;
        }
    };

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void animateSlide(final float startX, final float endX, final float startAlpha, final float endAlpha) {
        // Alpha and translationX animate together. Only the end alpha decides what happens when
        // the animation ends: 0 dismisses and releases the tracker, 1 restarts the timer, and any
        // other value does nothing.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(contentView, View.ALPHA, startAlpha, endAlpha);
        ObjectAnimator translationX = ObjectAnimator.ofFloat(contentView, View.TRANSLATION_X, startX, endX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimator, translationX);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A drag step that reaches slideDistance also ends at alpha 0, so it dismisses,
                // and a drag step back to offset 0 ends at alpha 1, which schedules the timer.
                if (endAlpha == 0) {
                    dismiss();
                    if (velocityTracker != null) {
                        velocityTracker.clear();
                        try {
                            velocityTracker.recycle();
                        } catch (IllegalStateException ignored) {

                        }
                        velocityTracker = null;
                    }
                } else if (endAlpha == 1.0f) {
                    scheduleAutoDismiss(autoDismissDelay);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    private void dragBy(int offset) {
        // Each move animates from the previous offset to the new one, so the view follows the
        // finger while fading in proportion to the distance.
        float startAlpha = 1 - Math.abs(dragOffset) / slideDistance;
        float endAlpha = 1 - Math.abs(offset) / slideDistance;
        startAlpha = startAlpha >= 0 ? startAlpha : 0;
        endAlpha = endAlpha >= 0 ? endAlpha : 0;
        animateSlide(dragOffset, offset, startAlpha, endAlpha);
        dragOffset = offset;
    }

    private void resetAndDismiss() {
        // The window is dismissed first, then the tracker is cleared, recycled and dropped, so the
        // next gesture creates a fresh one.
        dismiss();
        if (velocityTracker != null) {
            velocityTracker.clear();
            try {
                velocityTracker.recycle();
            } catch (IllegalStateException ignored) {

            }
            velocityTracker = null;
        }
    }

    enum SwipeDirection {
        VERTICAL, HORIZONTAL, NONE
    }
}
