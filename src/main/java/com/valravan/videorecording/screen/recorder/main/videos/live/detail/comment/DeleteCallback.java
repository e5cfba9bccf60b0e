/*
 * Handles the result of a delete request started by PlaybackCommentListener. On success it removes
 * the item from the shared comment list and shows a confirmation toast, and on failure it shows a
 * failure toast. Both paths hide the loading view that requestDelete showed.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import android.view.View;

import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

class DeleteCallback implements CommentTasks.CommentWriteCallback {

    final PlaybackCommentListener listener;

    DeleteCallback(PlaybackCommentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(CommentItem item) {
        listener.removeComment(item);
        ToastUtil.showLongToastRes(R.string.durec_comment_delete);
        listener.view.loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onFailure() {
        ToastUtil.showLongToastRes(R.string.durec_fail_to_delete_comment);
        listener.view.loadingView.setVisibility(View.GONE);
    }

}
