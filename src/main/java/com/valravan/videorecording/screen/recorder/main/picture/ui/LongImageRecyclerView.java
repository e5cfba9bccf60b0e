/*
 * Builds a vertical list in which every row holds an item view from one provider and, optionally,
 * a middle view from a second provider below it. Callers must use setupAdapter, because the
 * overridden setAdapter and setLayoutManager do nothing. setupAdapter installs a linear layout
 * manager and an EntryAdapter built from the two providers. For each row, the adapter inflates a
 * shared entry layout, puts the providers' views into its containers and binds both with the row's
 * position. After layout it shifts spacing by half the middle view's height, so that view
 * straddles the gap between rows.
 */
package com.valravan.videorecording.screen.recorder.main.picture.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class LongImageRecyclerView extends RecyclerView {

    public LongImageRecyclerView(Context context) {
        this(context,null);
    }

    public LongImageRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public LongImageRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing, so an adapter is installed only through setupAdapter, which calls the
     * superclass version directly.
     */
    @Deprecated
    @Override
    public void setAdapter(Adapter adapter) {

    }

    /**
     * Does nothing, so the layout manager is always the LinearLayoutManager set in setupAdapter.
     */
    @Deprecated
    @Override
    public void setLayoutManager(LayoutManager layout) {

    }

    /**
     * Turns item animations off and returns the installed adapter. The row count always comes from
     * itemProvider.getCount().
     */
    public EntryAdapter setupAdapter(ItemProvider itemProvider, ItemProvider middleProvider,List<?> list) {
        super.setLayoutManager(new LinearLayoutManager(getContext()));
        EntryAdapter adapter = new EntryAdapter(itemProvider, middleProvider);
        super.setAdapter(adapter);
        setItemAnimator(null);
        return adapter;
    }

    /**
     * Supplies the view for one slot of every row. createItem must not return null, or
     * inflateHolder throws a NullPointerException.
     */
    public static abstract class ItemProvider<T extends ItemHolder> {
        public abstract T createItem(ViewGroup parent, int viewType);

        public abstract void bindItem(T bean, int position);

        public abstract int getCount();
    }

    public class EntryAdapter extends RecyclerView.Adapter<EntryViewHolder>{

        private ItemProvider itemProvider;
        private ItemProvider middleProvider;

        EntryAdapter(ItemProvider itemProvider, ItemProvider middleProvider) {
            this.itemProvider = itemProvider;
            this.middleProvider = middleProvider;
        }

        @Override
        public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent,viewType);
        }

        /**
         * Each new row gets its own item holder and, when middleProvider is set, its own middle
         * holder. Both providers receive the same parent and viewType.
         */
        public EntryViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_longimage_entry_item, parent, false);
            EntryViewHolder holder = new EntryViewHolder(itemView);
            holder.entryContainer = (ViewGroup) itemView.findViewById(R.id.longimage_entry_container);
            holder.itemContainer = (ViewGroup) itemView.findViewById(R.id.longimage_entry_item_container);
            holder.middleContainer = (ViewGroup) itemView.findViewById(R.id.longimage_entry_middle_container);
            holder.emptySpace = itemView.findViewById(R.id.longimage_entry_empty_space);

            ItemHolder itemHolder = itemProvider.createItem(parent, viewType);
            if(itemHolder == null)
                throw new NullPointerException("itemViewHolder is null");
            holder.itemHolder = itemHolder;
            holder.itemContainer.addView(itemHolder.itemView);

            if(middleProvider != null) {
                ItemHolder middleHolder = middleProvider.createItem(parent, viewType);
                if(middleHolder == null) {
                    throw new NullPointerException("middleHolder is null");
                }
                holder.middleHolder = middleHolder;
                holder.middleContainer.addView(middleHolder.itemView);
            }

            return holder;
        }



        @Override
        public void onBindViewHolder(EntryViewHolder holder, int position) {
            bindHolder(holder,position);
        }

        /**
         * setPosition runs before bindItem, so a provider can read the holder's position while
         * binding.
         */
        public void bindHolder(final EntryViewHolder holder,int position) {
            holder.itemHolder.setPosition(position);
            itemProvider.bindItem(holder.itemHolder,position);

            if(middleProvider != null) {
                holder.middleHolder.setPosition(position);
                middleProvider.bindItem(holder.middleHolder,position);
                // 最后一项的中间版块隐藏，但仍占位
                if(position == itemProvider.getCount() - 1) {
                    // INVISIBLE rather than GONE keeps the middle slot's height, so adjustMargins
                    // still reserves space for it on the last row.
                    holder.middleHolder.itemView.setVisibility(INVISIBLE);
                } else {
                    holder.middleHolder.itemView.setVisibility(VISIBLE);
                }

            }
            // 调整间距
            post(new Runnable() {
                @Override
                public void run() {
                    // This runs in a posted Runnable because the middle container has no measured
                    // height until layout. Reading it during binding would give zero for a freshly
                    // inflated row.
                    adjustMargins(holder);
                }
            });
        }

        private void adjustMargins(EntryViewHolder holder) {
            // 根据中间版块高度设置底部间距和底部占位
            int middleHeight = holder.middleContainer.getHeight();
            // 设置底部间距
            MarginLayoutParams params = (MarginLayoutParams) holder.entryContainer.getLayoutParams();
            // For a middle height of 41, integer division gives a bottom margin of -20 and a
            // spacer height of 20. A middle height of zero gives zero for both.
            params.bottomMargin = - middleHeight / 2;
            holder.entryContainer.setLayoutParams(params);
            // 设置底部占位
            ViewGroup.LayoutParams spacerParams = holder.emptySpace.getLayoutParams();
            spacerParams.height = middleHeight / 2;
            holder.emptySpace.setLayoutParams(spacerParams);
        }

        @Override
        public int getItemCount() {
            // Only the item provider's count is used; the middle provider's getCount is never
            // called here.
            return itemProvider.getCount();
        }
    }

    /**
     * inflateHolder fills these fields. middleHolder stays null when no middle provider was given.
     */
    public class EntryViewHolder extends RecyclerView.ViewHolder{

        public ItemHolder itemHolder;
        public ItemHolder middleHolder;

        public ViewGroup entryContainer;
        public ViewGroup itemContainer;
        public ViewGroup middleContainer;
        public View emptySpace;

        public EntryViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemHolder {
        public final View itemView;
        /**
         * Stays 0 until bindHolder first sets it, and is updated on every rebind.
         */
        private int position;

        public ItemHolder(View itemView) {
            if(itemView == null) {
                throw new NullPointerException("View can not be null!");
            }
            this.itemView = itemView;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
