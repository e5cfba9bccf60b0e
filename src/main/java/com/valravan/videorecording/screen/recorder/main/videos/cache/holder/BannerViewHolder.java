/*
 * Shows one image banner card in the video list and turns its taps into actions. The adapter
 * creates the holder, then calls bind with each card to load the thumbnail, show or hide the
 * delete button and grey the card in selection mode. setActionListener supplies the callback used
 * on delete. Both click handlers do nothing while the adapter is in selection mode, or before the
 * first bind, since only bind sets item.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.LocalVideoTracker;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.VideoListAdapter;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CardItem;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CloudImageCardLoader;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.SignatureUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class BannerViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private Context context;
    private VideoListAdapter adapter;
    private View container;
    private ImageView thumbView;
    private View thumbCover;
    private ImageView deleteButton;
    private View itemCover;

    /**
     * Set by bind from the card's data; it is null until then, which both click handlers check.
     */
    private CloudImageCardLoader.CloudImageCardItem item;
    /**
     * Called with the adapter position when delete is tapped; if it is never set, delete only
     * updates the preference.
     */
    private VideoListAdapter.HeaderClickListener actionListener;

    public BannerViewHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);

        context = itemView.getContext();
        this.adapter = adapter;
        container = itemView.findViewById(R.id.image_card_container);
        thumbView = (ImageView) itemView.findViewById(R.id.image_card_image);
        thumbCover = itemView.findViewById(R.id.image_cover);
        deleteButton = (ImageView) itemView.findViewById(R.id.image_card_delete);
        itemCover = itemView.findViewById(R.id.image_item_cover);

        container.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both views, so the clicked view is told apart by identity.
        if (v == container) {
            onContainerClick();
        } else if (v == deleteButton) {
            onDeleteClick();
        }
    }

    private void onContainerClick() {
        if (!adapter.isSelectionMode() && item != null) {
            CommonIntentFactory.ActionData action = item.jumpAction;
            CommonIntentFactory.ActionData actionData = item.sendAction;
            // With neither action there is nothing to run or log.
            if (action == null && actionData == null) {
                return;
            }
            // Both actions may run on one tap, and the log string joins their parts: a jump action
            // with empty data and action "open", plus a send action with data "x", gives "openx".
            StringBuilder logListBuilder = new StringBuilder();
            if (action != null) {
                action.startActivity(context);
                logListBuilder.append(TextUtils.isEmpty(action.data) ? action.action : action.data);
            }
            if (actionData != null) {
                actionData.sendBroadcast(context);
                logListBuilder.append(actionData.data);
            }
            LocalVideoTracker.logPicBannerClick(logListBuilder.toString());
        }
    }

    private void onDeleteClick() {
        if (!adapter.isSelectionMode() && item != null) {
            // This is NO_POSITION while the item is being removed or a layout is pending, and the
            // tap is then dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // Marks this card as not confirmed under a key hashed from the item's string form,
                // before the listener is told the position.
                AppPrefs.setVideoConfirmed(SignatureUtils.
                        hashString(item.toString()), false);
                if (actionListener != null) {
                    actionListener.onHeaderClick(position);
                }
            }
        }
    }

    public void bind(CardItem data, int position) {
        // The adapter must pass a card whose data is a CloudImageCardItem; any other type fails
        // the cast, and null data fails on the next line.
        item = (CloudImageCardLoader.CloudImageCardItem) data.getData();
        if (item.canDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        RecorderGlide.with(context).load(item.thumbUrl)
                .placeholder(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_video_feed_placeholder)
                .error(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_video_feed_placeholder)
                .into(thumbView);

        // Selection mode shows the thumbnail cover, a disabled-colour background and a disabled
        // delete button. The else branch restores all three, which matters because holders are
        // reused.
        if (adapter.isSelectionMode()) {
            thumbCover.setVisibility(View.VISIBLE);
            itemCover.setBackgroundColor(context.getResources()
                    .getColor(R.color.durec_cloud_video_item_disabled_color));
            deleteButton.setEnabled(false);
        } else {
            thumbCover.setVisibility(View.GONE);
            itemCover.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_local_video_item_cover_bg);
            deleteButton.setEnabled(true);
        }


        // Runs on every bind, so a card scrolled back into view is logged again.
        LocalVideoTracker.logStoredCardSource(data, "pic_banner_show");
        EventReporter.showHomeBanner();
    }

    public void setActionListener(VideoListAdapter.HeaderClickListener actionListener) {
        this.actionListener = actionListener;
    }
}
