/*
 * Player control overlay that inflates a layout into itself and wires its play, seek, full-screen,
 * back and navigation views to callbacks set by the owning player. The player pushes state in
 * through setPlaying, updateProgress and the time setters, and receives user actions through the
 * listeners; each click handled here first goes to the interact listener. Layouts that contain the
 * auto-next tip also get previous and next buttons and a five-second countdown which, when left to
 * run out, asks the video switch listener for the next video. setContentLayout has to run before
 * any setter that touches a bound view.
 */
package com.valravan.videorecording.screen.recorder.main.videos.youtube.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class YouTubeControllerView extends FrameLayout implements View.OnClickListener, BaseController
{
    private ImageView pauseButton, fullScreenButton;
    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private View contentLayout;
    private View.OnClickListener fullScreenClickListener;
    private View.OnClickListener backClickListener;
    private View.OnClickListener interactListener;
    private View lastButton, nextButton;

    private View playingContainer;
    private View autoNextTipContainer;
    private TextView nextVideoTitleView;
    private ImageView nextVideoThumb;
    private CircleProgressBar countdownProgress;
    private VideoSwitchListener videoSwitchListener;
    private View.OnClickListener autoNextCancelListener;

    /**
     * Shared by the previous and next buttons, so a press of either blocks both for one second.
     */
    private ClickThrottle clickThrottle = new ClickThrottle();

    public YouTubeControllerView(Context context)
    {
        super(context);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        if (contentLayout != null)
        {
            bindViews();
        }
    }

    public interface VideoSwitchListener
    {
        /**
         * next is true for a forward switch. trigger is 1 for the previous button, 2 for the next
         * button, 3 for tapping the countdown ring and 4 when the countdown runs out.
         */
        void onVideoSwitch(boolean next, int trigger);
    }

    public void setContentLayout(int resId)
    {
        // Old children are removed first so that repeated calls do not stack layouts, and the
        // views are then rebound to the new ones.
        removeAllViews();
        inflate(getContext(), resId, this);
        bindViews();
    }

    private void bindViews()
    {
        pauseButton = findViewById(R.id.media_controller_pause);
        fullScreenButton = findViewById(R.id.media_controller_full_screen);
        seekBar = findViewById(R.id.media_controller_progress);
        currentTimeView = findViewById(R.id.media_controller_cur_time);
        totalTimeView = findViewById(R.id.media_controller_total_time);
        playingContainer = findViewById(R.id.media_controller_playing_container);
        autoNextTipContainer = findViewById(R.id.media_controller_auto_next_tip_container);

        // Navigation and countdown views are looked up only when the layout has the auto-next tip
        // container. Otherwise they stay null, and the auto-next methods return early on the null
        // container.
        if (autoNextTipContainer != null)
        {
            countdownProgress = findViewById(R.id.media_controller_countdown_progress);
            lastButton = findViewById(R.id.media_controller_last);
            nextButton = findViewById(R.id.media_controller_next);
            nextVideoTitleView = findViewById(R.id.next_video_title);
            nextVideoThumb = findViewById(R.id.next_video_thumb);

            lastButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
            countdownProgress.setOnClickListener(this);
            findViewById(R.id.media_controller_cancel_btn).setOnClickListener(this);

            // Consumes every touch on the tip so that it does not reach the controls underneath.
            autoNextTipContainer.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
        }

        fullScreenButton.setOnClickListener(this);
        findViewById(R.id.media_controller_back).setOnClickListener(this);

        // Progress is kept in thousandths of the duration; see updateProgress.
        seekBar.setMax(1000);
    }

    @Override
    public void setPlaying(boolean isPlaying)
    {
        pauseButton.setImageResource(isPlaying ? R.drawable.durec_media_controller_pause_selector :
                R.drawable.durec_media_controller_play_selector);
    }

    public void setFullScreenIcon(boolean isFullScreen)
    {
        fullScreenButton.setImageResource(isFullScreen ? R.drawable.durec_youtube_player_full_screen_reverse_selector :
                R.drawable.durec_youtube_player_full_screen_selector);
    }

    public void setPlayButtonVisible(boolean visible)
    {
        pauseButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPlayClickListener(OnClickListener listener)
    {
        pauseButton.setOnClickListener(listener);
    }

    public void setFullscreenClickListener(OnClickListener listener)
    {
        fullScreenClickListener = listener;
    }

    public boolean show()
    {
        setVisibility(VISIBLE);
        return true;
    }

    public boolean hide()
    {
        setVisibility(GONE);
        return true;
    }

    public void setOnVideoSwitchListener(VideoSwitchListener listener)
    {
        this.videoSwitchListener = listener;
    }

    public void setOnAutoNextCancelClickListener(OnClickListener listener)
    {
        this.autoNextCancelListener = listener;
    }

    @Override
    public void setDurationTime(String value)
    {
        totalTimeView.setText(value);
    }

    @Override
    public void setCurrentTime(String value)
    {
        currentTimeView.setText(value);
    }

    @Override
    public void updateProgress(int currentMills, int durationMills)
    {
        int progress = 0;
        // Maps playback time to the 0..1000 seek range, so 30000 of 120000 ms gives 250. A zero or
        // negative time or duration gives 0, which also avoids dividing by zero.
        if (currentMills > 0 && durationMills > 0)
        {
            progress = (int) ((1f * currentMills / durationMills) * 1000);
        }
        seekBar.setProgress(progress);
    }

    public void setNavigationVisible(boolean last, boolean next)
    {
        if (autoNextTipContainer != null)
        {
            lastButton.setVisibility(last ? VISIBLE : GONE);
            nextButton.setVisibility(next ? VISIBLE : GONE);
        }
    }

    public void showAutoNextTip(String nextTitle, String thumbUrl)
    {
        if (autoNextTipContainer == null)
        {
            return;
        }
        // Hides the playing controls, resets the ring to 0 of 5000 and loads the next title and
        // thumbnail (black while loading or on failure), then starts the countdown.
        playingContainer.setVisibility(GONE);
        countdownProgress.setProgress(0);
        countdownProgress.setMax(5000);
        nextVideoTitleView.setText(nextTitle);
        RecorderGlide.with(getContext()).load(thumbUrl)
                .placeholder(R.color.durec_black)
                .error(R.color.durec_black)
                .into(nextVideoThumb);
        autoNextTipContainer.setVisibility(VISIBLE);
        postDelayed(autoNextCountdown, 20);
    }

    public void hideAutoNextTip()
    {
        if (autoNextTipContainer == null)
        {
            return;
        }
        playingContainer.setVisibility(VISIBLE);
        autoNextTipContainer.setVisibility(GONE);
        // Cancels a pending countdown tick so that the countdown stops along with the tip.
        removeCallbacks(autoNextCountdown);
    }

    private Runnable autoNextCountdown = new Runnable()
    {
        @Override
        public void run()
        {
            if (autoNextTipContainer == null)
            {
                return;
            }
            // Each tick adds 20 to the ring and reposts itself after 20 ms, so 5000 is reached
            // after 250 ticks, about five seconds. A tick that finds the tip hidden ends the
            // chain.
            float progress = countdownProgress.getProgress();
            if (autoNextTipContainer.getVisibility() != VISIBLE)
            {
                return;
            }
            // Reaching 5000 (setProgress keeps a value equal to max) fires a forward switch with
            // trigger 4 and closes the tip.
            if (progress >= 5000)
            {
                if (videoSwitchListener != null)
                {
                    videoSwitchListener.onVideoSwitch(true, 4);
                }
                hideAutoNextTip();
            }
            else
            {
                countdownProgress.setProgress(progress + 20);
                postDelayed(this, 20);
            }
        }
    };

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener)
    {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    @Override
    public void setControllerButtonsEnabled(boolean value)
    {
        pauseButton.setEnabled(value);
        seekBar.setEnabled(value);
    }

    public void setOnBackClickListener(OnClickListener listener)
    {
        backClickListener = listener;
    }

    public void setInteractListener(OnClickListener listener)
    {
        this.interactListener = listener;
    }

    protected void notifyInteract(View v)
    {
        if (interactListener != null)
        {
            interactListener.onClick(v);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Hiding on detach removes the posted countdown so that it cannot fire for a view that has
        // left the window.
        hideAutoNextTip();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // A back key release goes to the back listener with a null view and is consumed; without a
        // listener, the event is dispatched normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP)
        {
            if (backClickListener != null)
            {
                backClickListener.onClick(null);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v)
    {
        // Called before the switch, so the interact listener hears about every click routed here,
        // including throttled ones.
        notifyInteract(v);
        switch (v.getId()) {
            case R.id.media_controller_last:
                // The throttle is checked first, so a previous press still uses up the one-second
                // window when no switch listener is set.
                if (clickThrottle.tryClick() && videoSwitchListener != null) {
                    videoSwitchListener.onVideoSwitch(false, 1);
                }
                break;
            case R.id.media_controller_next:
                // A next press that passes the throttle switches forward and closes the auto-next
                // tip; a press inside the window does neither.
                if (clickThrottle.tryClick()) {
                    if (videoSwitchListener != null) {
                        videoSwitchListener.onVideoSwitch(true, 2);
                    }
                    hideAutoNextTip();
                }
                break;
            // Tapping the countdown ring skips the rest of the wait and is not throttled.
            case R.id.media_controller_countdown_progress:
                if (videoSwitchListener != null)
                {
                    videoSwitchListener.onVideoSwitch(true, 3);
                }
                hideAutoNextTip();
                break;
            case R.id.media_controller_full_screen:
                if (fullScreenClickListener != null)
                {
                    fullScreenClickListener.onClick(v);
                }
                break;
            case R.id.media_controller_back:
                if (backClickListener != null)
                {
                    backClickListener.onClick(v);
                }
                break;
            // Cancel notifies its listener and then closes the tip, which also stops the
            // countdown.
            case R.id.media_controller_cancel_btn:
                if (autoNextCancelListener != null)
                {
                    autoNextCancelListener.onClick(v);
                }
                hideAutoNextTip();
                break;
        }
    }

    private class ClickThrottle {
        private static final long CLICK_LIMIT_PERIOD = 1000;
        private long lastClickTime = -1;

        private boolean tryClick() {
            long now = System.currentTimeMillis();
            // The first click always passes, and later ones pass only 1000 ms or more after the
            // last accepted one; clicks at 0, 400 and 1000 ms give true, false, true.
            if (lastClickTime == -1 || (now - lastClickTime >= CLICK_LIMIT_PERIOD)) {
                lastClickTime = now;
                return true;
            }
            return false;
        }
    }
}
