/*
 * Floating round window shown during recording, built on DragFloatingWindow. The constructor
 * inflates a layout holding a full view with an icon and a time text, plus a LittleFloatingView,
 * and sizes the window as a square from a dimension resource. Callers switch between the full form
 * (showCenterView), the little form (showLittleView) and a shrunk full form pinned to an edge
 * (minimizeToEdge), and each of these also sets the layout offset. The time text is set by
 * updateTime and can blink through a self-reposting task on contentView, controlled by setBlinking
 * and the shared pendingText field.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.center;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowPermissionLogger;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CenterFloatingView extends DragFloatingWindow {

    private View rootView;

    private View fullLayout;
    private LittleFloatingView halfView;
    private TextView timeView;
    private ImageView iconView;

    public CenterFloatingView(Context context) {
        super(context);
        rootView = createRootView();
        // Runs before the lookups below, which search contentView for their children.
        setContentView(rootView);
        findViews();
        initTimeView();
        initHalfView();
        // setSize
        int size =
                this.context.getResources().getDimensionPixelSize(R.dimen.durec_float_center_size);
        setWidth(size);
        setHeight(size);
    }

    private void findViews() {
        fullLayout = contentView.findViewById(R.id.durec_float_center_layout_full);
        iconView = (ImageView) contentView.findViewById(R.id.durec_float_center_iconview);
    }

    private void initTimeView() {
        timeView = (TextView) contentView.findViewById(R.id.durec_float_record_time);
        // Starts the time text at the formatted value of a zero duration.
        dismissBubble();
    }

    private void initHalfView() {
        halfView = (LittleFloatingView) contentView.findViewById(R.id.durec_float_center_layout_half);
        halfView.setVisibility(View.INVISIBLE);
    }

    public void dismissBubble() {
        timeView.setText(TimeUtils.formatDurationShort(0));
    }

    public void reportMove() {
        // reportMove and updatePosition swap which of the icon and the time text is visible;
        // exactly one of them is shown after either call.
        iconView.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.VISIBLE);
    }

    public void updatePosition() {
        iconView.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected TouchFrameLayout createContainer(Context context) {
        return new CenterContentView(this.context);
    }

    public View getRootView() {
        return rootView;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        rootView.setOnClickListener(listener);
    }

    private View createRootView() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.durec_float_window_center_view, null);
        rootView.setBackgroundColor(0x00001000);
        rootView.setClickable(true);
        return rootView;
    }

    public void showLittleView() {
        contentView.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.INVISIBLE);
        halfView.setVisibility(View.VISIBLE);
        // The little view takes the window's current rotation.
        halfView.setRotation(super.getRotation());
        setLayoutNoLimits(0);
        show();
    }

    public void minimizeToEdge() {
        // Full scale and a zero offset are restored first, so repeated calls always shrink from 1
        // instead of compounding the scale.
        showCenterView();
        Point p = computeEdgePoint();
        fullLayout.setPivotX(p.x);
        fullLayout.setPivotY(p.y);
        float scale = 0.8f;
        fullLayout.animate().scaleX(scale).scaleY(scale).setDuration(200).start();
        // Offsets the layout by minus a fifth of the width; for a width of 100 the offset is -20.
        setLayoutNoLimits((int)(-getWidth() * 0.2f));
    }

    // Pivot on the middle of the edge the window sits at
    private Point computeEdgePoint() {
        Point p = new Point();
        // An edge value outside 0 to 3 leaves the point at (0, 0), the top-left corner.
        switch (getEdge()) {
            case 0:
                p.x = getWidth() / 2;
                p.y = 0;
                break;
            case 1:
                p.x = 0;
                p.y = getHeight() / 2;
                break;
            case 2:
                p.x = getWidth();
                p.y = getHeight() / 2;
                break;
            case 3:
                p.x = getWidth() / 2;
                p.y = getHeight();
                break;
        }
        return p;
    }

    public void showCenterView() {
        contentView.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.VISIBLE);
        // 重置 minimizeToEdge 留下的缩放
        fullLayout.setScaleX(1f);
        fullLayout.setScaleY(1f);
        halfView.setVisibility(View.INVISIBLE);
        setLayoutNoLimits(0);
        show();
    }

    /**
     * True while the little form is displayed, because showLittleView makes halfView visible and
     * showCenterView hides it.
     */
    public boolean isLittleVisible() {
        return halfView.getVisibility() == View.VISIBLE;
    }

    public boolean isTouchable() {
        return contentView.isClickable();
    }

    public void setTouchable(boolean touchable) {
        contentView.setClickable(touchable);
    }

    public boolean isWindowShown() {
        return contentView.isShown();
    }

    public void setWindowVisibility(int visibility) {
        contentView.setVisibility(visibility);
    }

    public void postWindowDelayed(Runnable runnable, int delayMillis) {
        contentView.postDelayed(runnable, delayMillis);
    }

    private class CenterContentView extends TouchFrameLayout {

        public CenterContentView(Context context) {
            super(context);
            // A FrameLayout with no background skips draw by default; clearing willNotDraw makes
            // draw, and so the draw log below, run whenever the view is drawn.
            setWillNotDraw(false);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            FloatingWindowPermissionLogger.logOnDraw();
        }
    }

    public ViewPropertyAnimator animateWindow() {
        return contentView.animate();
    }

    public void setWindowAlpha(float alpha) {
        contentView.setAlpha(alpha);
    }

    public float getWindowAlpha() {
        return contentView.getAlpha();
    }

    @Override
    protected void onShown() {
        super.onShown();
        ReportUtils.reportKeyValue("record_details", "record_show", null);
        FloatingWindowPermissionLogger.logAttach();
    }

    /**
     * Text captured when blinking starts; a non-null value means blinking is on, and blinkTask
     * stops reposting once it is cleared.
     */
    private CharSequence pendingText = null;
    // Toggles the time text on and off every 500 ms while blinking
    private Runnable blinkTask = new Runnable() {
        // Persists across blink sessions, so a new session may begin by showing the text or by
        // blanking it.
        boolean visible = false;
        @Override
        public void run() {
            if (pendingText != null) {
                visible = !visible;
                timeView.setText(visible ? pendingText : "");
                contentView.postDelayed(this, 500);
            }
        }
    };

    public void setBlinking(boolean blink) {
        if (blink) {
            if (pendingText == null) {
                // Captured only on the first call, so calling again mid-blink does not capture a
                // blanked text.
                pendingText = timeView.getText();
            }
            // Removing before posting keeps a single chain of blinkTask running; two chains would
            // toggle twice per period.
            contentView.removeCallbacks(blinkTask);
            contentView.post(blinkTask);
        } else {
            pendingText = null;
            contentView.removeCallbacks(blinkTask);
        }
    }

    public void updateTime(long duration, boolean forceShow) {
        // Without forceShow, the text changes only while the window is showing and the time text
        // is visible; otherwise the call does nothing.
        if (forceShow) {
            timeView.setText(TimeUtils.formatDurationShort(duration));
        } else if (isShowing()) {
            if (timeView.getVisibility() == View.VISIBLE) {
                timeView.setText(TimeUtils.formatDurationShort(duration));
            }
        }
    }

    @Override
    protected String getTag() {
        return "悬浮窗母圈";
    }
}
