/*
 * Shows one cloud video card in the video list and handles its open, share and delete taps. The
 * adapter builds the holder and calls bind with each card. bind fills the thumbnail and title,
 * shows the delete button only for deletable items and sets the selection-mode look.
 * setActionListener may supply a delete callback. Each handler reads the item stored by bind, so
 * taps before the first bind do nothing. A check blocks opening in selection mode, while share and
 * delete rely on bind disabling their buttons.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.LocalVideoTracker;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.VideoListAdapter;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CardItem;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CloudVideoCardLoader;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.SignatureUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context context;
    private VideoListAdapter adapter;

    private View container;
    private ImageView thumbView;
    private View thumbCover;
    private TextView titleView;
    private ImageView shareButton;
    private ImageView deleteButton;
    private View itemCover;
    private View itemFrame;

    /**
     * Holds the action used for both opening and sharing; null until bind.
     */
    private CloudVideoCardLoader.CloudVideoCardItem item;
    private VideoListAdapter.HeaderClickListener actionListener;

    public VideoViewHolder(View itemView, VideoListAdapter adapter) {
        super(itemView);
        context = itemView.getContext();
        this.adapter = adapter;
        container = itemView.findViewById(R.id.durec_video_container);
        thumbView = (ImageView) itemView.findViewById(R.id.video_thumb_view);
        thumbCover = itemView.findViewById(R.id.video_thumb_cover);
        titleView = (TextView) itemView.findViewById(R.id.video_title);
        shareButton = (ImageView) itemView.findViewById(R.id.video_share);
        deleteButton = (ImageView) itemView.findViewById(R.id.video_delete);
        itemCover = itemView.findViewById(R.id.video_item_cover);
        itemFrame = itemView.findViewById(R.id.video_item_frame);

        container.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against the three views registered in the
        // constructor.
        if (v == container) {
            onContainerClick();
        } else if (v == shareButton) {
            onShareClick();
        } else if (v == deleteButton) {
            onDeleteClick();
        }
    }

    private void onContainerClick() {
        // An item without an action can't be opened, so the tap is ignored and nothing is logged.
        if (!adapter.isSelectionMode() && item != null && item.action != null) {
            item.action.startActivity(context);
            // Logs the action's data, or its action name when the data is empty.
            LocalVideoTracker.logVidBannerClick(
                    TextUtils.isEmpty(item.action.data) ? item.action.action : item.action.data);
        }
    }

    private void onShareClick() {
        if (item != null && item.action != null) {
            // The shared text is the title, a space and the action data; for example, title "Clip"
            // and data "d" give "Clip d".
            String compressBase = item.title + " " + item.action.data;
            MediaNavigator.shareText(context, compressBase, new ShareDialogHelper.ShareListener() {
                @Override
                public void onShared(String packageName, String target, String source) {
                    // Only a completed share logs, with the chosen package after a fixed prefix;
                    // cancel logs nothing.
                    LocalVideoTracker.logShare("homepage_" + packageName);
                }

                @Override
                public void onCancel() {
                }
            });
            // Written on every tap that reaches shareText, independent of what the listener later
            // reports.
            LocalVideoTracker.logVidBannerShareClick();
        }
    }

    private void onDeleteClick() {
        if (item != null) {
            // Skipped while the holder has no adapter position, as during removal.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // Clears the confirmed flag keyed by a hash of the item's string form, then passes
                // the position to the callback if one is set.
                AppPrefs.setVideoConfirmed(SignatureUtils.hashString(item.toString()), false);
                if (actionListener != null) {
                    actionListener.onHeaderClick(position);
                }
            }
        }
    }


    public void bind(CardItem data, int position) {
        // The card data must be a CloudVideoCardItem, or the cast throws.
        item = (CloudVideoCardLoader.CloudVideoCardItem) data.getData();

        if (item.canDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        RecorderGlide.with(context)
                .load(item.thumbUrl)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(thumbView);

        titleView.setText(item.title);
        // Every toggled view is set in both branches because holders are reused across cards and
        // modes.
        if (adapter.isSelectionMode()) {
            itemCover.setBackgroundColor(context.getResources()
                    .getColor(R.color.durec_cloud_video_item_disabled_color));
            thumbCover.setVisibility(View.VISIBLE);
            itemFrame.setVisibility(View.GONE);
            titleView.setEnabled(false);
            shareButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            itemCover.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_local_video_item_cover_bg);
            thumbCover.setVisibility(View.GONE);
            itemFrame.setVisibility(View.VISIBLE);
            titleView.setEnabled(true);
            shareButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
        // Logged on each bind, including rebinds of the same card.
        LocalVideoTracker.logStoredCardSource(data, "vid_banner_show");
    }

    public void setActionListener(VideoListAdapter.HeaderClickListener actionListener) {
        this.actionListener = actionListener;
    }
}
