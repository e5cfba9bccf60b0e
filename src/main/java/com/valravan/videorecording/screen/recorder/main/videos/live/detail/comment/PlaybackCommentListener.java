/*
 * Reacts to menu actions from the comment adapter by editing the comments list of the
 * PlaybackCommentView it was built with, then rebuilding that view's display list and notifying
 * its adapter. Look-up requests load replies through CommentTasks and hand them to a
 * RepliesLoadListener. Delete requests go through CommentTasks with a DeleteCallback that calls
 * removeComment. Reply requests store the target id on the view for the next replyTo call. The
 * view and this listener share the comments list and adapter directly, so each change here is
 * followed by rebuildDisplayList before the adapter is notified.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// Item types: 1 comment, 2 'look up replies' cell, 3 reply.
class PlaybackCommentListener implements CommentAdapter.CommentMenuListener {

    final PlaybackCommentView view;

    PlaybackCommentListener(PlaybackCommentView view) {
        this.view = view;
    }

    @Override
    public void onLookUp(CommentItem item, int position) {
        // NO_POSITION means no adapter row, so nothing is changed or loaded.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // The loading flag is set and the row redrawn before the request starts, so the row
        // already carries the flag while replies load.
        item.setLoadingReplies(true);
        view.adapter.notifyItemChanged(position);
        loadReplies(item);
    }

    private void loadReplies(CommentItem item) {
        // Replies are requested by the item's parent id, and RepliesLoadListener uses the same id
        // to find and replace the old replies.
        CommentTasks.loadCommentList(item.getParentId(), new RepliesLoadListener(this, item));
    }

    /**
     * Matches are collected first and removed afterwards, because removing from a list while
     * iterating it with for-each throws ConcurrentModificationException.
     */
    void removeRepliesOf(String commentId) {
        List<CommentItem> repliesToRemove = new ArrayList<>();
        for (CommentItem item : view.comments) {
            if (item.getType() == 3 && TextUtils.equals(commentId, item.getParentId())) {
                repliesToRemove.add(item);
            }
        }
        view.comments.removeAll(repliesToRemove);
    }

    /**
     * Called when loading replies fails. It removes the look-up cell and marks the existing
     * replies of that id as expanded, so that rebuildDisplayList keeps them visible, then redraws
     * the list.
     */
    void deleteComment(CommentItem item) {
        hideRepliesOf(item.getParentId());
        markDeleting(item.getParentId());
        view.rebuildDisplayList();
        view.adapter.notifyDataSetChanged();
    }

    /**
     * Removes the last type-2 cell for that comment and clears the parent's look-up flag, which
     * findInsertIndex reads to place new replies one row lower.
     */
    void hideRepliesOf(String commentId) {
        CommentItem hasMoreReplies = null;
        for (CommentItem item : view.comments) {
            if (item.getType() == 2 && TextUtils.equals(item.getParentId(), commentId)) {
                hasMoreReplies = item;
            }
            if (item.getType() == 1 && TextUtils.equals(item.getId(), commentId)) {
                item.setLookUpExist(false);
            }
        }
        if (hasMoreReplies != null) {
            view.comments.remove(hasMoreReplies);
        }
    }

    private void markDeleting(String commentId) {
        for (CommentItem item : view.comments) {
            if (item.getType() == 3 && TextUtils.equals(item.getParentId(), commentId)) {
                item.setExpanded(true);
            }
        }
    }

    @Override
    public void onReply(String id, String prevText) {
        setPendingReply(id, prevText);
    }

    private void setPendingReply(String replyId, String prevText) {
        view.pendingReplyId = replyId;
        if (view.callback != null) {
            view.callback.onReplyPending(prevText);
        }
    }

    @Override
    public void onDelete(CommentItem item) {
        requestDelete(item);
    }

    @Override
    public void onReplyLoaded() {
        view.setViewState(PlaybackCommentView.ViewState.NORMAL);
    }

    @Override
    public void onLoginRequired() {
        view.loadingView.setVisibility(View.VISIBLE);
    }

    private void requestDelete(CommentItem item) {
        view.loadingView.setVisibility(View.VISIBLE);
        CommentTasks.deleteComment(item, new DeleteCallback(this));
    }

    final void removeComment(CommentItem item) {
        if (item == null) {
            return;
        }

        // A top-level comment is removed together with its look-up cell and replies, so none of
        // them are left without a parent, while a reply is removed alone. Items of other types
        // leave the list unchanged, but the list is still rebuilt.
        if (item.getType() == 1) {
            List<CommentItem> comments = new ArrayList<>();
            comments.add(item);
            for (CommentItem i : view.comments) {
                if ((i.getType() == 2 || i.getType() == 3) && TextUtils
                        .equals(item.getId(), i.getParentId())) {
                    comments.add(i);
                }
            }
            view.comments.removeAll(comments);
        } else if (item.getType() == 3) {
            view.comments.remove(item);
        }

        view.rebuildDisplayList();
        view.adapter.notifyDataSetChanged();

        if (view.comments.size() == 0) {
            view.setViewState(PlaybackCommentView.ViewState.HALF_EMPTY);
        }
    }

}
