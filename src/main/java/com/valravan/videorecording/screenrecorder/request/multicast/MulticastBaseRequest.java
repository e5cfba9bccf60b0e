/*
 * Chooses, by which platform the MulticastState reports as enabled, the stored credential a
 * multicast request sends and how that credential is renewed. canRequestDirectly, refreshBduss and
 * resolveToken each test platform 1 before platform 2, so with both enabled the platform 1 path
 * wins throughout. Subclasses call resolveToken inside createCall, so the token is read only when
 * the call is built, after any refresh has stored a new one.
 */
package com.valravan.videorecording.screenrecorder.request.multicast;

import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookBdussLoader;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookBdussRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

/**
 * 支持toke的基类
 */
public abstract class MulticastBaseRequest<T extends ApiResponse> extends BaseRequest<T> {
    private MulticastState platformChecker;

    public MulticastBaseRequest(MulticastState platformChecker, Listener<T> listener) {
        super(listener);
        this.platformChecker = platformChecker;
    }

    @Override
    protected boolean canRequestDirectly() {
        // platform 1 uses the bduss login, platform 2 the Facebook login
        if (platformChecker.isPlatformEnabled(1)) {
            if (!super.canRequestDirectly())  return false;
            return true;
        } else if (platformChecker.isPlatformEnabled(2)) {
            return FacebookBdussLoader.getInstance().hasBduss();
        }
        // With neither platform enabled the call goes out at once, and resolveToken then yields an
        // empty token.
        return true;
    }

    @Override
    protected void refreshBduss() {
        if (platformChecker.isPlatformEnabled(1)) {
            super.refreshBduss();
        } else if (platformChecker.isPlatformEnabled(2)) {
            loginFacebook();
        }
    }

    private void loginFacebook() {
        // Clearing first means a failed fetch leaves no old Facebook bduss stored; a value is
        // written back only on success.
        FacebookPrefs.setBduss("");
        FacebookBdussLoader.getInstance().fetchBduss(new FacebookBdussRequest.BdussCallback() {
            @Override
            public void onSuccess(String accessToken) {
                FacebookPrefs.setBduss(accessToken);
                // The resend goes through requestWithoutRefresh, whose callback is marked as
                // retried, so a second bad-bduss reply does not start another refresh.
                requestWithoutRefresh();
            }

            @Override
            public void onFailure(Exception e) {
                notifyFailure(e.getMessage());
            }
        });
    }

    protected String resolveToken() {
        // A missing checker yields an empty token instead of throwing.
        if (platformChecker == null) return "";

        String token = "";
        if (platformChecker.isPlatformEnabled(1)) {
            token = LiveToolsPrefs.getSsudb();
        } else if (platformChecker.isPlatformEnabled(2)) {
            token = FacebookPrefs.getBduss();
        }
        return token;
    }
}
