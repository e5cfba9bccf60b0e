/*
 * Builds a chat poller for each enabled platform of a MulticastState and drives them through the
 * LivePoller lifecycle. A full start creates pollers for flags 1, 2 and 4 whose settings are
 * non-null. Every start, full or not, then calls the three start helpers, which skip any poller
 * that was never created. stop ends each platform poller before the base stop. The base class's
 * own polling is switched off, and getSourceUrl returns the pollers' counts summed.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.poller;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.LivePoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.chat.FacebookChatPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.chat.ChatManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.chat.YouTubeChatPoller;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;

// Combines the YouTube, Facebook and Twitch pollers of a multicast live
public class MulticastController extends LivePoller {
    /**
     * May be null, in which case a full start creates and starts nothing.
     */
    private MulticastState state;
    private YouTubeChatPoller youtubeLive;
    private FacebookChatPoller facebookLive;
    private ChatManager twitchLive;

    public MulticastController(MulticastState state) {
        this.state = state;
    }

    @Override
    protected boolean isPollingEnabled() {
        // Polling is left to the per-platform pollers.
        return false;
    }

    @Override
    protected void onStart(boolean full) {
        // A non-full start only restarts pollers built by an earlier full start. If there are
        // none, the start helpers do nothing.
        if (full) {
            if (state == null) {
                // Returning here also skips the start helpers below, so nothing is started for a
                // null state.
                return;
            }

            // Platform flags: 1 YouTube, 2 Facebook, 4 Twitch
            if (state.isPlatformEnabled(1) && state.youtube != null) {
                youtubeLive = new YouTubeChatPoller(state.youtube);
            }
            if (state.isPlatformEnabled(2) && state.facebook != null) {
                facebookLive = new FacebookChatPoller(state.facebook);
            }
            if (state.isPlatformEnabled(4) && state.twitch != null) {
                twitchLive = new ChatManager(state.twitch);
            }
        }
        startYoutube();
        startFacebook();
        startTwitch();
    }

    @Override
    public String getSourceUrl() {
        // Adds only the counts of pollers that exist, then passes the sum to
        // FormatUtils.formatOneDecimal. For example, 10 YouTube messages and 5 Twitch
        // notifications with no Facebook poller gives 15.
        int total = 0;
        if (youtubeLive != null) {
            total += youtubeLive.getMessageCount();
        }
        if (facebookLive != null) {
            total += facebookLive.getChatTotal();
        }
        if (twitchLive != null) {
            total += twitchLive.getNotifiedTotal();
        }
        return FormatUtils.formatOneDecimal(total);
    }

    @Override
    protected void poll() {
    }

    @Override
    protected void onPollFinished() {
        // Do nothing.
    }

    @Override
    public void stop() {
        // The platform pollers are stopped first and the base LivePoller is stopped last.
        stopYoutube();
        stopFacebook();
        stopTwitch();
        super.stop();
    }

    public void startYoutube() {
        if (youtubeLive != null) {
            // target comes from LivePoller, and all three platform pollers are started with the
            // same value.
            youtubeLive.start(target);
        }
    }

    public void stopYoutube() {
        if (youtubeLive != null) {
            youtubeLive.stop();
        }
    }

    public void startFacebook() {
        if (facebookLive != null) {
            facebookLive.start(target);
        }
    }

    public void stopFacebook() {
        if (facebookLive != null) {
            facebookLive.stop();
        }
    }

    public void startTwitch() {
        if (twitchLive != null) {
            twitchLive.start(target);
        }
    }

    public void stopTwitch() {
        if (twitchLive != null) {
            twitchLive.stop();
        }
    }
}
