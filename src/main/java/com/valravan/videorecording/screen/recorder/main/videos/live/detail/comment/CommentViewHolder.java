/*
 * Row for a top-level comment showing the author's image, name and text. A tap anywhere on the row
 * hands the bound comment to the CommentActionListener that CommentAdapter sets when creating the
 * holder.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CommentViewHolder extends RecyclerView.ViewHolder{
    private ImageView authorImage;
    private TextView authorName;
    private TextView commentText;
    private Context context;

    private CommentAdapter.CommentActionListener listener;
    /**
     * Null until the first bind, so a tap before then is ignored.
     */
    private CommentItem comment;

    public CommentViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        // The listener must be set before the first tap on a bound row; CommentAdapter sets it
        // right after creating the holder.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(comment != null) {
                    listener.onAction(comment);
                }
            }
        });
        authorImage = (ImageView) itemView.findViewById(R.id.normal_item_author_image);
        authorName = (TextView) itemView.findViewById(R.id.normal_item_author_name);
        commentText = (TextView) itemView.findViewById(R.id.normal_item_comment_text);
    }

    public void bind(CommentItem comment) {
        this.comment = comment;
        // An empty image URL leaves the previous image in a recycled row, since it is not cleared here.
        if (!TextUtils.isEmpty(comment.getAuthorImageUrl())) {
            // The default icon is shown while the image loads and stays if loading fails.
            RecorderGlide.with(context).load(comment.getAuthorImageUrl()).placeholder(R.drawable.durec_live_default_icon_big).error(R.drawable.durec_live_default_icon_big).into(authorImage);
        }
        // Empty names and texts are cleared explicitly so a recycled row does not keep the
        // previous comment's words.
        if (!TextUtils.isEmpty(comment.getAuthorName())) {
            authorName.setText(comment.getAuthorName());
        } else {
            authorName.setText("");
        }
        if (!TextUtils.isEmpty(comment.getText())) {
            commentText.setText(comment.getText());
        } else {
            commentText.setText("");
        }
    }

    public void setListener(CommentAdapter.CommentActionListener listener) {
        this.listener = listener;
    }

}
