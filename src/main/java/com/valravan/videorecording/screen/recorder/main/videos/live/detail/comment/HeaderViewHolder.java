/*
 * Holds the header row view; bind sets nothing, so the header shows as it was inflated.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HeaderViewHolder extends RecyclerView.ViewHolder{

    public HeaderViewHolder(View itemView) {
        super(itemView);
    }

    public void bind() {

    }
}
