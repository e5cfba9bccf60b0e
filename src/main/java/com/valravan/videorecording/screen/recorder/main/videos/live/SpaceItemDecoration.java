/*
 * Adds horizontal spacing to RecyclerView items: the item at layout position 0 gets space on its
 * left, and every item gets space on its right. Neighbouring items are therefore separated by one
 * space, not two, with equal margins at both ends.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        if (parent.getChildLayoutPosition(view) == 0) {
            //最左边增加空白
            outRect.left = space;
        }
        //右边也要添加空白(否则最后一个子项右边无空白)
        outRect.right = space;
    }
}
