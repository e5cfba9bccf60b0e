/*
 * Callback for a live session starting and for viewer count updates.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager.message;

public interface StateListener {
    void onStart();

    void onProgress(int viewerCount);
}
