/*
 * Binds one live stream or recorded video to a feed row: a 16:9 thumbnail, avatar, title, channel
 * and game names, plus live and broadcaster markers. Tapping the thumbnail reports the click and
 * then opens the detail screen, unless isOnMobileNetwork holds and the static warning flag is
 * still set, in which case a confirmation dialog comes first. Tapping the avatar opens the
 * channel's video list. The caller sets clickSource through a chained setter; it decides whether a
 * show is reported on bind, the click label suffix and the detail request code.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.videos.live.LiveReportHelper;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.channel.ChannelVideosActivity;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.LiveDetailActivity;
import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * 直播、视频 feed 列表项的 ViewHolder
 */
public class LiveVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Static, so it is shared by every holder: once any row's dialog is confirmed, no row shows
     * the dialog again while the process lives.
     */
    private static boolean warnOnMobileData = true;
    private ImageView thumbnail;
    private ViewGroup livingIcon;
    private ImageView broadcasterIcon;
    private ImageView avatar;
    private TextView userName;
    private TextView title;
    private TextView gameName;
    private LiveVideoInfo liveItem;
    private CustomDialog dialog;
    private Context context;
    /**
     * Stays -1 unless set. Only 1 reports a show on bind, and only 0 gives the "streamer" label
     * and request code 10.
     */
    private int clickSource = -1;
    /**
     * Reset on each bind; if a row is rebound before the previous image finishes, the reported
     * duration is measured from the newer bind.
     */
    private long loadStartTime;

    public static LiveVideoViewHolder create(ViewGroup parent) {
        return new LiveVideoViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.durec_live_video_feed_item, parent, false));
    }

    public LiveVideoViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        thumbnail = (ImageView) itemView.findViewById(R.id.live_video_feed_thumbnail);
        thumbnail.setOnClickListener(this);
        int videoWidth = SystemUtils.getRealScreenWidth(context) -
                context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_video_item_spacing);
        // The thumbnail spans the screen width minus the item spacing, at 16:9 with integer
        // division: width 1048 gives 1048 * 9 / 16 = 589.
        int videoHeight = videoWidth * 9 / 16;
        RelativeLayout.LayoutParams thumbnailLp = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        thumbnail.setLayoutParams(thumbnailLp);
        livingIcon = (ViewGroup) itemView.findViewById(R.id.live_video_feed_living_icon);
        userName = (TextView) itemView.findViewById(R.id.live_video_feed_user_name);
        avatar = (ImageView) itemView.findViewById(R.id.live_video_feed_avatar);
        avatar.setOnClickListener(this);
        title = (TextView) itemView.findViewById(R.id.live_video_feed_title);
        gameName = (TextView) itemView.findViewById(R.id.live_video_feed_game_name);
        broadcasterIcon = (ImageView) itemView.findViewById(R.id.live_video_feed_live_broadcaster_icon);
    }

    public void bind(final LiveVideoInfo liveItem, int position) {
        this.liveItem = liveItem;
        livingIcon.setVisibility(liveItem.isLiving ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the icon's space in the layout, unlike the live marker, which is removed
        // with GONE.
        broadcasterIcon.setVisibility(isOwnerIdentity(liveItem.channelInfo.userIdentity) ? View.VISIBLE : View.INVISIBLE);
        loadStartTime = System.currentTimeMillis();
        RecorderGlide.with(context).asBitmap()
                .load(liveItem.videoThumbnails)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target,
                                                boolean isFirstResource) {
                        LiveEvents.trackFeedPicDuration(System.currentTimeMillis() - loadStartTime);

                        // Returning false lets Glide carry on as usual, so the error drawable
                        // still appears after the duration is tracked.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        LiveEvents.trackFeedPicDuration(System.currentTimeMillis() - loadStartTime);
                        return false;
                    }
                })
                .placeholder(R.drawable.durec_live_video_feed_placeholder)
                .error(R.drawable.durec_live_video_feed_placeholder)
                .into(thumbnail);

        RecorderGlide.with(context).asBitmap()
                .load(liveItem.channelInfo.avatarUrl)
                .placeholder(R.drawable.durec_live_default_icon_big)
                .error(R.drawable.durec_live_default_icon_big)
                .into(avatar);

        title.setText(liveItem.videoTitle);
        userName.setText(liveItem.channelInfo.channelName);
        gameName.setText(liveItem.channelInfo.gameName);
        // The adapter position travels on the thumbnail's tag so onClick can report it without
        // holding it in a field.
        thumbnail.setTag(R.id.live_video_feed_click_position, position);
        if (clickSource == 1) {
            LiveReportHelper.reportShow(this.liveItem);
        }
    }

    private boolean isOwnerIdentity(int userIdentity) {
        // Integer division checks the hundreds digit: 250 / 100 = 2 gives true, while 199 gives 1
        // and 300 gives 3, both false.
        return userIdentity / 100 == 2;
    }

    /**
     * Both setters return this so a caller can chain them after create.
     */
    public LiveVideoViewHolder setAvatarEnabled(boolean enabled) {
        avatar.setEnabled(enabled);
        return this;
    }

    public LiveVideoViewHolder setClickSource(int clickSource) {
        this.clickSource = clickSource;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == thumbnail) {
            if (liveItem == null) {
                return;
            }
            // The click is reported before the network check, so it is counted even when the
            // dialog is later cancelled.
            reportClick(liveItem, (Integer) thumbnail.getTag(R.id.live_video_feed_click_position), clickSource);
            if (isOnMobileNetwork(context) && warnOnMobileData) {
                showMobileDataDialog(context);
            } else {
                openDetail();
            }

        } else if (v == avatar) {
            openChannel();
        }
    }

    private void reportClick(LiveVideoInfo videoInfo, int position, int clickSource) {
        // The label reads region_gameId_live-or-video_channelName_position_source, for example
        // region_G_live_C_3_feed.
        String region = DuRecorderApplication.getAppContext().getResources().getString(R.string.durec_current_language);
        StringBuilder tabLabelBuilder = new StringBuilder();
        tabLabelBuilder.append(region).append("_")
                .append(videoInfo.channelInfo.gameId).append("_");
        if (videoInfo.isLiving) {
            tabLabelBuilder.append("live");
        } else {
            tabLabelBuilder.append("video");
        }
        tabLabelBuilder.append("_").append(videoInfo.channelInfo.channelName).append("_")
                .append(position);
        // Every value other than 0, including the default -1 and 1, gets the "feed" suffix.
        if (clickSource == 0) {
            tabLabelBuilder.append("_").append("streamer");
        } else {
            tabLabelBuilder.append("_").append("feed");
        }
        LiveEvents.trackVideoClick(tabLabelBuilder.toString());
        EventReporter.clickLiveFeedItem(videoInfo.videoId, region,
                videoInfo.channelInfo.gameId, videoInfo.isLiving, videoInfo.channelInfo.channelName);
    }

    private void openDetail() {
        Bundle arguments = new Bundle();
        arguments.putParcelable("liveInfo", liveItem);
        // Only clickSource 0 starts the detail screen with request code 10; every other source
        // passes -1.
        int requestCode = clickSource == 0 ? 10 : -1;
        LiveDetailActivity.startWithFrom(context, arguments, requestCode);
    }

    private void openChannel() {
        ChannelVideosActivity.start(context, liveItem.channelInfo, liveItem.videoId);
    }

    private boolean isOnMobileNetwork(Context context) {
        // Both tests must hold: a network must be available and its type must equal 4.
        return NetworkUtils.isNetworkAvailable(context, true) &&
                NetworkUtils.getNetworkType(context) == 4;
    }

    private void showMobileDataDialog(Context context) {
        // Built once per holder on first use and then reused, so it keeps the context passed the
        // first time.
        if (dialog == null) {
            View contentView = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
            ImageView emojiIcon = (ImageView) contentView.findViewById(R.id.emoji_icon);
            TextView emojiTitle = (TextView) contentView.findViewById(R.id.emoji_title);
            TextView emojiMessage = (TextView) contentView.findViewById(R.id.emoji_message);
            emojiTitle.setVisibility(View.GONE);
            emojiIcon.setImageResource(R.drawable.durec_emoji_dialog_warn);
            emojiMessage.setText(R.string.durec_mobile_network_watch_video_prompt);
            dialog =  new CustomDialog.CustomDialogBuilder(context)
                    .setCustomView(contentView)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling only logs; the detail screen is not opened and the
                            // warning flag stays set.
                            Logger.info("lvvdhldr" , "cancel......");
                        }
                    })
                    .setPositiveButton(R.string.durec_common_watch, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.info("lvvdhldr" , "positive click......");
                            // The flag is cleared before opening the detail screen so later
                            // thumbnail taps in any row go straight to openDetail.
                            warnOnMobileData = false;
                            openDetail();
                            // Dismisses through the holder's field, which refers to the same
                            // dialog as the callback argument.
                            LiveVideoViewHolder.this.dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.info("lvvdhldr" , "Negative click......");
                            LiveVideoViewHolder.this.dialog.dismiss();
                        }
                    })
                    .create();
        }
        dialog.show();
    }
}
