/*
 * Base holder for picker tiles. ViewHolderFactory passes in the adapter, modes and listeners
 * through chained setters, and bind stores the current item and its index. A tap on the tile is
 * routed by mode. Preview mode reports a plain click, and long-click mode hands the item to the
 * long-click listener. Otherwise the item's selection is toggled in the adapter, but only if the
 * select listener allows it. Subclasses add their own views and override bind and hideCheckbox.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.RequestManager;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.MediaAdapter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;

public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected MediaItem item;
    protected MediaAdapter.OnItemClickListener itemClickListener;
    protected MediaAdapter.OnItemLongClickListener itemLongClickListener;
    protected MediaAdapter.OnSelectListener selectListener;
    protected MediaAdapter adapter;
    protected boolean previewMode;
    protected boolean longClickMode;
    protected int maxSelectable;
    /**
     * Index within the current folder's items, already shifted past the header by
     * MediaAdapter.onBindViewHolder, so it can differ from the adapter position.
     */
    protected int position;

    protected RequestManager requestManager;

    public MediaViewHolder setAdapter(MediaAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public MediaViewHolder setLongClickMode(boolean longClickMode) {
        this.longClickMode = longClickMode;
        return this;
    }

    public MediaViewHolder setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
        return this;
    }

    public MediaViewHolder setMaxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    public MediaViewHolder setItemClickListener(MediaAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    public MediaViewHolder setItemLongClickListener(MediaAdapter.OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
        return this;
    }

    public MediaViewHolder setSelectListener(MediaAdapter.OnSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public MediaViewHolder setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
        return this;
    }

    public MediaViewHolder(View itemView) {
        super(itemView);
        // Subclasses may register this same listener on other child views, which is why onClick
        // checks which view was tapped.
        itemView.setOnClickListener(this);
    }

    public void bind(MediaItem item, int position) {
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {
            // Preview mode wins when both preview and long-click mode are set.
            if (previewMode) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            } else if (longClickMode) {
	            if (itemLongClickListener != null) {
		            itemLongClickListener.onItemLongClick(position, item);
	            }
            } else if (selectListener != null && selectListener.canSelect(item.getName(), adapter.isSelected(item), adapter.getSelectedItems())) {
                adapter.toggleSelection(item);
                // A full refresh keeps the order numbers on all selected tiles up to date.
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Does nothing by default; ImageViewHolder overrides it.
     */
    public void hideCheckbox() {
    }
}
