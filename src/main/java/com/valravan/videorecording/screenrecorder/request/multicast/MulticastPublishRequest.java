/*
 * Calls the multi-live stop endpoint with the enabled platform's token and expects a
 * PlainResponse, whose success flag the base class checks before notifying the listener.
 */
package com.valravan.videorecording.screenrecorder.request.multicast;

import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.MultiLiveApi;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.PlainResponse;

import retrofit2.Call;

public class MulticastPublishRequest extends MulticastBaseRequest<PlainResponse> {


    public MulticastPublishRequest(MulticastState platformChecker, Listener<PlainResponse> listener) {
        super(platformChecker, listener);
    }

    @Override
    protected Call<PlainResponse> createCall() {
        // When neither platform is enabled, the empty token from resolveToken is sent as it is.
        return ApiClient.getService(MultiLiveApi.class).stopMultiLive(resolveToken());
    }
}
