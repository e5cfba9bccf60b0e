/*
 * RecyclerView decoration that adds the same bottom gap under every item, taken either from a
 * dimension resource or from a pixel value the caller passes in.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.androidnetworking.R;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpaceItemDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_video_item_spacing);
    }

    public SpaceItemDecoration(Context context, int bottomSpacing) {
        // The context is not used on this path; bottomSpacing is taken as pixels, as given.
        spacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set; the other sides keep the values the RecyclerView passed
        // in.
        outRect.bottom = spacing;
    }
}
