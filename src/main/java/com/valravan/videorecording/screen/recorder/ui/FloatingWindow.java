/*
 * Base for views added straight to the WindowManager. Subclasses tune the window through the
 * getDefault* hooks, which the constructor reads once, and give content through setContentView,
 * which places it inside a key-aware FrameLayout held as contentView. Setters only edit
 * layoutParams. show() clamps the position inside the screen minus edgeMargin, then adds the view
 * or, if it is already shown, updates its layout; refresh() pushes later changes. The showing flag
 * records a successful add and gates dismiss.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowPermissionLogger;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public abstract class FloatingWindow {

    protected WindowManager.LayoutParams layoutParams;
    protected final Context context;
    private final WindowManager windowManager;
    /**
     * True from just before addView until dismiss or a failed add; it chooses between add and
     * update in show().
     */
    private boolean showing = false;
    /**
     * Minimum gap to the screen edges used by every position clamp; setLayoutNoLimits sets it, and
     * a negative value lets the window go past the edges.
     */
    private int edgeMargin = 0;
    protected ViewGroup contentView;

    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The hooks are called from this base constructor, before any subclass field initializers
        // run, so an override must not rely on subclass fields.
        layoutParams = createLayoutParams();
        contentView = new KeyAwareLayout(this.context);
    }

    protected WindowManager.LayoutParams createLayoutParams() {
        int windowType = getWindowType();
        int width = getDefaultWidth();
        int height = getDefaultHeight();
        int flags = getDefaultFlags();
        int format = getDefaultFormat();
        int gravity = getDefaultGravity();
        int x = getDefaultX();
        int y = getDefaultY();

        // Sizes and offsets here are in pixels; animations are turned off by default, and
        // subclasses may set windowAnimations later.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(width, height);
        layoutParams.format = format;
        layoutParams.windowAnimations = 0;
        layoutParams.type = windowType;
        layoutParams.flags = flags;
        layoutParams.format = format;
        layoutParams.gravity = gravity;
        layoutParams.windowAnimations = 0;
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.width = width;
        layoutParams.height = height;
        if (FeatureFlags.DEBUG) {
            Logger.info("FloatingWindow", "Window Type:" + windowType);
            Logger.info("FloatingWindow", "Width:" + width);
            Logger.info("FloatingWindow", "Height:" + height);
        }
        return layoutParams;
    }

    protected int getWindowType() {
        return ChannelManager.getHandler().getOpCode(context);
    }

    protected int getDefaultFlags() {
        // The window takes no key focus, and touches outside its bounds pass through to the
        // windows behind it.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return flags;
    }

    protected int getDefaultWidth() {
        return 200;
    }

    protected int getDefaultHeight() {
        return 200;
    }

    protected int getDefaultFormat() {
        return PixelFormat.RGBA_8888;
    }

    protected int getDefaultGravity() {
        return Gravity.LEFT | Gravity.TOP;
    }

    protected int getDefaultX() {
        return 0;
    }

    protected int getDefaultY() {
        return 0;
    }

    protected BackKeyListener getBackKeyListener() {
        return null;
    }

    public int getWidth() {
        return layoutParams.width;
    }

    public int getHeight() {
        return layoutParams.height;
    }

    public int getPositionX() {
        return layoutParams.x;
    }

    public int getPositionY() {
        return layoutParams.y;
    }

    public void setPositionX(int x) {
        // Clamp: x = min(screenWidth − margin − width, max(margin, x)); for a 1080 px screen,
        // margin 10 and width 200, x = 1000 becomes 870 and x = −5 becomes 10.
        layoutParams.x = Math.min(SystemUtils.getScreenWidth(context) - edgeMargin - getWidth(),
                Math.max(edgeMargin, x));
    }

    public void setPositionY(int y) {
        layoutParams.y = Math.min(SystemUtils.getScreenHeight(context) - edgeMargin - getHeight(),
                Math.max(edgeMargin, y));
    }

    /**
     * set the position of the window, kept inside the screen margins
     */
    public void setPosition(int x, int y) {
        // Both coordinates are clamped exactly as in setPositionX and setPositionY; like every
        // setter here, the change reaches a visible window only through show() or refresh().
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.x = Math.min(SystemUtils.getScreenWidth(context) - edgeMargin - getWidth(),
                Math.max(edgeMargin, x));
        layoutParams.y = Math.min(SystemUtils.getScreenHeight(context) - edgeMargin - getHeight(),
                Math.max(edgeMargin, y));
    }

    public void setFocusable(boolean focusable) {
        // Clearing FLAG_NOT_FOCUSABLE lets the window receive key events, which KeyAwareLayout
        // needs to see the back key.
        if (focusable) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
    }

    /**
     * set whether the window receives touch events
     */
    public void setTouchable(boolean touchable) {
        if (touchable) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
    }

    /**
     * Sets the margin to the screen edges; a negative value lets the window
     * extend beyond the screen.
     */
    public void setLayoutNoLimits(int limit) {
        // The margin feeds the position clamps, while FLAG_LAYOUT_NO_LIMITS lets the window
        // manager place the window outside the screen when the margin is negative.
        edgeMargin = limit;

        if (limit >= 0) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
    }

    public void setWidth(int width) {
        layoutParams.width = width;
    }

    public void setHeight(int height) {
        layoutParams.height = height;
    }

    /**
     * set the window's gravity
     */
    public void setGravity(int gravity) {
        layoutParams.gravity = gravity;
    }

    public int getEdgeMargin() {
        return edgeMargin;
    }

    public int getEdgeMarginValue() {
        return edgeMargin;
    }

    public int getMaxX() {
        // The right limit as screen width minus the margin, without subtracting the window width
        // as the clamps do.
        return DensityUtil.getScreenWidth(context) - edgeMargin;
    }

    public int getMaxY() {
        return DensityUtil.getScreenHeight(context) - edgeMargin;
    }

    public int getMarginSize() {
        return edgeMargin;

    }

    public void setContentView(View v) {
    	// Only the child is swapped; contentView itself stays the view that is attached to the
    	// WindowManager.
    	contentView.removeAllViews();
        contentView.addView(v);
    }

    /**
     * Shows the window. If it is already showing, updates its position.
     */
    public void show() {
        Logger.info("FloatingWindow", "the window isShowing: " + showing);
        // The stored position is clamped again on every show, because the screen size or the
        // window size may have changed since it was set.
        layoutParams.x = Math.min(SystemUtils.getScreenWidth(context) - edgeMargin - getWidth(),
                Math.max(edgeMargin, layoutParams.x));
        layoutParams.y = Math.min(SystemUtils.getScreenHeight(context) - edgeMargin - getHeight(),
                Math.max(edgeMargin, layoutParams.y));
        if (showing) {
            try {

                windowManager.updateViewLayout(contentView, layoutParams);

            } catch (Exception e) {
                Logger.error("FloatingWindow", "window update position failed: " + e.getMessage());
            }
        } else {
            // Showing with no content would attach an empty container, so setContentView must be
            // called first.
            if (contentView.getChildCount() == 0) {
                // A window with no child would add an empty view, so show requires setContentView
                // to have been called first.
                throw new IllegalStateException("mContent can't be null, Please call setContentView(View v)");
            }
            try {
                // Set before addView and rolled back if it throws; a failed add is logged and
                // reported, and onShown runs only after a successful add.
                showing = true;
                windowManager.addView(contentView, layoutParams);
                onShown();
            } catch (Exception e) {
                showing = false;
                Logger.info("FloatingWindow", "window add failed: " + e.getMessage());
                FloatingWindowPermissionLogger.logAddFailed();
            }
        }

    }

    protected void onShown() {
        // Reports one event, named by the subclass's getTag, each time the window is added.
        ReportUtils.reportEvent(getTag());
    }

    /**
     * Applies changed layout parameters to the window while it is showing.
     */
    public void refresh() {
        if (showing) {
            try {
                windowManager.updateViewLayout(contentView, layoutParams);
            } catch (Exception e) {
                Logger.warn("FloatingWindow", "refresh failed: " + e.getMessage());
            }
        }
    }

    public void dismiss() {
        Logger.info("FloatingWindow", "the window isShowing: " + showing);
        if (showing) {
            // Cleared before removal, so even a failed removal leaves the window marked as
            // dismissed; onDismissed runs only after removeViewImmediate has detached the view.
            showing = false;
            try {
                windowManager.removeViewImmediate(contentView);
                onDismissed();
            } catch (Exception e) {
                Logger.warn("FloatingWindow", "removeView error: " + e.getMessage());
            }
        }
    }

    protected void onDismissed() {
    }

    public boolean isShowing() {
        return showing;
    }

    protected abstract String getTag();

    /**
     * Catches the back key's release: if the subclass supplies a BackKeyListener, it is called and
     * the event is consumed; otherwise the event goes through normal dispatch.
     */
    private class KeyAwareLayout extends FrameLayout {

        public KeyAwareLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                BackKeyListener backKeyListener = getBackKeyListener();
                if (backKeyListener != null) {
                    backKeyListener.onBackKey();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }
    }

    public interface BackKeyListener {
        void onBackKey();
    }
}
