package com.valravan.videorecording.screenrecorder.online.net.api.request.vportal;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.VportalApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import retrofit2.Call;

@SuppressWarnings("WeakerAccess")
public class ShareDetailsRequest extends BaseRequest<ApiResponse> {

    private String channelId;
    private String gameId;
    private String email;
    private String fbAccount;
    private String reason;

    /**
     * All five values are stored as given; none are checked for null or empty here.
     */
    public ShareDetailsRequest(Listener<ApiResponse> listener, String channelId, String gameId, String email, String fbAccount, String reason) {
        super(listener);
        this.channelId = channelId;
        this.gameId = gameId;
        this.email = email;
        this.fbAccount = fbAccount;
        this.reason = reason;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        // Argument order matters: channelId, gameId, email, fbAccount, reason must line up with
        // submitVportal's parameters, as all five are Strings and a swap would still compile.
        return ApiClient.getService(VportalApi.class).submitVportal(channelId, gameId, email, fbAccount, reason);
    }
}
