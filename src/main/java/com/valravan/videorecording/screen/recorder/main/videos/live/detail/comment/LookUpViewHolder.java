/*
 * Row placed after a comment that has replies; a tap asks CommentAdapter's look-up listener to
 * load them, passing the bound comment and the row's current position. While the bound item is
 * loading replies, the link is hidden and disabled and a loading view shows in its place.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class LookUpViewHolder extends RecyclerView.ViewHolder{
    private View lookUpText;
    private View loadingView;
    private CommentAdapter.LookUpClickListener listener;
    private Context context;
    private CommentItem comment;

    public LookUpViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        lookUpText = itemView.findViewById(R.id.look_up_text);
        loadingView = itemView.findViewById(R.id.look_up_loading);
        lookUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(comment != null) {
                    // The position is read at tap time, so it stays right after rows are inserted
                    // above; RecyclerView returns NO_POSITION (-1) while a layout change is
                    // pending.
                    listener.onClick(comment, getAdapterPosition());
                }
            }
        });
    }

    public void setListener(CommentAdapter.LookUpClickListener listener) {
        this.listener = listener;
    }

    public void bind(CommentItem comment) {
        this.comment = comment;
        if(comment.isLoadingReplies()) {
            // INVISIBLE rather than GONE keeps the link's space, so the row does not change height
            // while the loading view shows.
            lookUpText.setEnabled(false);
            lookUpText.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        }else {
            // Both states are set in full on every bind because holders are recycled between
            // items.
            lookUpText.setEnabled(true);
            lookUpText.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }
}
