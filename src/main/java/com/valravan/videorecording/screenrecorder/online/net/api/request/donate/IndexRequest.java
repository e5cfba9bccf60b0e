/*
 * Requests the donation rank list for one index from UserApi.getDonateRank, typed to
 * RewardListResponse. The index is set once in the constructor and passed on unchanged.
 */
package com.valravan.videorecording.screenrecorder.online.net.api.request.donate;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.donate.RewardListResponse;

import retrofit2.Call;

public class IndexRequest extends BaseRequest<RewardListResponse> {

    /**
     * No range check is made, so zero or negative values are sent as given.
     */
    private int index;

    public IndexRequest(Listener<RewardListResponse> listener, int index) {
        super(listener);
        this.index = index;
    }

    @Override
    protected Call<RewardListResponse> createCall() {
        return ApiClient.getService(UserApi.class).getDonateRank(index);
    }
}
