/*
 * Delivers a failed reply load to the task's callback as the IOException's message, which may be
 * null.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import java.io.IOException;

class CommentListFailedRunnable implements Runnable {
    final LoadCommentListTask task;
    final IOException error;

    CommentListFailedRunnable(LoadCommentListTask task, IOException error) {
        this.task = task;
        this.error = error;
    }

    public void run() {
        task.callback.onError(error.getMessage());
    }
}
