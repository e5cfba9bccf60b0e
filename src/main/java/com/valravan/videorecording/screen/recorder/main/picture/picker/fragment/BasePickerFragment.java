/*
 * Supplies MediaPickerFragment's two hooks for a grid: a GridLayoutManager with the given column
 * count, and an item decoration that pads every cell by the same margin on all four sides.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * A picker whose items sit in a plain grid of equal cells, as the video picker shows them.
 */
public abstract class BasePickerFragment extends MediaPickerFragment {
    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context, int columns) {
        return new GridLayoutManager(context, columns);
    }

    @Override
    protected void configureRecyclerView(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Read on each getItemOffsets call; because every cell gets the margin on both
                // sides, neighbouring cells sit two margins apart and the outer cells one margin
                // from the edge.
                int margin = getResources()
                        .getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);
                outRect.set(margin, margin, margin, margin);
            }
        });
    }
}
