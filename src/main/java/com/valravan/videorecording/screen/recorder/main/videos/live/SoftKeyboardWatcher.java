/*
 * Detects the soft keyboard opening and closing by watching the root view's visible window height
 * on each global layout pass. start registers the shared layout listener and records the current
 * orientation, and stop removes that same listener instance. Each pass compares the new visible
 * height with the stored one and calls the KeyboardListener when the height shrinks or grows by
 * more than 200, updating the stored height only then. A nonzero requested orientation makes
 * passes in any other orientation be ignored.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Utility class to watch for keyboard shown/hidden
 */
public class SoftKeyboardWatcher {

    private KeyboardListener keyboardListener;
    private View rootView;

    // 0 means no orientation is required
    private int requestedOrientation = 0;
    /**
     * Baseline visible height; 0 means no height has been sampled yet, so the first matching
     * layout pass only stores it. stop does not reset it, so a later start compares against the
     * height last stored.
     */
    private int lastVisibleHeight;
    private int lastOrientation;

    public SoftKeyboardWatcher(View rootView) {
        this.rootView = rootView;
    }

    public void start() {
        start(0);
    }

    /**
     * Sampling lastOrientation here keeps the first layout pass after start from being taken as an
     * orientation change.
     */
    public void start(int requestedOrientation) {
        this.requestedOrientation = requestedOrientation;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        Configuration configuration = rootView.getResources().getConfiguration();
        lastOrientation = configuration.orientation;
    }

    public void stop() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.keyboardListener = listener;
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            Configuration configuration = rootView.getResources().getConfiguration();
            int orientation = configuration.orientation;

            // not current requested orientation, ignore
            if(requestedOrientation != 0
                    && orientation != requestedOrientation) {
                return;
            }

            // orientation changed, just save current orientation
            if(lastOrientation != orientation) {
                lastOrientation = orientation;
                return;
            }

            int visibleHeight = r.height();
            if(lastVisibleHeight == 0) {
                lastVisibleHeight = visibleHeight;
                return;
            }

            if(lastVisibleHeight == visibleHeight) {
                return;
            }

            // Example: stored 1800 and visible 1000 differ by 800, which is over 200, so the
            // keyboard counts as shown; stored 1000 and visible 1800 count as hidden. A change of
            // 200 or less, such as 1800 to 1700, fires nothing and keeps 1800 as the baseline.
            if(lastVisibleHeight - visibleHeight > 200) {
                // keyboard shown
                if(keyboardListener != null) {
                    keyboardListener.onKeyboardShown();
                }
                lastVisibleHeight = visibleHeight;
            } else if(visibleHeight - lastVisibleHeight > 200) {
                // keyboard hidden
                if(keyboardListener != null) {
                    keyboardListener.onKeyboardHidden();
                }
                lastVisibleHeight = visibleHeight;
            }
        }
    };

    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }
}
