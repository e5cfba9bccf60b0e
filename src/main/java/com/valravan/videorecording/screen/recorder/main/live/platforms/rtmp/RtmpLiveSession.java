/*
 * Builds the publish address from the saved RTMP server when a live starts, with no network call.
 * It writes the address into the shared config and then signals success to the base presenter.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.base.LivePlatformPresenter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.prefs.RtmpConfigStore;

/**
 * A live to the custom RTMP server chosen in ServerManagerActivity: the publish address is the
 * server's url followed by its key, so there is nothing to ask a platform for.
 */
public class RtmpLiveSession extends LivePlatformPresenter {

    public RtmpLiveSession(BaseApiRequest request) {
        super(request);
    }

    @Override
    protected void fetchLiveInfo() {
        RtmpServerInfo server = RtmpConfigStore.getInstance().getStreamConfig();
        // With no saved server there is no address to publish to, so the live fails before the
        // config is touched.
        if (server == null) {
            onFetchFailed();
            return;
        }
        String url = server.getServerUrl();
        if (!TextUtils.isEmpty(server.getPassword())) {
            url = (url.endsWith("/") ? url : url + "/") + server.getPassword();
        }
        config.setRtmpUrl(url);
        onFetchSuccess();
    }

    @Override
    protected String getLiveTag() {
        return "rtmp";
    }

    @Override
    protected void onLiveEnded(Context app) {
    }
}
