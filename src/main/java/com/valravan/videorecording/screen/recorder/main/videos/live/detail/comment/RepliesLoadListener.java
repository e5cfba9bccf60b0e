/*
 * Receives the replies loaded for one comment and splices them into the view's comment list right
 * after their parent. They replace the look-up cell and any replies shown before. On failure it
 * passes the item to PlaybackCommentListener.deleteComment.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import android.text.TextUtils;

import java.util.List;

class RepliesLoadListener implements CommentTasks.CommentListCallback {

    final PlaybackCommentListener listener;
    final CommentItem item;

    RepliesLoadListener(PlaybackCommentListener listener, CommentItem item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    public void onLoaded(List<CommentItem> replies) {
        // The old look-up cell and replies are removed first, so a repeated load does not
        // duplicate them.
        listener.hideRepliesOf(item.getParentId());
        listener.removeRepliesOf(item.getParentId());

        // find the parent comment (type 1) of these replies
        int firstChildIndex = 0;
        for (int i = 0; i < listener.view.comments.size(); ++i) {
            CommentItem comment = listener.view.comments.get(i);
            if (comment.getType() == 1 && TextUtils.equals(comment.getId(), item.getParentId())) {
                firstChildIndex = i + 1;
                break;
            }
        }
        listener.view.comments.addAll(firstChildIndex, replies);

        listener.view.rebuildDisplayList();
        listener.view.adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String error) {
        listener.deleteComment(item);
    }

}
