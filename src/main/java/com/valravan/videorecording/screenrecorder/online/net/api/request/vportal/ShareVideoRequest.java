package com.valravan.videorecording.screenrecorder.online.net.api.request.vportal;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.VportalApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.member.MemberStatsResponse;

import retrofit2.Call;

/**
 * One instance queries the status of one channel id.
 */
public class ShareVideoRequest extends BaseRequest<MemberStatsResponse> {

    private String channelId;

    public ShareVideoRequest(Listener<MemberStatsResponse> listener, String channelId) {
        super(listener);
        this.channelId = channelId;
    }

    @Override
    protected Call<MemberStatsResponse> createCall() {
        // The channelId is passed unchanged to getVportalStatus, and the result is a
        // MemberStatsResponse.
        return ApiClient.getService(VportalApi.class).getVportalStatus(channelId);
    }
}
