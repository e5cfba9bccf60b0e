/*
 * Holds the per-platform settings for a multicast live stream, plus an int bitmask of which
 * platforms are enabled. The constructor creates every settings object and the AccountInfo up
 * front, so the public fields start non-null. AccountInfo carries the per-platform titles and a
 * YouTube description. enablePlatform, disablePlatform and isPlatformEnabled all read or change
 * the same mask, and getEnabledPlatformCount counts only bits 1, 2 and 4 of it.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model;

import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.LiveConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;

public class MulticastState extends BaseApiRequest {
    /**
     * various platform flags
     */
    private int platformFlags = 0;

    public BroadcastSettings youtube;
    public FacebookLiveSession facebook;
    public LiveConfig twitch;
    public AccountInfo accountInfo;

    public MulticastState() {
        youtube = new BroadcastSettings();
        facebook = new FacebookLiveSession();
        twitch = new LiveConfig();
        accountInfo = new AccountInfo();
    }

    public static class AccountInfo {
        private String youtubeTitle;
        private String facebookTitle;
        private String twitchTitle;
        private String youtubeDescription;

        public String getYoutubeTitle() {
            return youtubeTitle;
        }

        public void setYoutubeTitle(String youtubeTitle) {
            this.youtubeTitle = youtubeTitle;
        }

        public String getFacebookTitle() {
            return facebookTitle;
        }

        public void setFacebookTitle(String facebookTitle) {
            this.facebookTitle = facebookTitle;
        }

        public String getTwitchTitle() {
            return twitchTitle;
        }

        public void setTwitchTitle(String twitchTitle) {
            this.twitchTitle = twitchTitle;
        }

        public String getYoutubeDescription() {
            return youtubeDescription;
        }

        public void setYoutubeDescription(String youtubeDescription) {
            this.youtubeDescription = youtubeDescription;
        }
    }

    /**
     * Each of the three bits adds one, so flags 5 (1|4) gives 2. Bits other than 1, 2 and 4 set
     * through enablePlatform are never counted.
     */
    public int getEnabledPlatformCount() {
        int n = 0;
        // Platform flags: 1 YouTube, 2 Facebook, 4 Twitch
        if (hasFlag(platformFlags, 1)) {
            ++n;
        }
        if (hasFlag(platformFlags, 2)) {
            ++n;
        }
        if (hasFlag(platformFlags, 4)) {
            ++n;
        }
        return n;
    }

    /**
     * A combined mask passes only when all of its bits are set: with flags 1, isPlatformEnabled(3)
     * is false. Passing 0 always returns true.
     */
    public boolean isPlatformEnabled(int platform) {
        return hasFlag(platformFlags, platform);
    }

    /**
     * OR sets the given bits and leaves the others alone, so enabling the same platform twice
     * changes nothing.
     */
    public void enablePlatform(int platform) {
        platformFlags |= platform;
    }

    /**
     * AND with the complement clears only the given bits: flags 7 with disablePlatform(2) becomes
     * 5.
     */
    public void disablePlatform(int platform) {
        platformFlags &= ~platform;
    }

    /**
     * Requires every bit of flag to be present, not just one of them.
     */
    private static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
