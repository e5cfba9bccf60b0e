package com.valravan.videorecording.screenrecorder.online.net.api.request.vportal;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.VportalApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import retrofit2.Call;

@SuppressWarnings("WeakerAccess")
public class ShareDetailsRequest extends BaseRequest<ApiResponse> {

    private String title;
    private String subtitle;
    private String url;
    private String token;
    private String source;

    /**
     * All five values are stored as given; none are checked for null or empty here.
     */
    public ShareDetailsRequest(Listener<ApiResponse> listener, String title, String subtitle, String url, String token, String source) {
        super(listener);
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.token = token;
        this.source = source;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        // Argument order matters: title, subtitle, url, token, source must line up with
        // submitVportal's parameters, as all five are Strings and a swap would still compile.
        return ApiClient.getService(VportalApi.class).submitVportal(title, subtitle, url, token, source);
    }
}
