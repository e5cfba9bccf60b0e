/*
 * Fetches robot settings from DonateApi as a LiveResponse with no arguments, relying on
 * BaseRequest for the bduss check, one refresh-and-retry and the listener callbacks.
 */
package com.valravan.videorecording.screenrecorder.request.youtube;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.DonateApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.live.LiveResponse;

import retrofit2.Call;

public class SimpleRequest extends BaseRequest<LiveResponse> {

    public SimpleRequest(Listener<LiveResponse> listener) {
        super(listener);
    }

    @Override
    protected Call<LiveResponse> createCall() {
        return ApiClient.getService(DonateApi.class).getRobotSettings();
    }
}
