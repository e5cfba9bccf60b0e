/*
 * A floating window inflated from a layout holding the state icon, the audience count, the comment
 * count and an arrow. Tapping the root view flips expanded, swaps the arrow icon and tells the
 * ExpandListener. Its position comes from LiveToolsPrefs as screen fractions for the current
 * orientation, and it is recomputed on construction, on show and on setPortrait, each time
 * followed by refresh. The window starts untouchable and unfocusable until clearBlockingFlags is
 * called.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.floating;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.status.Status;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Overlay showing live state, audience and comment counts. Tapping toggles an expanded state that
 * is reported to the listener.
 */
public class LiveFloatingMenu extends FloatingWindow{

    private ImageView stateImage;

    private TextView audienceText;

    private View commentLayout;

    private TextView commentText;

    private ImageView extendArrow;

    private View rootView;

    private ExpandListener expandListener;

    /**
     * Chooses which stored rect updatePosition uses; set from the screen in the constructor, and
     * later only by setPortrait.
     */
    private boolean portrait;

    /**
     * Starts collapsed; only a tap on the window changes it, as there is no setter.
     */
    private boolean expanded = false;

    private Status state = Status.GOOD;

    public interface ExpandListener{
        void onExpandChanged(boolean expanded);
    }

    public LiveFloatingMenu(Context context) {
        super(context);
        setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);
        setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        // Orientation is judged from the current screen size. A square screen counts as landscape.
        portrait = SystemUtils.getScreenWidth(this.context) < SystemUtils.getScreenHeight(this.context);
        // createView must run before setContentView and before any setter, since the setters use
        // the views it looks up.
        rootView = createView();
        setContentView(rootView);
        updatePosition();
        // Starts pass-through for touches. clearBlockingFlags removes some of these flags again.
        layoutParams.flags |= (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    private View createView() {
        // Inflated with no parent, so the window sets its own size: wrap content both ways.
        View view = LayoutInflater.from(context).inflate(R.layout.durec_live_panel_floating_window, null);

        stateImage = view.findViewById(R.id.live_state_image_view);
        audienceText = view.findViewById(R.id.live_audience_text);
        commentLayout = view.findViewById(R.id.live_comment_layout);
        commentText = view.findViewById(R.id.live_comment_text);
        extendArrow = view.findViewById(R.id.live_extend_arrow);

        // The whole root view is the tap target, but taps reach it only once clearBlockingFlags
        // has made the window touchable.
        view.setOnClickListener(v -> toggleExpanded());
        return view;
    }

    public void setCommentVisibility(int visibility) {
        commentLayout.setVisibility(visibility);
    }

    public boolean isCommentVisible() {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return commentLayout.getVisibility() == View.VISIBLE;
    }

    public void setArrowVisibility(int visibility) {
        extendArrow.setVisibility(visibility);
    }

    public void setStateImageVisibility(int visibility) {
        stateImage.setVisibility(visibility);
    }

    /**
     * Makes the window receive touches and block input outside it. refresh applies the changed
     * flags.
     */
    public void clearBlockingFlags() {
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        refresh();
    }

    public boolean isInLeftHalf() {
        int screenWidth = SystemUtils.getScreenWidth(DuRecorderApplication.getAppContext());
        float center = screenWidth / 2;
        // Uses the measured width, which is 0 before the first layout, so it judges by the left
        // edge alone until then.
        float xPos = getPositionX() + rootView.getMeasuredWidth() / 2;
        // A centre exactly on the middle counts as left; for example, screen 1080 with x 300 and
        // width 200 gives a centre of 400, which is left.
        if (xPos <= center) {
            return true;
        }
        return false;
    }

    public int getViewHeight() {
        // Both sizes are 0 until the view has been measured by a layout pass.
        return rootView.getMeasuredHeight();
    }

    public int getViewWidth() {
        return rootView.getMeasuredWidth();
    }


    /**
     * The stored rect holds fractions of the screen. Portrait uses the short side for x and
     * landscape uses the long side. Example: left 0.1 on a 1080x2340 portrait screen gives x =
     * 108.
     */
    private void updatePosition() {
        Point screenSize = SystemUtils.getRealDisplaySize(DuRecorderApplication.getAppContext());
        float xPercent;
        float yPercent;
        int positionX;
        int positionY;
        if (portrait) {
            RectF rect = LiveToolsPrefs.getLiveInfoPortRect();
            xPercent = rect.left;
            yPercent = rect.top;
            // Using min and max makes the result the same whichever rotation the display size is
            // reported in; for example, top 0.2 on a 1080x2340 screen gives y = 468.
            positionX = (int) (Math.min(screenSize.x, screenSize.y) * xPercent);
            positionY = (int) (Math.max(screenSize.x, screenSize.y) * yPercent);
        } else {
            RectF rect = LiveToolsPrefs.getLiveInfoLanRect();
            xPercent = rect.left;
            yPercent = rect.top;
            // Landscape swaps the sides: left 0.1 and top 0.2 on that screen give x = 234 and y =
            // 216.
            positionX = (int) (Math.max(screenSize.x, screenSize.y) * xPercent);
            positionY = (int) (Math.min(screenSize.x, screenSize.y) * yPercent);
        }
        setPosition(positionX, positionY);
    }

    /**
     * Negative counts are ignored and the old text is kept.
     */
    public void setAudienceCount(int count) {
        if (count < 0) {
            return;
        }
        audienceText.setText(String.valueOf(count));
    }

    public void setCommentCount(int count) {
        // Same rule as setAudienceCount: a negative count keeps the old text.
        if (count < 0) {
            return;
        }
        commentText.setText(String.valueOf(count));
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        // The position is recomputed from the other orientation's rect, and refresh applies it at
        // once.
        updatePosition();
        refresh();
    }

    @Override
    public void show() {
        // The screen may have rotated or been resized since construction, so the position is
        // recomputed on every show.
        super.show();
        // The position is computed after super.show, and refresh then applies it.
        updatePosition();
        refresh();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The arrow icon changes before the listener is notified, so the listener sees the icon
     * already updated.
     */
    private void toggleExpanded() {
        // The state flips on each tap with no guard, so two quick taps report true and then false.
        expanded = !expanded;
        updateArrowIcon(expanded);
        if (expandListener != null) {
            expandListener.onExpandChanged(expanded);
        }
    }

    private void updateArrowIcon(boolean expanded) {
        int resId;
        if (expanded) {
            resId = R.drawable.durec_live_state_extend_up_arrow;
        } else {
            resId = R.drawable.durec_live_list_select_dir_icon_normal;
        }
        extendArrow.setImageResource(resId);
    }

    public void setExpandListener(ExpandListener expandListener) {
        this.expandListener = expandListener;
    }


    @Override
    protected String getTag() {
        return "LivePanelFloatingWindow";
    }

}
