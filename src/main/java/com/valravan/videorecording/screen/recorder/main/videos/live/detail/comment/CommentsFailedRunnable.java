/*
 * Sends a failed page load to onError only when the message carries the "code" : 403 marker that
 * errorMessage writes; any other or null message goes to onEmpty.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

class CommentsFailedRunnable implements Runnable {
    final LoadCommentsTask task;
    final String message;

    CommentsFailedRunnable(LoadCommentsTask task, String message) {
        this.task = task;
        this.message = message;
    }

    public void run() {
        if (message != null && message.contains("\"code\" : 403")) {
            task.callback.onError(message);
        } else {
            task.callback.onEmpty(message);
        }
    }
}
