/*
 * Draws a switch from a track view and a thumb view inflated into this frame. A click on either
 * toggles the state unless a ClickInterceptor consumes it or the view is disabled. The thumb's
 * horizontal translation is 0 when unchecked and thumbTravel when checked, and thumbTravel is only
 * known after layout. The track and thumb backgrounds swap between normal and checked drawables.
 * User clicks animate and notify the OnCheckedChangeListener, while setChecked jumps without
 * animation and without notifying.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * A lovely switch button.
 */
public class DuSwitchButton extends FrameLayout implements View.OnClickListener {
    private View track;
    private View thumb;

    private boolean checked;
    /**
     * Distance in pixels from the unchecked to the checked thumb position. It is 0 until the first
     * layout, which makes both thumb-moving methods return early.
     */
    private float thumbTravel;
    /**
     * The last started animation, kept so that a new state change can cancel it.
     */
    private ObjectAnimator animator;

    private OnCheckedChangeListener checkedListener;
    private ClickInterceptor clickInterceptor;

    public DuSwitchButton(Context context) {
        this(context, null);
    }

    public DuSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(this.getContext());
        final View view = inflater.inflate(R.layout.durec_switch_btn_layout, null);
        track = view.findViewById(R.id.durec_switch_track);
        thumb = view.findViewById(R.id.durec_switch_thumb);

        // Both the thumb and the frame route to onClick, so a tap anywhere on the switch toggles
        // it.
        thumb.setOnClickListener(this);
        setOnClickListener(this);

        // The layout was inflated without a parent, so it appears on screen only through this
        // addView.
        addView(view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Init start point. If don't init here, we can't get view width when "initViews()" is executing.
        thumbTravel = getWidth() - thumb.getWidth();
        // Only the checked state is repaired here, because a setChecked(true) made before layout
        // could not move the thumb.
        if (thumbTravel != 0 && checked) {
            thumb.setTranslationX(thumbTravel);
            setSwitchResource(checked);
        }
    }

    public void setClickInterceptor(ClickInterceptor interceptor) {
        clickInterceptor = interceptor;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.checkedListener = onCheckedChangeListener;
    }

    @Override
    public void onClick(View v) {
        // The interceptor sees the current state and runs before the enabled check, so it is
        // consulted even while the switch is disabled. Returning true cancels the toggle.
        if (clickInterceptor != null) {
            if (clickInterceptor.intercept(checked)) {
                return;
            }
        }
        if (isEnabled()) {
            updateChecked(!checked, true);
        }
    }

    private void updateChecked(boolean newValue, boolean animation) {
        // A request for the current state does nothing, so neither the listener nor any redraw
        // fires.
        if (checked == newValue) {
            return;
        }
        // Cancelling a running animation stops two animators from driving the thumb at once.
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
        if (animation) {
            animateThumb(newValue);
            if (checkedListener != null) {
                // Because of the early return, !checked equals newValue here. The listener runs
                // before the field is updated, so getCheckStatus() inside the callback still
                // returns the old state.
                checkedListener.onCheckedChanged(this, !checked);
            }
        } else {
            setThumbToCheckedState(newValue);
            // On this path the backgrounds change even when thumbTravel is 0; onLayout later moves
            // the thumb if the state is checked.
            setSwitchResource(newValue);
        }

        checked = newValue;
    }

    public void setChecked(boolean checked) {
        updateChecked(checked, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Mirrored to the thumb because it has its own click listener, so both views need the same
        // enabled and clickable state.
        thumb.setEnabled(enabled);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        thumb.setClickable(clickable);
    }

    public boolean getCheckStatus() {
        return this.checked;
    }

    private void animateThumb(final boolean checked) {
        // With thumbTravel 0 this returns before any animator is made, so a click before layout
        // changes neither the position nor the backgrounds.
        if (thumbTravel == 0) {
            return;
        }
        float end = checked ? thumbTravel : 0;
        animator = ObjectAnimator.ofFloat(thumb, TRANSLATION_X, end);
        animator.setDuration(250);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                applySwitchResource(DuSwitchButton.this, checked);
            }
        });
        animator.start();
    }

    private void setThumbToCheckedState(boolean checked) {
        if (thumbTravel == 0) {
            return;
        }
        float end = checked ? thumbTravel : 0;
        thumb.setTranslationX(end);
    }

    static void applySwitchResource(final DuSwitchButton switchButton, boolean checked) {
        switchButton.setSwitchResource(checked);
    }

    private void setSwitchResource(boolean checked) {
        track.setBackgroundResource(checked ? R.drawable.durec_switch_btn_track_checked : R.drawable.durec_switch_btn_track_normal);
        thumb.setBackgroundResource(checked ? R.drawable.durec_switch_btn_thumb_checked : R.drawable.durec_switch_btn_thumb_normal);
    }

    public static interface OnCheckedChangeListener {
        public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked);
    }

    /**
     * Return true to swallow the click. isChecked is the state before the toggle would happen.
     */
    public static interface ClickInterceptor {
        public boolean intercept(boolean isChecked);
    }
}
