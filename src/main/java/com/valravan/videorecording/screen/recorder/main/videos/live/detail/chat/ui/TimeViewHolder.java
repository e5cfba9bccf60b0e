/*
 * Holds the header row's view; ChatAdapter binds nothing to it.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class TimeViewHolder extends RecyclerView.ViewHolder {
    public TimeViewHolder(View itemView) {
        super(itemView);
    }
}
