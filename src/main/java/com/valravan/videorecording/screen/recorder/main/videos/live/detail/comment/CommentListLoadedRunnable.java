/*
 * Hands the loaded replies to the task's callback; CommentTasks posts it so onLoaded runs on the
 * UI thread.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import java.util.List;

class CommentListLoadedRunnable implements Runnable {
    final LoadCommentListTask task;
    final List comments;

    CommentListLoadedRunnable(LoadCommentListTask task, List comments) {
        this.task = task;
        this.comments = comments;
    }

    public void run() {
        task.callback.onLoaded(comments);
    }
}
