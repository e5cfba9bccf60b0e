/*
 * Callback that receives one chat message as a string.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager.message;

public interface MessageListener {

    void onMessage(String msg);
}
