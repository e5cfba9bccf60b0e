/*
 * Holds the state of one Facebook live broadcast: where it is posted, its title, the ids Facebook
 * returns, and the RTMP host and key that build the stream URL. LiveShareController and its
 * listeners fill it in step by step as each request answers. getGraphPath picks where the live is
 * created, using the first valid choice among the target, the account and the signed-in user.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;

import java.util.List;

public class FacebookLiveSession extends BaseApiRequest {
    private FacebookAccount account;
    private List<FacebookNamedAudience> targets;
    /**
     * Id parsed from the share URL by LiveShareController; it is different from liveVideoId and is
     * what the later video info request uses.
     */
    protected String videoId;
    /**
     * The Facebook Live Video Id.
     */
    private String liveVideoId;
    private boolean live;

    private FacebookNamedAudience liveTarget;
    private String title;
    private String liveHostUrl;
    private String liveSecretKey;
    /** The signed-in account's picture, as the create screen shows it. */
    private String avatarUrl;

    /**
     * A target counts only if both its id and graphPath are non-empty, and an account only if its
     * id is non-empty; otherwise "/me" is returned.
     */
    public String getGraphPath() {
        if (hasLiveTarget()) {
            return liveTarget.graphPath;
        }
        if (hasAccount()) {
            return account.id;
        }
        return "/me";
    }

    /**
     * return true if the target is ourself.
     *
     * @return the result
     */
    public boolean isSelfTarget() {
        // True exactly when getGraphPath falls through to "/me".
        return !hasAccount() && !hasLiveTarget();
    }

    public boolean hasAccount() {
        return account != null && !TextUtils.isEmpty(account.id);
    }

    public boolean hasLiveTarget() {
        return liveTarget != null && !TextUtils.isEmpty(liveTarget.id) &&
                !TextUtils.isEmpty(liveTarget.graphPath);
    }

    public FacebookNamedAudience getLiveTarget() {
        return liveTarget;
    }

    public void setLiveTarget(FacebookNamedAudience target) {
        liveTarget = target;
    }

    public FacebookAccount getAccount() {
        return account;
    }

    public void setAccount(FacebookAccount account) {
        this.account = account;
    }

    public void setTargets(List<FacebookNamedAudience> targets) {
        this.targets = targets;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getLiveVideoId() {
        return liveVideoId;
    }

    public void setLiveVideoId(String liveVideoId) {
        this.liveVideoId = liveVideoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The RTMP server that Facebook gives the live; the stream goes to it with the secret key as
     * its last path segment.
     */
    public void setLiveHostUrl(String liveHostUrl) {
        this.liveHostUrl = liveHostUrl;
        // String concatenation turns a null part into the text "null", so the URL is only complete
        // once both setters have run. LiveIdListener sets the host first and the key last, so the
        // final call builds the full URL.
        setRtmpUrl(liveHostUrl + "/" + liveSecretKey);
    }

    public void setLiveSecretKey(String liveSecretKey) {
        this.liveSecretKey = liveSecretKey;
        // Rebuilds the URL from the current host, so the order of the two setters does not change
        // the final value.
        setRtmpUrl(liveHostUrl + "/" + liveSecretKey);
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }
}
