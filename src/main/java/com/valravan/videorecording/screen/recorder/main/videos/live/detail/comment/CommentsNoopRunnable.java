/*
 * A Runnable whose run does nothing, whatever task and comments it holds.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import java.util.List;

class CommentsNoopRunnable implements Runnable {
    LoadCommentsTask task;
    List comments;

    public void run() {
    }
}
