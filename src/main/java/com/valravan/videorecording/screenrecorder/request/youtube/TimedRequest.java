package com.valravan.videorecording.screenrecorder.request.youtube;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.DonateApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import retrofit2.Call;

/**
 * Asks deleteCustomReplyItem to remove the custom reply item identified by the stored timestamp.
 */
public class TimedRequest extends BaseRequest<ApiResponse> {

    private long timestamp;

    public TimedRequest(long timestamp, Listener<ApiResponse> listener) {
        super(listener);
        this.timestamp = timestamp;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        return ApiClient.getService(DonateApi.class).deleteCustomReplyItem(timestamp);
    }

}
