/*
 * Base for the floating menu's open and close animations: subclasses implement show and hide and
 * attach ShowListener or HideListener to their animators. Those listeners forward animation start
 * and end to the optional FloatingCallback as opening/opened and closing/closed. Both listeners
 * call resetViews when an animation ends, before notifying the callback, so the subclass has
 * restored its views by the time the callback runs.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu.FloatingCallback;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu.FloatingMenuView.FloatingItem;

import java.util.List;

public abstract class FloatingAnimator {

    /**
     * May stay null; every listener checks it before calling, so animations still run without a
     * callback.
     */
    private FloatingCallback callback;

    public void setCallback(FloatingCallback callback) {
        this.callback = callback;
    }

    public abstract void show(Point center, List<FloatingItem> items);
    public abstract void hide(Point center, List<FloatingItem> items);
    protected abstract void resetViews() ;

    protected class ShowListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationStart(Animator animation) {
            if (callback != null) {
                callback.onOpening();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            resetViews();
            if (callback != null) {
                callback.onOpened();
            }
        }
    }

    protected class HideListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationStart(Animator animation) {
            if (callback != null) {
                callback.onClosing();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            resetViews();
            if (callback != null) {
                callback.onClosed();
            }
        }
    }
}
