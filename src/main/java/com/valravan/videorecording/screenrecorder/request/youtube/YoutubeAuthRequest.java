/*
 * Sends the given robot settings to updateRobotSettings and reports through a plain ApiResponse;
 * BaseRequest decides whether to refresh the bduss login first and retries once after a bad-bduss
 * reply.
 */
package com.valravan.videorecording.screenrecorder.request.youtube;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.RobotSettings;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.DonateApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import retrofit2.Call;

public class YoutubeAuthRequest extends BaseRequest<ApiResponse> {

    /**
     * Kept by reference, so if the caller changes it before a retry after a login refresh, the
     * resent call carries the changed values.
     */
    private RobotSettings robotSettings;

    public YoutubeAuthRequest(RobotSettings robotSettings, Listener<ApiResponse> listener) {
        super(listener);
        this.robotSettings = robotSettings;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        return ApiClient.getService(DonateApi.class).updateRobotSettings(robotSettings);
    }
}
