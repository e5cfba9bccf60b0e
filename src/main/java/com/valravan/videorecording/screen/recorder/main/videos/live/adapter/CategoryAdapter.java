/*
 * Shows a list of category names with one row marked as selected. Each created CategoryViewHolder
 * gets the shared selectionListener. When a row reports a tap, the adapter stores its position,
 * forwards the matching CategoryItem to the outside listener and redraws every row. Binding then
 * compares each position with selectedPosition to set the selected look.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.videos.live.model.CategoryItem;
import com.valravan.videorecording.screen.recorder.main.videos.live.feed.CategoryViewHolder;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {

    private List<CategoryItem> categories;
    private Context context;

    /**
     * Defaults to 0, so the first row shows as selected before any tap.
     */
    private int selectedPosition;

    private OnCategorySelectedListener listener;
    private CategoryViewHolder.OnCategorySelectedListener selectionListener =
            new CategoryViewHolder.OnCategorySelectedListener() {
                @Override
                public void onCategorySelected(int position) {
                    // With no outside listener set, the tapped position is not stored, so the
                    // selection mark stays where it was even though all rows are redrawn.
                    if (listener != null) {
                        selectedPosition = position;
                        listener.onCategorySelected(categories.get(position));
                    }
                    // A full refresh makes both the previously selected row and the newly selected
                    // one rebind with their new state.
                    notifyDataSetChanged();
                }
            };

    public interface OnCategorySelectedListener {
        void onCategorySelected(CategoryItem item);
    }

    public CategoryAdapter(Context context, List<CategoryItem> categories) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_live_video_head_category_name_item, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(view, parent);
        holder.setOnCategorySelectedListener(selectionListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryItem item = categories.get(position);
        // A null entry leaves the holder unbound for this position.
        if (item != null) {
            ((CategoryViewHolder)holder).setSelected(item.getName(), selectedPosition == position);
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }
}
