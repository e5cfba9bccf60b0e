/*
 * Creates and binds banner rows for LiveFeedAdapter, which registers it under view type 3. The
 * untyped ItemDelegate methods cast the holder and data to BannerViewHolder and LiveBannerInfo, so
 * items of that type must carry LiveBannerInfo data.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveBannerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.feed.BannerViewHolder;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

class BannerAdapterDelegate implements ItemDelegate {

    @Override
    public void bind(RecyclerView.ViewHolder vh, Object data, int position) {
        bindBannerViewHolder((BannerViewHolder)vh, (LiveBannerInfo)data, position);
    }

    @Override
    public RecyclerView.ViewHolder  createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createBannerViewHolder(inflater, parent);
    }

    public BannerViewHolder createBannerViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.durec_live_feed_banner_item, parent, false);
        return new BannerViewHolder(view);
    }

    /**
     * position is accepted but not passed on; the holder binds from the banner data alone.
     */
    public void bindBannerViewHolder(BannerViewHolder vh, LiveBannerInfo data, final int position) {
        vh.bind(data);
    }

}
