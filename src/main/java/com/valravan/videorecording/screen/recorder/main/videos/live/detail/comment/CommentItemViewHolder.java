/*
 * Holds the avatar, author-name and comment-text views of one comment row and fills them from a
 * CommentItem in bind. The click handler set in the constructor reads the item field that bind
 * stores, so a click reports whichever item was bound last to the listener passed to
 * setClickListener.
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

public class CommentItemViewHolder extends RecyclerView.ViewHolder {

    private CommentAdapter.CommentActionListener actionListener;
    private CommentItem item;

    private ImageView avatarView;
    private TextView authorNameView;
    private TextView commentTextView;

    private Context context;

    public CommentItemViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        // Registered once per holder rather than on every bind; it reads the item field at click
        // time and ignores clicks made before the first bind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    actionListener.onAction(item);
                }
            }
        });
        avatarView = (ImageView) itemView.findViewById(R.id.normal_item_author_image);
        authorNameView = (TextView) itemView.findViewById(R.id.normal_item_author_name);
        commentTextView = (TextView) itemView.findViewById(R.id.normal_item_comment_text);
    }

    /**
     * Stores the item for the click handler, then fills each view. The name and text views are set
     * to an empty string when the value is empty, so a recycled row shows no leftover text from
     * its previous item.
     */
    public void bind(CommentItem item) {
        this.item = item;

        // An empty image URL is skipped without being cleared, so a recycled holder can keep the
        // previous item's avatar.
        if (!TextUtils.isEmpty(item.getAuthorImageUrl())) {
            // Glide shows the default icon while the image loads and also if the load fails.
            RecorderGlide.with(context)
                    .load(item.getAuthorImageUrl())
                    .placeholder(R.drawable.durec_live_default_icon_big)
                    .error(R.drawable.durec_live_default_icon_big)
                    .into(avatarView);
        }

        if (!TextUtils.isEmpty(item.getAuthorName())) {
            authorNameView.setText(item.getAuthorName());
        } else {
            authorNameView.setText("");
        }

        if (!TextUtils.isEmpty(item.getText())) {
            commentTextView.setText(item.getText());
        } else {
            commentTextView.setText("");
        }
    }

    public void setClickListener(CommentAdapter.CommentActionListener actionListener) {
        this.actionListener = actionListener;
    }

}
