/*
 * Binds one video grid cell: a thumbnail loaded through the inherited requestManager, the video
 * path as its name, a short duration, and a badge showing the item's 1-based selection order.
 * Tapping the badge asks selectListener, if one is set, whether the toggle is allowed, then flips
 * the selection in the adapter. hideCheckbox resizes the thumbnail to the grid width and, in
 * longClickMode, hides the badge.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.VideoItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

class VideoViewHolder extends MediaViewHolder {
    public TextView nameView;
    public TextView durationView;
    public ImageView thumbView;
    public TextView selectedView;
    /**
     * Cached from the adapter in bind; onClick passes it to canSelect as the state before the
     * toggle.
     */
    private boolean selected;

    public VideoViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.durec_video_name);
        durationView = (TextView) itemView.findViewById(R.id.durec_video_duration);
        thumbView = (ImageView) itemView.findViewById(R.id.durec_video_thumb);
        selectedView = (TextView) itemView.findViewById(R.id.durec_video_selected);
        selectedView.setOnClickListener(this);
    }

    @Override
    public void hideCheckbox() {
        // The thumbnail is resized on every call, whether or not the badge is hidden.
        resizeThumb(itemView.getContext());
        if (longClickMode) {
            selectedView.setVisibility(View.GONE);
        }
    }

    // Fits the thumbnail to the grid column width, keeping its aspect ratio
    private void resizeThumb(Context context) {
        int screenWidth = SystemUtils.getScreenWidth(DuRecorderApplication.getAppContext());
        int imageWidth = context.getResources().getDimensionPixelSize(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_picker_thumbnail_width);
        int imageHeight = context.getResources().getDimensionPixelSize(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_picker_video_thumbnail_height);

        int margin = context.getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);
        // maxSelectable serves as the column count here and must be positive. For a 1080 px
        // screen, maxSelectable 3 and a 10 px margin: (1080 - 4*10) / 3 = 346 px wide.
        int imageActualWidth = (screenWidth - (maxSelectable + 1) * margin) / maxSelectable;
        // Multiplying before dividing keeps integer precision: a 300x200 base size at width 346
        // gives 200*346/300 = 230 px high.
        int imageActualHeight = imageHeight * imageActualWidth / imageWidth;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
        layoutParams.width = imageActualWidth;
        layoutParams.height = imageActualHeight;
        thumbView.setLayoutParams(layoutParams);
    }

    @Override
    public void bind(MediaItem item, int position) {
        super.bind(item, position);
        selected = adapter.isSelected(this.item);

        if (selected) {
            // The badge shows position in the selection list plus one, so the first selected video
            // shows "1".
            selectedView.setText(String.valueOf(adapter.indexOfItem(this.item) + 1));
        } else {
            selectedView.setText("");
        }

        selectedView.setSelected(selected);
        thumbView.setSelected(selected);

        String imagePath = item.getName();
        if (!TextUtils.isEmpty(imagePath)) {
            RequestOptions requestOptions = new RequestOptions().centerCrop()
                    .override(itemView.getContext().getResources().getDimensionPixelOffset(
                            com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_picker_thumbnail_width), itemView
                            .getContext().getResources().getDimensionPixelOffset(
                                    com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_picker_video_thumbnail_height))
                    .placeholder(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_local_video_placeholder)
                    .error(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_local_video_placeholder);
            // The thumbnail, name and duration are only set when the item's name is non-empty.
            requestManager.load(imagePath).apply(requestOptions).into(thumbView);
            nameView.setText(((VideoItem) item).getPath());
            durationView.setText(TimeUtils.formatDurationShort(((VideoItem) item).getDuration()));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == selectedView) {
            boolean canSelected = true;
            if (selectListener != null) {
                canSelected = selectListener.canSelect(item.getName(), selected, adapter.getSelectedItems());
            }
            if (canSelected) {
                adapter.toggleSelection(item);
                // The whole data set is refreshed because a toggle renumbers the badges of every
                // other selected item, not just this one.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
