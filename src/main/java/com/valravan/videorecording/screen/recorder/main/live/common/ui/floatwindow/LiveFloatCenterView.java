/*
 * Floating window for a live session. It shows a center button with an app icon or an avatar, a
 * running time text, and a half marker whose drawable follows a status code. The time text only
 * updates while displayState is 0 and the text is visible; with blinking on, it is blanked for
 * three of every six updates. Once showAvatar runs, the shrink and restore paths rescale the
 * avatar card differently from the icon path. showHalfView, showCenter and restoreFromHalf each
 * set displayState back to 0 before calling the base window's show, and the snapping paths then
 * call snapToEdge.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.floatwindow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowPermissionLogger;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.ReplaceGlideCacheKey;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class LiveFloatCenterView extends DragFloatingWindow {

    private static final String TAG = "LiveFloatCenterView";

    private View centerLayout;              //中间大view
    private View halfLayout;                //半隐藏状态view
    private ImageView halfImageView;
    private ImageView iconView;
    private ImageView avatarView;           //头像，显示时遮盖iconView

    private boolean avatarShown = false;     //是否已切换成avatar展示
    private TextView liveTimeText;
    private View rootView;
    private CardView cardView;               //头像外层的CardView
    /**
     * When true, updateTime blanks the text on some of its calls. blinkCounter counts those calls
     * and setBlinking resets it to 0.
     */
    private boolean blinking;
    private long blinkCounter;
    /**
     * The frame that wraps the root view and takes the touches.
     */
    private TouchFrameLayout containerView;
    /**
     * 0 while the window rests; another value while it is dragged, when the time text is left alone.
     */
    private int displayState;
    /**
     * Starts at 1, so a first setStatus(1) leaves the half icon as the layout set it.
     */
    private int status = 1;

    public LiveFloatCenterView(Context context) {
        super(context);

        rootView = createRootView();
        setContentView(rootView);

        //center layout
        bindCenterViews();
        //between center & half
        bindTimeViews();
        //half layout
        bindHalfViews();

        // Width and height both come from durec_float_center_size, so the window is square.
        int totalCenterLayoutSize = this.context.getResources().getDimensionPixelSize(R.dimen.durec_float_center_size);
        setWidth(totalCenterLayoutSize);
        setHeight(totalCenterLayoutSize);

    }

    private void bindCenterViews() {
        // Lookups go through containerView, which createContainer must have assigned before the
        // constructor gets here.
        centerLayout = containerView.findViewById(R.id.durec_livefloat_center_layout_full);
        iconView = (ImageView) containerView.findViewById(R.id.durec_livefloat_center_iconview);
        avatarView = (ImageView) containerView.findViewById(R.id.durec_livefloat_center_avatar_icon);
        cardView = (CardView) containerView.findViewById(R.id.durec_livefloat_center_cardView);
    }

    /**
     * Once called, avatarShown stays true and switches showTime, hideTime, shrinkToHalf
     * and restoreFromHalf to their avatar branches.
     */
    public void showAvatar(String avatarUrl, int defaultIcon) {
        avatarShown = true;
        avatarView.setVisibility(View.VISIBLE);
        // The current image is captured before any load so it can serve as the placeholder,
        // letting a new URL replace an old avatar without flashing the default icon.
        Drawable oldDrawable = avatarView.getDrawable();
        iconView.setVisibility(View.INVISIBLE);
        // Zero padding while the avatar rests; showTime sets 2dp and hideTime sets zero again.
        cardView.setContentPadding(0,0,0,0);
        // A null or empty URL skips loading and shows defaultIcon directly.
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarView.setImageResource(defaultIcon);
            return;
        }
        // Glide mixes the signature into its cache key, so the key here also depends on the URL.
        if (oldDrawable != null) {
            RecorderGlide.with(context)
                    .load(avatarUrl)
                    .placeholder(oldDrawable)
                    .signature(new ReplaceGlideCacheKey(avatarUrl))
                    .error(defaultIcon)
                    .into(avatarView);
        } else {
            RecorderGlide.with(context)
                    .load(avatarUrl)
                    .placeholder(defaultIcon)
                    .error(defaultIcon)
                    .into(avatarView);
        }
    }

    private void bindTimeViews() {
        liveTimeText = (TextView) containerView.findViewById(R.id.durec_livefloat_live_time);
        // The text starts at a zero duration, as formatted by formatDurationShort.
        resetTime();
    }

    private void bindHalfViews() {
        halfLayout = containerView.findViewById(R.id.durec_livefloat_center_layout_half);
        // The half layout stays hidden until showHalfView.
        halfLayout.setVisibility(View.INVISIBLE);
        halfImageView = (ImageView) containerView.findViewById(R.id.durec_livefloat_half_imageview);
    }

    public void resetTime() {
        liveTimeText.setText(TimeUtils.formatDurationShort(0L));
    }

    /**
     * While moving, the icon and avatar are hidden and the time text shown. The avatar card gets
     * 2dp padding. hideTime undoes this.
     */
    public void showTime() {
        if (avatarShown) {
            // scale is a padding in pixels for 2dp; at density 3.0 that is 6px on each side.
            int scale = dpToPx(2);
            cardView.setContentPadding(scale, scale, scale, scale);
        }
        iconView.setVisibility(View.INVISIBLE);
        avatarView.setVisibility(View.INVISIBLE);

        liveTimeText.setVisibility(View.VISIBLE);
    }

    public void hideTime() {
        if (avatarShown) {
            cardView.setContentPadding(0,0,0,0);
            avatarView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
        }

        // The text is cleared as well as hidden, so a later showTime shows a blank until
        // updateTime writes a value.
        liveTimeText.setText("");
        liveTimeText.setVisibility(View.INVISIBLE);
    }


    //直播中计时
    public void updateTime(long millis) {
        // Calls are dropped while displayState is not 0 and while hideTime keeps the text hidden,
        // so callers may keep calling this on every tick.
        if (!isReady() || liveTimeText == null || liveTimeText.getVisibility() != View.VISIBLE) {
            return;
        }
        // 闪烁模式下，时间文字每3次更新交替隐藏和显示
        if (blinking) {
            // Counter values 0, 1 and 2 show the time, 3, 4 and 5 blank it, and 6 shows it again.
            // The counter only advances on calls that pass the check above.
            if (blinkCounter % 6 >= 3) {
                liveTimeText.setText("");
            } else {
                liveTimeText.setText(TimeUtils.formatDurationShort(millis));
            }
            blinkCounter++;
        } else {
            liveTimeText.setText(TimeUtils.formatDurationShort(millis));
        }
    }

    public View getRootView() {
        return rootView;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        rootView.setOnClickListener(listener);
    }

    private View createRootView() {
        LayoutInflater mInflater = LayoutInflater.from(context);
        final View rootView = mInflater.inflate(R.layout.durec_livefloat_window_center_view, null);
        rootView.setBackgroundColor(0x00001000);
        // The root is clickable from the start, so it consumes taps even before setOnClickListener
        // attaches a listener.
        rootView.setClickable(true);
        return rootView;
    }

    @Override
    protected TouchFrameLayout createContainer(Context context) {
        // The visibility, alpha, touch, post and animator helpers below all act on this container,
        // so they affect the whole content, both the center and half layouts.
        containerView = new CenterContentView(context);
        return containerView;
    }

    public void setDisplayState(int displayState) {
        this.displayState = displayState;
    }

    public boolean isReady() {
        return displayState == 0;
    }

    public void showHalfView() {
        containerView.setVisibility(View.VISIBLE);
        centerLayout.setVisibility(View.INVISIBLE);
        halfLayout.setVisibility(View.VISIBLE);
        // The half marker takes the window's getRotation value; onScreenOrientationChanged
        // refreshes it after the window moves.
        halfLayout.setRotation(getRotation());

        setDisplayState(0);
        show();
    }

    public void shrinkToHalf() {
        // With an avatar, resetScale first restores the center to scale 1; it is then pivoted at
        // the current edge and animated down to 0.8 over 200 ms. Without an avatar,
        // showCenterSnapped sets 0.8 at once. Neither branch shows halfLayout.
        if (avatarShown) {
            resetScale();
            Point pivotPos = getEdgePivot();
            centerLayout.setPivotX(pivotPos.x);
            centerLayout.setPivotY(pivotPos.y);
            centerLayout.animate().scaleX(0.8f).scaleY(0.8f).setDuration(200).start();
            setDisplayState(0);
            snapToEdge();
        } else {
            showCenterSnapped();
        }
    }

    public void showCenterSnapped() {
        showCenter(true, true);
    }

    public void showCenter(boolean snap, boolean needPivot) {
        containerView.setVisibility(View.VISIBLE);
        centerLayout.setVisibility(View.VISIBLE);

        // An edge pivot keeps that side of the view fixed while scaling. Otherwise the pivot is
        // the middle: a 150px-wide window pivots at x 75, by integer division.
        if (needPivot) {
            Point pivotPos = getEdgePivot();
            centerLayout.setPivotX(pivotPos.x);
            centerLayout.setPivotY(pivotPos.y);
        } else {
            centerLayout.setPivotX(getWidth() / 2);
            centerLayout.setPivotY(getHeight() / 2);
        }

        // The scale is set without animation, so on this path the center is always shown at 0.8.
        centerLayout.setScaleX(0.8f);
        centerLayout.setScaleY(0.8f);
        halfLayout.setVisibility(View.INVISIBLE);

        setDisplayState(0);
        show();

        if (snap) {
            setDisplayState(0);
            snapToEdge();
        }
    }

    public void setBlinking(boolean blinking){
        this.blinking = blinking;
        blinkCounter = 0;
    }

    /**
     * Edge 1 pivots at the left middle, 2 at the right middle, 0 at the top center and 3 at the
     * bottom center. For a 120x120 window, edge 2 gives (120, 60). Any other edge value leaves the
     * point at (0, 0).
     */
    private Point getEdgePivot() {
        Point pivotPos = new Point();
        int edge = getEdge();
        switch (edge) {
            case 1:
                pivotPos.x = 0;
                pivotPos.y = getHeight() / 2;
                break;
            case 2:
                pivotPos.x = getWidth();
                pivotPos.y = getHeight() / 2;
                break;
            case 0:
                pivotPos.x = getWidth() / 2;
                pivotPos.y = 0;
                break;
            case 3:
                pivotPos.x = getWidth() / 2;
                pivotPos.y = getHeight();
                break;
            default:
                break;
        }
        return pivotPos;
    }

    public void resetScale() {
        // Passing false means the non-avatar branch uses the edge pivot.
        restoreFromHalf(false);
    }

    public void restoreFromHalf(boolean noPivot) {
        // The avatar branch scales to 1 around whatever pivot is set. The non-avatar branch hands
        // off to showCenter without snapping, which scales to 0.8.
        if (avatarShown) {
            containerView.setVisibility(View.VISIBLE);
            centerLayout.setVisibility(View.VISIBLE);

            centerLayout.setScaleX(1);
            centerLayout.setScaleY(1);

            halfLayout.setVisibility(View.INVISIBLE);

            setDisplayState(0);
            show();

        } else {
            showCenter(false, !noPivot);
        }
    }

    public void setStatus(int status) {
        // The icon is only redrawn when the value changes; the new status is stored after that.
        if (status != this.status) {
            updateStatusIcon(status);
        }
        this.status = status;
    }

    private void updateStatusIcon(int newStatus) {
        // 1 selects the green half drawable and 2 the yellow one; 3 and any other value select
        // red. Each choice is logged.
        switch (newStatus){
            case 1:
                halfImageView.setImageResource(R.drawable.durec_livefloat_half_green);
                Logger.info(TAG, "float status good");
                break;
            case 2:
                halfImageView.setImageResource(R.drawable.durec_livefloat_half_yellow);
                Logger.info(TAG, "float status bad");
                break;
            case 3:
                halfImageView.setImageResource(R.drawable.durec_livefloat_half_red);
                Logger.info(TAG, "float status nodata");

                break;
            default:
                halfImageView.setImageResource(R.drawable.durec_livefloat_half_red);
                Logger.info(TAG, "float status default");

                break;
        }
    }


    private int dpToPx(float value) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies by the display density: 2dp at density 2.625 gives 5.25,
        // rounded to 5px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics));
    }

    class CenterContentView extends TouchFrameLayout {

        public CenterContentView(Context context) {
            super(context);
            // ViewGroups skip their own drawing by default. Turning that off makes draw run for
            // this container, so each draw is logged.
            setWillNotDraw(false);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            FloatingWindowPermissionLogger.logOnDraw();
        }
    }

    public boolean isHalfShown() {
        return halfLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isTouchable() {
        // Touchability is simply the container's clickable flag.
        return containerView.isClickable();
    }

    public void setTouchable(boolean touchable) {
        containerView.setClickable(touchable);
    }

    public boolean isCenterShown() {
        // isShown is true only when the container and all its ancestors are visible and it is
        // attached to a window.
        return containerView.isShown();
    }

    public void setCenterVisibility(int visibility) {
        containerView.setVisibility(visibility);
    }

    public void postDelayed(Runnable runnable, int delay) {
        containerView.postDelayed(runnable, delay);
    }

    public ViewPropertyAnimator getAnimator() {
        return containerView.animate();
    }

    public void setCenterAlpha(float alpha) {
        containerView.setAlpha(alpha);
    }

    public float getCenterAlpha() {
        return containerView.getAlpha();
    }

    @Override
    protected void onShown() {
        super.onShown();
    }

    public void onScreenOrientationChanged(Configuration mConfiguration) {
        Logger.info(TAG, "setScreenOrientation:");
        // The half marker's rotation is updated in the finish callback, after the move to the
        // edge, not at once.
        animateToEdge(new OnFinishedCallback() {
            @Override
            public void onFinished() {
                halfLayout.setRotation(getRotation());
            }
        });
    }

    @Override
    protected String getTag() {
        return "";
    }
}
