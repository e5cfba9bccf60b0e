/*
 * Holds a list of watermark items and shows each one as a RecyclerView row, using one row layout
 * for text items and another for image items. getItemViewType maps an item's class to a view type.
 * The factories registered under that number inflate the layout and build the matching holder.
 * Binding hands the item and the current listener to the holder, which wires the row's delete and
 * edit views to that listener.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize;

import android.support.v7.appcompat.R;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screenrecorder.RecorderGlide;

import java.io.File;
import java.util.List;
import java.util.Objects;

class WatermarkAdapter extends RecyclerView.Adapter {


    /**
     * Builds the holder for one view type. The adapter looks the factory up by the view-type
     * number, so adding a layout means registering a factory and returning its number from
     * getItemViewType.
     */
    interface HolderFactory{
        ItemHolder create(ViewGroup parent);
    }
    class TextHolderFactory implements HolderFactory {

        @Override
        public ItemHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_watermark_item, parent, false);
            return new TextHolder(view);
        }
    }
    class ImageHolderFactory implements HolderFactory {

        @Override
        public ItemHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_watermark_add_item, parent, false);
            return new ImageHolder(view);
        }
    }

    /**
     * Keys must match the numbers returned by getItemViewType: 0 is text and 1 is image.
     */
    private SparseArray<HolderFactory> factories = new SparseArray<>();
    /**
     * The caller's list is stored by reference. getItemCount and bindHolder read it live, so the
     * caller must tell the RecyclerView about any change to it.
     */
    private final List<WatermarkItem> items;

    /**
     * May be null. The holders check for null before calling it, so clicks on rows do nothing
     * until a listener is set.
     */
    private ItemListener listener;

    public WatermarkAdapter(List<WatermarkItem> items) {
        Objects.requireNonNull(items);
        this.items = items;
        registerFactories();
    }

    private void registerFactories() {
        factories.put(0, new TextHolderFactory());
        factories.put(1, new ImageHolderFactory());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        // SparseArray.get returns null for a key with no factory, so an unregistered view type
        // fails here with a NullPointerException.
        return factories.get(viewType).create(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createHolder, so it is an ItemHolder.
        bindHolder((ItemHolder) holder, position);
    }

    public void bindHolder(ItemHolder holder, int position) {
        // This is a raw call, so the generic item type is not checked. It works because
        // getItemViewType sends a TextItemInfo to type 0, which is a TextHolder expecting a
        // TextItemInfo, and an ImageItemInfo to type 1, which is an ImageHolder.
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemViewType(int position) {
        WatermarkItem info = items.get(position);
        // Any WatermarkItem subclass other than these two throws, so new item kinds need a branch
        // here and a factory.
        if (info instanceof TextItemInfo) {
            return 0;
        } else if (info instanceof ImageItemInfo) {
            return 1;
        } else {
            throw new RuntimeException("no this type");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Subclasses override bind and must call super.bind so that the delete and edit clicks are
     * wired. Both views must exist in each row layout, or findViewById returns null.
     */
    public static abstract class ItemHolder<T extends WatermarkItem> extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView) {
            super(itemView);
        }

        /**
         * The listener and item are captured when the row is bound. A listener set later through
         * setListener reaches a row only after that row is bound again.
         */
        public void bind(T item, ItemListener listener) {
            itemView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.delete)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(item);
                    }
                }
            });

            itemView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.edit)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEdit(item);
                    }
                }
            });
        }
    }

    interface ItemListener {
        void onEdit(WatermarkItem item);

        void onDelete(WatermarkItem item);
    }

    class TextHolder extends ItemHolder<TextItemInfo> {

        private final TextView textView;

        public TextHolder(View itemView) {
            super(itemView);
            // The view is looked up once per holder, not on every bind.
            textView = (TextView) itemView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.text);
        }

        @Override
        public void bind(TextItemInfo item, ItemListener listener) {
            super.bind(item, listener);
            textView.setText(item.text);
        }
    }

    class ImageHolder extends ItemHolder<ImageItemInfo> {

        private final ImageView thumbView;
        private final TextView nameView;

        public ImageHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.thumb);
            nameView = (TextView) itemView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.name);
        }

        @Override
        public void bind(ImageItemInfo item, ItemListener listener) {
            super.bind(item, listener);
            File file = new File(item.path);
            // Glide loads the thumbnail asynchronously from the stored path.
            RecorderGlide.with(thumbView).load(item.path).into(thumbView);
            // The label is the last path segment, for example "/sdcard/a/logo.png" shows
            // "logo.png".
            nameView.setText(file.getName());
        }

    }

    /**
     * Affects only rows bound after this call.
     */
    public void setListener(ItemListener listener) {
        this.listener = listener;
    }
}
