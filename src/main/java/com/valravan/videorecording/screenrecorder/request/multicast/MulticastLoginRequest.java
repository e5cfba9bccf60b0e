/*
 * Asks the multi-live start endpoint for a UrlListResponse, using the token of whichever multicast
 * platform is enabled; the login check, refresh and single retry come from the base classes.
 */
package com.valravan.videorecording.screenrecorder.request.multicast;

import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.MultiLiveApi;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.UrlListResponse;

import retrofit2.Call;

public class MulticastLoginRequest extends MulticastBaseRequest<UrlListResponse> {


    public MulticastLoginRequest(MulticastState platformChecker, Listener<UrlListResponse> listener) {
        super(platformChecker, listener);
    }

    @Override
    protected Call<UrlListResponse> createCall() {
        // Built anew on each send, so a retry after a refresh carries the renewed token.
        return ApiClient.getService(MultiLiveApi.class).startMultiLive(resolveToken());
    }
}
