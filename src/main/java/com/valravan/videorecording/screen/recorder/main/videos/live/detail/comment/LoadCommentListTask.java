/*
 * Only carries the callback, fixed at construction, that a comment-list load reports its result
 * to.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

/**
 * One request for a video's comment list; the runnables report its result to callback.
 */
class LoadCommentListTask {
    final CommentTasks.CommentListCallback callback;

    LoadCommentListTask(CommentTasks.CommentListCallback callback) {
        this.callback = callback;
    }
}
