package com.valravan.videorecording.screenrecorder.online.net.api.request.vportal;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.VportalApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;

import retrofit2.Call;

/**
 * Result arrives as a MemberResponse.
 */
public class ShareUrlRequest extends BaseRequest<MemberResponse> {

    private final String query;

    public ShareUrlRequest(Listener<MemberResponse> listener, String query) {
        super(listener);
        this.query = query;
    }

    @Override
    protected Call<MemberResponse> createCall() {
        // The query is the only argument to searchGames; the field is final, so it cannot change
        // between calls.
        return ApiClient.getService(VportalApi.class).searchGames(query);
    }
}
