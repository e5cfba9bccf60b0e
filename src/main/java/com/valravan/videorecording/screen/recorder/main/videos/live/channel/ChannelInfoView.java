/*
 * Shows a channel header: a blurred copy of the avatar as background, the avatar itself, an owner
 * badge, the name, a subscriber count, and subscribe and donate buttons. A caller pushes a
 * ChannelInfo through setChannelInfo, which fills every part and then hands off to
 * updateSubscribeState and updateDonateButton. Those two can also be called later on their own to
 * refresh just the buttons and the count. Taps on the two buttons go through onClick to an
 * optional ButtonClickListener. A subscribe tap puts the button into a disabled loading state that
 * lasts until the caller reports the new state through updateSubscribeState or setChannelInfo.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.channel;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.BlurTransformation;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.DonateInfo;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ChannelInfoView extends FrameLayout implements View.OnClickListener {
    private ImageView avatarBlurBg;
    private ImageView avatarIcon;
    private View identityIcon;
    private TextView channelName;
    private TextView subscriberCount;

    private View subscribeButton;
    private TextView subscribeButtonText;
    private ImageView subscribeButtonIcon;
    private ProgressBar subscribeLoading;
    private View donateButton;

    /**
     * May stay null; taps then only change this view's own state, so a subscribe tap leaves the
     * button stuck loading.
     */
    private ButtonClickListener clickListener;

    public ChannelInfoView(Context context) {
        this(context, null);
    }

    public ChannelInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates the header layout with this view as parent, so bindViews can find the children
        // by id right after.
        inflate(context, R.layout.durec_channel_info_header_layout, this);
        bindViews();
    }

    private void bindViews() {
        avatarIcon = (ImageView) findViewById(R.id.channel_avatar_icon);
        avatarBlurBg = (ImageView) findViewById(R.id.channel_avatar_blur_bg);
        identityIcon = findViewById(R.id.channel_identity_v_icon);
        channelName = (TextView) findViewById(R.id.channel_name);
        subscriberCount = (TextView) findViewById(R.id.subscribe_count);
        subscribeButton = findViewById(R.id.subscribe_btn);
        subscribeButtonText = (TextView) findViewById(R.id.subscribe_btn_text);
        subscribeButtonIcon = (ImageView) findViewById(R.id.subscribe_btn_icon);
        donateButton = findViewById(R.id.donate_btn);
        subscribeLoading = (ProgressBar) findViewById(R.id.sub_loading);

        // The count and both buttons start hidden, so nothing half-filled shows before
        // setChannelInfo supplies data.
        subscriberCount.setVisibility(View.GONE);
        subscribeButton.setVisibility(View.GONE);
        donateButton.setVisibility(View.GONE);

        subscribeButton.setOnClickListener(this);
        donateButton.setOnClickListener(this);
    }

    public void setChannelInfo(ChannelInfo channelInfo) {
        Context context = getContext();
        // The same avatar URL is loaded twice: here blurred for the background, below unchanged
        // for the round icon. Both fall back to the default icon while loading or on error.
        RecorderGlide.with(context)
                .load(channelInfo.avatarUrl)
                .error(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_default_icon_big)
                .placeholder(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_default_icon_big)
                .dontAnimate()
                .transform(new BlurTransformation(context, 2, 7))
                .into(avatarBlurBg);

        RecorderGlide.with(context).load(channelInfo.avatarUrl)
                .placeholder(R.drawable.durec_live_default_icon_big)
                .error(R.drawable.durec_live_default_icon_big)
                .into(avatarIcon);

        identityIcon.setVisibility(channelInfo.isOwner() ? VISIBLE : GONE);
        channelName.setText(channelInfo.channelName);
        // The text set here is replaced by updateSubscribeState below, which clamps negative
        // counts, so that method decides what finally shows.
        if (channelInfo.subscribeHide) {
            subscriberCount.setVisibility(GONE);
        } else {
            subscriberCount.setText(context.getString(
                    R.string.durec_number_subscriber, String.valueOf(channelInfo.subscribeCount)));
            subscriberCount.setVisibility(VISIBLE);
        }
        updateSubscribeState(channelInfo);
        updateDonateButton(channelInfo.donateInfo);
    }

    public void updateSubscribeState(ChannelInfo channelInfo) {
        updateSubscribeButton(channelInfo);
        updateSubscriberCount(channelInfo);
    }

    public void updateDonateButton(DonateInfo donateInfo) {
        // The donate button shows only when all three hold: info present, donating allowed and a
        // non-empty URL. A null donateInfo simply hides it.
        if (donateInfo == null || !donateInfo.canDonate || TextUtils.isEmpty(donateInfo.url)) {
            donateButton.setVisibility(GONE);
        } else {
            donateButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Swaps the spinner with the icon and label, so exactly one of the two is visible inside the
     * button.
     */
    private void setSubscribeLoading(boolean value) {
        subscribeLoading.setVisibility(value ? VISIBLE : GONE);
        subscribeButtonIcon.setVisibility(value ? GONE : VISIBLE);
        subscribeButtonText.setVisibility(value ? GONE : VISIBLE);
    }

    private void updateSubscribeButton(ChannelInfo channelInfo) {
        // Re-enables the button even when it is about to be hidden, which clears the disabled
        // state a subscribe tap leaves behind.
        subscribeButton.setEnabled(true);
        // A channel viewed by itself gets no subscribe button at all.
        if (channelInfo.isSelf) {
            subscribeButton.setVisibility(GONE);
        } else {
            subscribeButton.setVisibility(VISIBLE);
            subscribeButton.setEnabled(true);
            setSubscribeLoading(false);
            // Setting up the button also turns the spinner off. This is how a finished subscribe
            // request ends the loading state started in onClick.
            if (channelInfo.subscribeState) {
                subscribeButton.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_detail_subscribed_btn_bg);
                subscribeButtonIcon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_detail_subscribe_del_icon);
                subscribeButtonIcon.setAlpha(0.7f);
                subscribeButtonText.setAlpha(0.7f);
                subscribeButtonText.setText(R.string.durec_common_subscribed);
                // The spinner is tinted to match the current button style, so when the next tap
                // shows it, it is gray on the subscribed background and white on the subscribe
                // background.
                subscribeLoading.getIndeterminateDrawable()
                        .setColorFilter(getResources()
                                        .getColor(R.color.text_light_gray),
                                PorterDuff.Mode.SRC_IN);
            } else {
                subscribeButton.setBackgroundResource(R.drawable.durec_live_detail_subscribe_btn_bg);
                subscribeButtonIcon.setImageResource(R.drawable.durec_live_detail_subscribe_add_icon);
                subscribeButtonIcon.setAlpha(1f);
                subscribeButtonText.setAlpha(1f);
                subscribeButtonText.setText(R.string.durec_common_subscribe);
                subscribeLoading.getIndeterminateDrawable()
                        .setColorFilter(getResources()
                                        .getColor(R.color.durec_white),
                                PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateSubscriberCount(ChannelInfo channelInfo) {
        if (channelInfo.subscribeHide) {
            subscriberCount.setVisibility(GONE);
        } else {
            subscriberCount.setVisibility(VISIBLE);
            // Negative counts show as zero: a subscribeCount of -3 displays "0", while 12 displays
            // "12".
            long count = Math.max(0L, channelInfo.subscribeCount);
            subscriberCount.setText(getContext().getString(R.string.durec_number_subscriber, String.valueOf(count)));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.subscribe_btn) {
            // Shows the spinner and disables the button before notifying the listener, so repeated
            // taps cannot send a second request while the first is pending.
            setSubscribeLoading(true);
            subscribeButton.setEnabled(false);
            if (clickListener != null) {
                clickListener.onSubscribeClick();
            }
        } else if (id == R.id.donate_btn) {
            if (clickListener != null) {
                clickListener.onDonateClick();
            }
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops callbacks without affecting the button
     * states.
     */
    public void setOnButtonClickListener(ButtonClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ButtonClickListener {
        void onSubscribeClick();

        void onDonateClick();
    }
}
