/*
 * Shows the entry card that opens the video feed screen. bind stores the card's item and loads its
 * thumbnail, with a placeholder for both loading and failure. It also sets fixed title and
 * description strings and switches the cover, frame and text enabled state by the adapter's
 * selection mode. A tap on the container starts the feed activity, but only outside selection mode
 * and after a bind.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.videos.adapter.VideoListAdapter;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CardItem;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.FeedEntranceCardLoader;
import com.valravan.videorecording.screen.recorder.main.videos.feed.VideoFeedActivity;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class FeedEntryViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private Context context;
    private VideoListAdapter adapter;
    private View container;
    private ImageView thumbView;
    private View thumbCover;
    private TextView titleView;
    private TextView descView;
    private View itemCover;
    private View itemFrame;

    /**
     * Only its thumbnail URL is read; the click handler uses it just as a sign that bind has run.
     */
    private FeedEntranceCardLoader.FeedEntranceCardItem item;

    public FeedEntryViewHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);

        context = itemView.getContext();
        this.adapter = adapter;
        container = itemView.findViewById(R.id.feed_container);
        thumbView = (ImageView) itemView.findViewById(R.id.feed_thumb_view);
        thumbCover = itemView.findViewById(R.id.feed_thumb_cover);
        titleView = (TextView) itemView.findViewById(R.id.feed_title);
        descView = (TextView) itemView.findViewById(R.id.feed_desc);
        itemCover = itemView.findViewById(R.id.feed_item_cover);
        itemFrame = itemView.findViewById(R.id.feed_item_frame);

        container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == container) {
            onFeedClick();
        }
    }

    private void onFeedClick() {
        // In selection mode the tap has no effect, and bind greys the card at the same time.
        if (!adapter.isSelectionMode() && item != null) {
            VideoFeedActivity.start(context, "homePage");
        }
    }

    public void bind(CardItem data, int position) {
        // Throws if the card's data is not a FeedEntranceCardItem, so the adapter must pair this
        // holder with that kind of card.
        this.item = (FeedEntranceCardLoader.FeedEntranceCardItem) data.getData();
        RecorderGlide.with(context)
                .load(item.thumbUrl)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(thumbView);
        // The text is the same for every entry card; only the thumbnail comes from the item.
        titleView.setText(context.getString(R.string.durec_feed_entrance_card_title));
        descView.setText(context.getString(R.string.durec_feed_entrance_card_desc));

        // Both branches set every toggled view, so a reused holder carries no state over from its
        // previous card or mode.
        if (adapter.isSelectionMode()) {
            itemCover.setBackgroundColor(context.getResources()
                    .getColor(R.color.durec_cloud_video_item_disabled_color));
            thumbCover.setVisibility(View.VISIBLE);
            itemFrame.setVisibility(View.GONE);
            titleView.setEnabled(false);
            descView.setEnabled(false);
        } else {
            itemCover.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_local_video_item_cover_bg);
            thumbCover.setVisibility(View.GONE);
            itemFrame.setVisibility(View.VISIBLE);
            titleView.setEnabled(true);
            descView.setEnabled(true);
        }
    }
}
