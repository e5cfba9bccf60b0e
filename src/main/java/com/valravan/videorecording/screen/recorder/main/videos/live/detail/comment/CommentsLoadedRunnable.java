package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import java.util.List;

class CommentsLoadedRunnable implements Runnable {
    final LoadCommentsTask task;
    final List comments;

    CommentsLoadedRunnable(LoadCommentsTask task, List comments) {
        this.task = task; this.comments = comments;
    }
    public void run(){
        // The page token is always null, so the caller sees this as the last page.
        task.callback.onLoaded(comments, null);
    }
}
