/*
 * Handler that shows and hides a player's controls through two messages, 0 to show and 1 to hide,
 * leaving onShow and onHide to a subclass. A successful show marks the controls visible and, while
 * auto-hide is on, queues a hide after three seconds. refresh and requestHide first drop every
 * queued message so that only the newest request counts, and toggle picks between them by the
 * visible flag.
 */
package com.valravan.videorecording.screen.recorder.main.videos.youtube.network;

import android.os.Handler;
import android.os.Message;

public abstract class PlaybackCallbackHandler extends Handler
{
    private long hideDelay = 3000l;
    private boolean visible;
    private boolean autoHide = true;

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0:
                if (onShow())
                {
                    visible = true;
                    if (autoHide)
                    {
                        sendEmptyMessageDelayed(1, hideDelay);
                    }
                }
                break;
            case 1:
                // visible changes only when onHide reports success, so after a refused hide,
                // toggle tries hiding again.
                if (onHide())
                {
                    visible = false;
                }
                break;
        }
    }

    public void refresh()
    {
        removeCallbacksAndMessages(null);
        sendEmptyMessage(0);
    }

    public void requestHide()
    {
        removeCallbacksAndMessages(null);
        sendEmptyMessage(1);
    }

    /**
     * Drops pending show and hide messages, for a player that is going away.
     */
    public void release() {
        removeCallbacksAndMessages(null);
    }

    /**
     * After a playback error the controller is shown and stays on screen.
     */
    public void onError() {
        autoHide = false;
        refresh();
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public void toggle()
    {
        if (visible)
        {
            requestHide();
        }
        else
        {
            refresh();
        }
    }

    public abstract boolean onShow();

    public abstract boolean onHide();
}
