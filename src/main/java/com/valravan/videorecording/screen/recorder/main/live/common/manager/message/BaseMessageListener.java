/*
 * Base for platform message listeners. Subclasses load the avatar, and the message and reset
 * callbacks do nothing by default.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager.message;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager.PlatformChangeListener;

public abstract class BaseMessageListener implements PlatformChangeListener {

    public abstract void loadAvatar(MessageListener listener);

    public void onMessage(String message) {
    }

    @Override
    public void onReset() {

    }
}
