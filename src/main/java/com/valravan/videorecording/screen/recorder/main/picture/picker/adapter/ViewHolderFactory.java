/*
 * Creates and configures a picker tile holder for a given view type. The Builder collects the
 * adapter, parent, view type, modes and listeners. build inflates the layout for that type, wraps
 * it in the matching holder, copies every setting onto the holder in one chain, and finally calls
 * hideCheckbox. Only the video and image media type codes produce a holder; any other view type
 * throws.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidnetworking.R;
import com.bumptech.glide.RequestManager;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.MediaAdapter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;

public class ViewHolderFactory {

    /**
     * Every setter returns the builder. parent and viewType must be set before build, because
     * build reads the parent's context and branches on the type.
     */
    public static class Builder {
        private MediaAdapter adapter;
        private ViewGroup parent;
        private int viewType;
        private boolean previewMode;
        private boolean longClickMode;
        private int maxSelectable;
	    private MediaAdapter.OnItemClickListener itemClickListener;
	    private MediaAdapter.OnItemLongClickListener itemLongClickListener;
        private MediaAdapter.OnSelectListener selectListener;

        private RequestManager requestManager;

        public Builder setAdapter(MediaAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setParent(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        public Builder setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public Builder setMaxSelectable(int maxSelectable) {
            this.maxSelectable = maxSelectable;
            return this;
        }

        public Builder setLongClickMode(boolean longClickMode) {
            this.longClickMode = longClickMode;
            return this;
        }

        public Builder setPreviewMode(boolean previewMode) {
            this.previewMode = previewMode;
            return this;
        }

	    public Builder setItemClickListener(MediaAdapter.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
            return this;
        }

	    public Builder setSelectListener(MediaAdapter.OnSelectListener selectListener) {
            this.selectListener = selectListener;
            return this;
        }

	    public Builder setItemLongClickListener(MediaAdapter.OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
            return this;
        }

        public Builder setRequestManager(RequestManager requestManager) {
            this.requestManager = requestManager;
            return this;
        }

        public MediaViewHolder build() {
            // Stays null unless viewType equals one of the two media type codes.
            MediaViewHolder viewHolder = null;
            if (viewType == MediaItem.MediaType.VIDEO.code) {
                // With a null root, LayoutInflater ignores the layout_* attributes on the inflated
                // layout's root view.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_picker_media_item, null);
                viewHolder = new VideoViewHolder(itemView);
            } else if (viewType == MediaItem.MediaType.IMAGE.code) {
                // Whatever layout is inflated here must contain iv_photo and v_selected, because
                // ImageViewHolder looks both up in its constructor.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_picker_footer_item, null);
                viewHolder = new ImageViewHolder(itemView);
            }
            if (viewHolder == null) {
                // The header type -1 would end up here, which is why MediaAdapter handles -1
                // itself before using this builder.
                throw new IllegalArgumentException("viewType is invalid!");
            }
            // hideCheckbox comes last because it reads the longClickMode that is set earlier in
            // this chain.
            viewHolder.setAdapter(adapter)
                    .setRequestManager(requestManager)
	                .setLongClickMode(longClickMode)
                    .setPreviewMode(previewMode)
                    .setMaxSelectable(maxSelectable)
                    .setItemClickListener(itemClickListener)
	                .setItemLongClickListener(itemLongClickListener)
                    .setSelectListener(selectListener)
                    .hideCheckbox();
            return viewHolder;
        }
    }
}
