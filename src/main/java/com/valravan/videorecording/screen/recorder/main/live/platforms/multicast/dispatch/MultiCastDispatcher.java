/*
 * Loads the avatar for the multicast live message UI from one provider, chosen by which platforms
 * are enabled in a MulticastState. setTargets has to supply that state before loadAvatar can do
 * anything.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.dispatch;

import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookAccessTokenProvider;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAvatarProvider;
import com.valravan.videorecording.screen.recorder.main.account.youtube.AvatarProvider;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.BaseMessageListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.MessageListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;

public class MultiCastDispatcher extends BaseMessageListener {

    private MulticastState targets;

    public void setTargets(MulticastState targets) {
        this.targets = targets;
    }

    @Override
    public void loadAvatar(MessageListener l) {
        // With no state set, no provider is called and the listener receives nothing.
        if (targets == null) {
            return;
        }

        // platform flags: 1 YouTube, 2 Facebook, 4 Twitch
        if (targets.isPlatformEnabled(1)) {
            AvatarProvider avatarProvider = AvatarProvider.getInstance();
            avatarProvider.loadAvatar(l);
        } else if (targets.isPlatformEnabled(2)) {
            FacebookAccessTokenProvider.getInstance().loadAvatar(l);
        } else if (targets.isPlatformEnabled(4)) {
            // The Twitch provider is looked up for the session's own targets.twitch value.
            TwitchAvatarProvider.getInstance(targets.twitch).loadAvatar(l);
        }
    }
}
