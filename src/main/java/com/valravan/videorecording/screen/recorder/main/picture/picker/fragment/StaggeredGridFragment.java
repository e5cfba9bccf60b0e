/*
 * Gives picker fragments for MediaItem types their grid. The layout manager is a vertical
 * StaggeredGridLayoutManager with the column count the caller passes. A decoration puts the same
 * margin around every item, so subclasses such as ImagePickerFragment only need to load data.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public abstract class StaggeredGridFragment<T extends MediaItem> extends MediaPickerFragment<T> {
    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context, int columns) {
        StaggeredGridLayoutManager layoutManager =
                new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        // This strategy lets the manager move items between columns to fill gaps when item heights
        // differ.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        return layoutManager;
    }

    @Override
    protected void configureRecyclerView(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The dimension is read on each offset call. Every item gets it on all four sides,
                // so a 4px margin gives 8px between neighbours and 4px at the list edges.
                int margin = getResources()
                        .getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);
                outRect.set(margin, margin, margin, margin);
            }
        });
    }
}
