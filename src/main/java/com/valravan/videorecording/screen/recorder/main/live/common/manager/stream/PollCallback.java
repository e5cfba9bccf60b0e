package com.valravan.videorecording.screen.recorder.main.live.common.manager.stream;

import java.util.List;

public interface PollCallback {

    /**
     * Receives the polled chat batch, viewer count and message count changes.
     */
    void onMessages(List<ChatItem> list);

    void onViewerCount(int newViewerCount);

    void onCountChanged(int oldMsgCount, int newMsgCount);

}
