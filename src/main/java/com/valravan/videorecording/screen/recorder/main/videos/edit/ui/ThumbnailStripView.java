/*
 * A horizontal RecyclerView of thumbnails with a blank item at each end. The adapter reports the
 * binder's snippet count plus two; the first and last positions are plain coloured views half the
 * strip's measured width, which lets the first thumbnail's left edge and the last thumbnail's
 * right edge reach the strip's middle. Middle positions are ImageViews showing a placeholder image
 * and are passed to the ThumbnailBinder with their adapter position, so the first thumbnail
 * arrives as position 1.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ThumbnailStripView extends RecyclerView {

    /**
     * Applied only when placeholder views are created; views that already exist keep their colour.
     */
    private int emptyViewColor = 0;
    /**
     * 0 means thumbnails are sized 16:9 from the strip height.
     */
    private int itemWidth = 0;

    public ThumbnailStripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private ThumbnailAdapter adapter;

    private void setup() {
        adapter = new ThumbnailAdapter();
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        setAnimation(null);
    }

    private ThumbnailBinder decorator;

    public void setDecoration(ThumbnailBinder decorator) {
        this.decorator = decorator;
    }

    public void setEmptyViewColor(int emptyViewColor) {
        this.emptyViewColor = emptyViewColor;
    }

    /**
     * Triggers a full rebind; 0 restores the 16:9 width.
     */
    public void setItemWidth(int width) {
        this.itemWidth = width;
        adapter.notifyDataSetChanged();
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    class ThumbnailAdapter extends RecyclerView.Adapter {
        ///////////////////////////////////////////////////////////////////////////
        // overrides
        ///////////////////////////////////////////////////////////////////////////

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 is a blank end item and 2 is a thumbnail; both read the strip's measured
            // size, which is 0 before the first measure.
            RecyclerView.ViewHolder holder = null;
            if (viewType == 1) {
                View emptyView = new View(parent.getContext());
                emptyView.setBackgroundColor(emptyViewColor);
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                emptyView.setLayoutParams(new ViewGroup.LayoutParams(width / 2, height));
                holder = new PlaceholderHolder(emptyView);
            } else if (viewType == 2) {
                ImageView imageView = new ImageView(parent.getContext());
                imageView.setImageResource(R.drawable.durec_local_video_placeholder);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int height = getMeasuredHeight();
                // e.g. a strip 90 px tall gives thumbnails 160 px wide.
                int width = height * 16 / 9;
                if (itemWidth != 0)
                    width = itemWidth;
                imageView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                ThumbnailHolder thumbnailHolder = new ThumbnailHolder(imageView);
                holder = thumbnailHolder;
                thumbnailHolder.imageView = imageView;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Blank end items have nothing to bind.
            if (getItemViewType(position) == 2) {
                ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
                if (decorator != null) {
                    decorator.bindThumbnail(thumbnailHolder, position);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Without a binder only the two blank end items exist.
            if (decorator == null)
                return 2;
            return decorator.getSnippetCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == getItemCount() - 1)
                return 1;
            else
                return 2;
        }
    }

    public static class ThumbnailHolder extends RecyclerView.ViewHolder {

        public ThumbnailHolder(View itemView) {
            super(itemView);
        }

        public ImageView imageView;
        public int boundPosition = -1;

    }

    public static class PlaceholderHolder extends RecyclerView.ViewHolder {

        public PlaceholderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Supplies the thumbnail count and fills each thumbnail holder; snippetPosition is the adapter
     * position including the leading blank item.
     */
    public interface ThumbnailBinder {

        public int getSnippetCount();

        public void bindThumbnail(ThumbnailHolder holder, int snippetPosition);
    }
}
