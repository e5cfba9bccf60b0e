/*
 * Base view that fades a subclass's controller view in and out over 300 ms, hides it after a
 * timeout, and keeps refreshing playback progress while it is shown. One Handler carries two kinds
 * of message: 1 hides the controller, and 2 calls refreshProgress and reposts itself every
 * getUpdatePlayTime() ms while playback continues. show() starts both messages. Subclasses supply
 * the controller view, the playing check, and the control and progress refresh. Detaching from the
 * window cancels the fade and drops every pending message.
 */
package com.valravan.videorecording.screen.recorder.main.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public abstract class AutoHideControllerView extends FrameLayout {
    protected Handler handler;
    protected VisibilityListener visibilityListener;
    /**
     * Set when a fade starts, not when it ends, so it holds the state the controller is heading
     * to.
     */
    protected boolean visible;
    protected ObjectAnimator fadeAnimator;

    /**
     * In showDefault, values 3 and 4 keep the controller up with no timeout.
     */
    protected int playbackState = 2;

    private boolean autoHideEnabled = true;
    /**
     * When true, the progress loop stops reposting after its current tick; the next show() starts
     * it again.
     */
    protected boolean updateSuppressed;

    public AutoHideControllerView(Context context) {
        this(context, null);
    }

    public AutoHideControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoHideControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Message 1 hides the controller; message 2 is the progress loop.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        hideIfVisible();
                        break;
                    case 2:
                        refreshProgress();
                        // The refresh has already run once, so a paused player still gets its
                        // final position drawn before the loop ends.
                        if (updateSuppressed || !isPlaying()) {
                            return false;
                        }
                        handler.sendEmptyMessageDelayed(2, getUpdatePlayTime());
                        break;
                }
                return false;
            }
        });
    }

    public void updateControllerMargins() {
        // The size comes from the application context, while the presence of a navigation bar is
        // checked against this view's context.
        int navBarSize = SystemUtils.getNavigationBarSize(DuRecorderApplication.getAppContext()).y;
        FrameLayout.LayoutParams params = (LayoutParams) getMediaController().getLayoutParams();
        if (params != null) {
            boolean hasNavBar = SystemUtils.hasNavigationBar(getContext());
            // With a navigation bar the gap goes under the controller; without one it goes on the
            // right edge instead.
            if (hasNavBar) { // bottom
                params.setMargins(0, 0, 0, navBarSize);
            } else { // right
                params.setMargins(0, 0, navBarSize, 0);
            }
        }
    }

    /**
     * Uses a 3000 ms auto-hide only while playing and playbackState is neither 3 nor 4; otherwise
     * passes 0, which keeps the controller up.
     */
    public void showDefault() {
        show(playbackState != 3 && playbackState != 4 && isPlaying() ?
                3000 : 0);
    }

    public void show(int timeout) {
        if (!visible) {
            fadeIn();
        }
        updateControls();
        // The old message is removed first so repeated show() calls never run two progress loops;
        // the first tick comes after 50 ms.
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 50);

        // Any earlier hide is cancelled so each show() restarts the countdown; a timeout of 0 or
        // disabled auto-hide leaves the controller up.
        handler.removeMessages(1);
        if (autoHideEnabled && timeout != 0) {
            Message msg = handler.obtainMessage(1);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    public void setAutoHideEnabled(boolean autoHideEnabled) {
        this.autoHideEnabled = autoHideEnabled;
    }

    public void hideIfVisible() {
        if (visible) {
            fadeOut();
        }
    }

    protected void fadeIn() {
        // A call made while either fade runs is ignored, so the running fade decides the final
        // state.
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            // Do no disturb
            return;
        }
        if (getMediaController() == null) {
            return;
        }
        visible = true;
        // Made visible before animating so the alpha rise can be seen.
        getMediaController().setVisibility(VISIBLE);

        // With one target value, the animation starts from the view's current alpha.
        fadeAnimator = ObjectAnimator.ofFloat(getMediaController(), "alpha", 1.0F);
        fadeAnimator.setDuration(300);
        fadeAnimator.start();
    }

    protected void fadeOut() {
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            return;
        }
        visible = false;
        fadeAnimator = ObjectAnimator.ofFloat(getMediaController(), "alpha", 0.0F);
        fadeAnimator.setDuration(300);
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // INVISIBLE rather than GONE keeps the controller's layout space.
                getMediaController().setVisibility(INVISIBLE);
            }
        });
        fadeAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Listeners are removed before end() so a fade-out's end callback does not run; end() jumps
     * alpha to its target value.
     */
    private void cancelAnimation() {
        if (fadeAnimator != null) {
            fadeAnimator.removeAllListeners();
            fadeAnimator.end();
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    public void setOnControllerVisibilityChangeListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    protected abstract void updateControls();

    /**
     * Interval in ms between progress refreshes; subclasses may override it.
     */
    protected int getUpdatePlayTime() {
        return 200;
    }

    protected abstract void refreshProgress();

    protected abstract boolean isPlaying();

    protected abstract View getMediaController();

    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }


}
