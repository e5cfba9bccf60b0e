package com.valravan.videorecording.screenrecorder.online.net.api.request.donate;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import retrofit2.Call;

@SuppressWarnings("WeakerAccess")
public class NameRequest extends BaseRequest<ApiResponse> {

    private String bduss;

    public NameRequest(Listener<ApiResponse> listener, String bduss) {
        super(listener);
        this.bduss = bduss;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        // The stored bduss is the sole argument to logout; the call yields a plain ApiResponse, so
        // only code and message are available to the listener.
        return ApiClient.getService(UserApi.class).logout(bduss);
    }
}
