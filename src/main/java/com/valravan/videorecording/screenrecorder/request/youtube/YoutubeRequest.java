/*
 * Sends a custom reply item to updateCustomReplyItem and reports through a plain ApiResponse; the
 * bduss login check, one refresh-and-retry and the listener notifications come from BaseRequest.
 */
package com.valravan.videorecording.screenrecorder.request.youtube;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.CustomReplyItem;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.DonateApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import retrofit2.Call;

public class YoutubeRequest extends BaseRequest<ApiResponse> {

    /**
     * Kept by reference, so each built call, including the resend after a refresh, carries the
     * item's state at the moment createCall runs.
     */
    private CustomReplyItem customReplyItem;

    public YoutubeRequest(CustomReplyItem customReplyItem, Listener<ApiResponse> listener) {
        super(listener);
        this.customReplyItem = customReplyItem;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        return ApiClient.getService(DonateApi.class).updateCustomReplyItem(customReplyItem);
    }
}
