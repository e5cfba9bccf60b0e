package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import java.util.List;

class CommentsLoadedRunnable implements Runnable {
    final LoadCommentsTask task;
    final List comments;
    final String nextPageToken;

    CommentsLoadedRunnable(LoadCommentsTask task, List comments, String nextPageToken) {
        this.task = task; this.comments = comments; this.nextPageToken = nextPageToken;
    }
    public void run(){
        // A null token tells the caller this was the last page.
        task.callback.onLoaded(comments, nextPageToken);
    }
}
