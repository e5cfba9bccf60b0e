/*
 * Fetches gift info for one channel through UserApi.getUserGiftInfo. It uses raw BaseRequest,
 * Listener and Call types, so the result type is not checked at compile time.
 */
package com.valravan.videorecording.screenrecorder.online.net.api.request.donate;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;

import retrofit2.Call;

@SuppressWarnings("WeakerAccess")
public class KeyRequest extends BaseRequest {

    private String channelId;

    /**
     * Unlike the other requests here, the channel id comes before the listener.
     */
    public KeyRequest(String channelId, Listener listener) {
        super(listener);
        this.channelId = channelId;
    }

    @Override
    protected Call createCall() {
        return ApiClient.getService(UserApi.class)
                .getUserGiftInfo(channelId);
    }
}
