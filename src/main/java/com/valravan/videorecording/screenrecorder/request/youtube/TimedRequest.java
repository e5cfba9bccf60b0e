/*
 * Holds a single item id and builds the delete call from it; BaseRequest supplies the bduss check,
 * one refresh-and-retry after a bad-bduss reply, and the listener callbacks.
 */
package com.valravan.videorecording.screenrecorder.request.youtube;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.DonateApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import retrofit2.Call;

/**
 * Asks deleteCustomReplyItem to remove the custom reply item identified by the stored item id.
 */
public class TimedRequest extends BaseRequest<ApiResponse> {

    /**
     * Sent unchanged on each attempt, so the retry after a login refresh targets the same item.
     */
    private long itemId;

    public TimedRequest(long itemId, Listener<ApiResponse> listener) {
        super(listener);
        this.itemId = itemId;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        return ApiClient.getService(DonateApi.class).deleteCustomReplyItem(itemId);
    }

}
