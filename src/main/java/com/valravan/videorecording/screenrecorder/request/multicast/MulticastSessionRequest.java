/*
 * Fetches the multi-live status as a StatusListResponse, using the token that MulticastBaseRequest
 * resolves for the enabled platform.
 */
package com.valravan.videorecording.screenrecorder.request.multicast;

import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.MultiLiveApi;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.StatusListResponse;

import retrofit2.Call;

public class MulticastSessionRequest extends MulticastBaseRequest<StatusListResponse> {


    public MulticastSessionRequest(MulticastState platformChecker, Listener<StatusListResponse> listener) {
        super(platformChecker, listener);
    }

    @Override
    protected Call<StatusListResponse> createCall() {
        // resolveToken runs here rather than in the constructor, so a token stored by a login
        // refresh is used on the retry.
        return ApiClient.getService(MultiLiveApi.class).getMultiLiveStatus(resolveToken());
    }
}
