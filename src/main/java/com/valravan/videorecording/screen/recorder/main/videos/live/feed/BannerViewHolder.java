/*
 * Shows one banner image in a recycler list and sends a tap on the row to the banner's jump URL.
 * bind stores the item and loads its thumbnail, using one placeholder drawable both while loading
 * and on failure; the click listener set in the constructor reads that stored item.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.feed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveBannerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.base.router.RouteRegistry;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class BannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView bannerImage;
    /**
     * Stays null until the first bind, so a tap before any bind is ignored by onClick.
     */
    private LiveBannerInfo item;

    public BannerViewHolder(View itemView) {
        super(itemView);
        bannerImage = (ImageView) itemView.findViewById(R.id.banner_image);
        itemView.setOnClickListener(this);
    }

    public void bind(LiveBannerInfo liveBannerInfo) {
        item = liveBannerInfo;
        RecorderGlide.with(itemView.getContext())
                .load(liveBannerInfo.thumbUrl)
                .placeholder(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_video_feed_placeholder)
                .error(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_video_feed_placeholder)
                .into(bannerImage);
    }

    @Override
    public void onClick(View v) {
        if (item != null) {
            // The route is taken before the click is tracked, and both use the item from the
            // latest bind, not the row position.
            RouteRegistry.getInstance().route(itemView.getContext(), item.jumpUrl);

            LiveEvents.trackBannerClick(item.name);
        }
    }
}
