/*
 * RecyclerView adapter for the picker grid. It lists the current folder's items and can put one
 * extra tile in front. When hasHeader is set, position 0 has view type -1 and position p shows
 * item p-1; otherwise position p shows item p. Each item's view type is its media type code.
 * onCreateViewHolder sends -1 to FooterViewHolder and every other type to ViewHolderFactory. Modes
 * and listeners are copied into each holder when it is created, so holders created earlier keep
 * the values they had at that time.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidnetworking.R;
import com.bumptech.glide.RequestManager;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter.FooterViewHolder;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter.MediaViewHolder;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter.ViewHolderFactory;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.List;

public class MediaAdapter extends BaseMediaAdapter<RecyclerView.ViewHolder> {

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnSelectListener selectListener;
    private OnFooterClickListener footerClickListener;

    private boolean hasHeader;
    private boolean previewMode = false;
    private boolean longClickMode = false;

    private int maxSelectable;

    private RequestManager requestManager;

    public MediaAdapter(Context context, List<MediaBucket> folders, RequestManager requestManager) {
        // Keeps the caller's list itself rather than a copy.
        this.folders = folders;
        this.requestManager = requestManager;
    }

    public MediaAdapter(Context context, List<MediaBucket> folders, List<MediaItem> selectedItems, RequestManager requestManager) {
        this(context, folders, requestManager);
        // The caller's list becomes the selection list, so every toggle changes that list
        // directly.
        this.selectedItems = selectedItems;
    }

    public void setHasHeader(boolean hasHeader) {
        // Changes the item count, the view type at position 0, and the mapping from positions to
        // items.
        this.hasHeader = hasHeader;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setLongClickMode(boolean longClickMode) {
        this.longClickMode = longClickMode;
    }

    public void setMaxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -1 is the view type of the extra item shown at position 0 when hasHeader is set
        if (viewType == -1) {
            // Inflated with a null root, like the layouts in ViewHolderFactory.
            View footer = LayoutInflater.from(parent.getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_picker_footer_item, null);
            return new FooterViewHolder(footer, footerClickListener);
        }
        return new ViewHolderFactory.Builder()
                .setAdapter(this)
                .setRequestManager(requestManager)
                .setParent(parent)
                .setViewType(viewType)
                .setMaxSelectable(maxSelectable)
                .setLongClickMode(longClickMode)
                .setPreviewMode(previewMode)
                .setItemClickListener(itemClickListener)
                .setSelectListener(selectListener)
                .setItemLongClickListener(itemLongClickListener)
                .build();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header tile is skipped because FooterViewHolder has no bind.
        if (getItemViewType(position) != -1) {
            if (hasHeader) {
                // For example, with a header, adapter position 3 binds item 2 of the current
                // folder.
                position -= 1;
            }
            MediaItem item = (MediaItem) folders.get(currentFolderIndex).getItems().get(position);
            ((MediaViewHolder) holder).bind(item, position);
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        // A null or empty folder list gives a count of 0, or 1 with a header; getItemViewType and
        // onBindViewHolder have no such check.
        if (folders != null && folders.size() > 0) {
            size = folders.get(currentFolderIndex).getItems().size();
        }
        return hasHeader ? size + 1 : size;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeader && position == 0) {
            // Only the front tile gets -1, and only when hasHeader is set.
            return -1;
        }
        if (hasHeader) {
            position -= 1;
        }
        // Same position shift as in onBindViewHolder, so the view type always describes the item
        // that will be bound.
        MediaItem item = (MediaItem) folders.get(currentFolderIndex).getItems().get(position);
        return item.getMediaType().code;
    }

    /**
     * MediaViewHolder calls this from a tap on the tile while long-click mode is on.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(int position, MediaItem item);
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    /**
     * Receives the item's name, whether it is currently selected, and the live selection list;
     * returning false blocks both selecting and deselecting.
     */
    public interface OnSelectListener {
        boolean canSelect(String path, boolean selected, List<MediaItem> selectItems);
    }

    /**
     * Called by FooterViewHolder when the front tile is tapped.
     */
    public interface OnFooterClickListener {
        void onFooterClick();
    }

    public void setItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setFooterClickListener(OnFooterClickListener footerClickListener) {
        this.footerClickListener = footerClickListener;
    }

    public void setItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.itemClickListener = mOnItemClickListener;
    }

}
