/*
 * Creates and binds live-video rows for LiveFeedAdapter, which registers it under view type 1. The
 * untyped bind casts the holder and data to LiveVideoViewHolder and LiveVideoInfo, so items of
 * that type must carry LiveVideoInfo data.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.feed.LiveVideoViewHolder;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

class FeedAdapterDelegate implements ItemDelegate {

    @Override
    public void bind(RecyclerView.ViewHolder vh, Object data, int position) {
        bindFeedViewHolder((LiveVideoViewHolder)vh, (LiveVideoInfo)data, position);
    }

    @Override
    public RecyclerView.ViewHolder  createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createFeedViewHolder(inflater, parent);
    }

    public LiveVideoViewHolder createFeedViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.durec_live_video_feed_item, parent, false);
        // setClickSource returns the holder itself, so the holder tagged with click source 1 is
        // returned directly.
        return new LiveVideoViewHolder(view).setClickSource(1);
    }

    /**
     * Unlike the banner delegate, this delegate passes the adapter position through to the holder.
     */
    public void bindFeedViewHolder(LiveVideoViewHolder vh, LiveVideoInfo data, final int position) {
        vh.bind(data, position);
    }

}
