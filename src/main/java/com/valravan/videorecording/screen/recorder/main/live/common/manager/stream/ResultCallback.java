package com.valravan.videorecording.screen.recorder.main.live.common.manager.stream;

/**
 * Delivers one chat item, or an error code with its exception.
 */
public interface ResultCallback {

    void onResult(ChatItem item);

    void onError(int code, Exception e);
}
