/*
 * Binds a list of tab descriptions, each a map of values under string keys, into clickable rows
 * that show an icon, a title and an optional red dot. Each view holder keeps the map it last
 * bound. A click clears any pending tip for that tab, redraws the row, and then passes the tab's
 * id, position and view to the listener.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.videos.edit.EditTipStore;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;
import java.util.Map;

public class VideoEditTabAdapter extends RecyclerView.Adapter<VideoEditTabAdapter.TabViewHolder> {

    public interface OnTabClickListener {
        void onTabClick(int id, int position, View view);
    }

    /**
     * Each map must hold int resource ids under "icon" and "title" and an int under "id";
     * "new_func_id", when present, holds a TabFunction.
     */
    private final List<Map<String, Object>> items;
    private OnTabClickListener listener;

    VideoEditTabAdapter(List<Map<String, Object>> items, OnTabClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TabViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_video_edit_tab_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    class TabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView title;
        Map<String, Object> item;
        View redDot;

        TabViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            redDot = itemView.findViewById(R.id.red_dot);
        }

        void bind(Map<String, Object> item) {
            this.item = item;
            icon.setImageResource((int) item.get("icon"));
            title.setText((int) item.get("title"));

            boolean isNewTab = item.containsKey("new_func_id");
            // The red dot shows while the tip for the tab's TabFunction is pending; a tab without
            // "new_func_id" never shows it.
            boolean isNewTabClicked = isNewTab ? EditTipStore.isTipPending((VideoEditTabs.TabFunction) item.get("new_func_id")) : false;
            redDot.setVisibility(isNewTabClicked ? View.VISIBLE : View.GONE);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (item == null) {
                return;
            }
            int position = getAdapterPosition();

            // Clearing the tip and notifying the change rebinds the row, so its red dot hides,
            // before the listener runs.
            if (item.containsKey("new_func_id")) {
                EditTipStore.clearTipPending((VideoEditTabs.TabFunction) item.get("new_func_id"));
                notifyItemChanged(position);
            }

            if (listener != null) {
                int id = (int) item.get("id");
                listener.onTabClick(id, position, itemView);
            }
        }
    }
}
