package com.valravan.videorecording.screen.recorder.main.live.common.manager.stream;

import java.util.List;

public interface PollCallback {

    /**
     * Receives the polled chat batch, the comment total and a platform's comment count.
     */
    void onMessages(List<ChatItem> list);

    void onCommentTotal(int total);

    void onCommentCount(int count, int platform);

}
