package com.valravan.videorecording.screenrecorder.online.net.api.request.donate;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import retrofit2.Call;

@SuppressWarnings("WeakerAccess")
public class NameRequest extends BaseRequest<ApiResponse> {

    private String name;

    public NameRequest(Listener<ApiResponse> listener, String name) {
        super(listener);
        this.name = name;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        // The stored name is the sole argument to logout; the call yields a plain ApiResponse, so
        // only code and message are available to the listener.
        return ApiClient.getService(UserApi.class).logout(name);
    }
}
