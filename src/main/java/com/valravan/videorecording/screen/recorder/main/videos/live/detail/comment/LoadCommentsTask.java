/*
 * Only carries the callback, fixed at construction, that a paged comment load reports its result
 * to.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

/**
 * One request for a page of a video's comments; the runnables report its result to callback.
 */
class LoadCommentsTask {
    final CommentTasks.PagedCommentCallback callback;

    LoadCommentsTask(CommentTasks.PagedCommentCallback callback) {
        this.callback = callback;
    }
}
