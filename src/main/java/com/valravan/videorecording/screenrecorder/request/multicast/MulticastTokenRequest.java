/*
 * Requests a live URL through getLiveUrl, sending the enabled platform's token and receiving a
 * TokenResponse; the shared login check and one-time retry apply.
 */
package com.valravan.videorecording.screenrecorder.request.multicast;

import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.MultiLiveApi;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.TokenResponse;

import retrofit2.Call;

public class MulticastTokenRequest extends MulticastBaseRequest<TokenResponse> {


    public MulticastTokenRequest(MulticastState platformChecker, Listener<TokenResponse> listener) {
        super(platformChecker, listener);
    }

    @Override
    protected Call<TokenResponse> createCall() {
        // The token is read at build time, so a Facebook token stored by loginFacebook reaches the
        // resent call.
        return ApiClient.getService(MultiLiveApi.class).getLiveUrl(resolveToken());
    }
}
