/*
 * Shows one selectable image thumbnail in the picker grid and toggles its selection when the order
 * badge is tapped. bind first lets the base class store the item and position. It then asks the
 * adapter whether the item is selected and where it sits in the selection, and loads the picture
 * through the shared Glide request manager. A badge tap asks the select listener before toggling
 * and refreshing the adapter. Taps on the rest of the tile are handled by MediaViewHolder.onClick.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

class ImageViewHolder extends MediaViewHolder {

    protected ImageView thumbnail;
    protected TextView orderText;

    /**
     * Selection state as of the last bind; onClick passes this cached value to canSelect.
     */
    private boolean selected;

    public ImageViewHolder(View itemView) {
        super(itemView);
        thumbnail = (ImageView) itemView.findViewById(R.id.iv_photo);
        orderText = (TextView) itemView.findViewById(R.id.v_selected);

        orderText.setOnClickListener(this);
    }

    @Override
    public void hideCheckbox() {
        // The badge is hidden only in long-click mode; ViewHolderFactory calls this once, after
        // all modes have been set.
        if (longClickMode) {
            orderText.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(MediaItem item, int position) {
        super.bind(item, position);

        selected = adapter.isSelected(item);
        if (selected) {
            // The order number is 1-based, so the second item picked shows "2".
            int order = adapter.indexOfItem(item) + 1;
            orderText.setText(String.valueOf(order));
        } else {
            orderText.setText("");
        }
        orderText.setSelected(selected);
        thumbnail.setSelected(selected);

        String path = item.getName();
        // With an empty name no load is started, and the thumbnail is left as it was.
        if (!TextUtils.isEmpty(path)) {
            // Both override sizes read the thumbnail width resource, so the decoded image is
            // square and centre-cropped. The placeholder shows while loading and also on error.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(itemView.getContext().getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_picker_thumbnail_width),
                            itemView.getContext().getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_picker_thumbnail_width))
                    .placeholder(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_picture_placeholder)
                    .error(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_picture_placeholder);
	        requestManager
	                .load(path)
	                .apply(options)
	                .into(thumbnail);
        }
    }

    @Override
    public void onClick(View v) {
        // The base handler only acts when v is itemView, so a badge tap passes through it
        // untouched.
        super.onClick(v);
        if (v == orderText) {
            boolean canSelect = true;
            if (selectListener != null) {
                // Without a select listener every toggle is allowed.
                canSelect = selectListener.canSelect(item.getName(), selected, adapter.getSelectedItems());
            }
            if (canSelect) {
                adapter.toggleSelection(item);
                // The whole list is refreshed because removing one item shifts the order numbers
                // of every item selected after it.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
