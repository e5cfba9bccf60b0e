/*
 * Sends the given list of platform entries to the multi-live update endpoint, with the token that
 * MulticastBaseRequest picks for the enabled platform.
 */
package com.valravan.videorecording.screenrecorder.request.multicast;

import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.MultiLiveApi;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import java.util.ArrayList;

import retrofit2.Call;

public class MulticastListRequest extends MulticastBaseRequest<ApiResponse> {
    /**
     * Held by reference and sent as it stands each time createCall runs, including the resend
     * after a login refresh.
     */
    private ArrayList<PlatformEntry> entries;

    public MulticastListRequest(ArrayList<PlatformEntry> entries, MulticastState platformChecker, Listener<ApiResponse> listener) {
        super(platformChecker, listener);
        this.entries = entries;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        return ApiClient.getService(MultiLiveApi.class).updateMultiLive(resolveToken(), entries);
    }

    /**
     * One item of the update body. For type 1, name "a" and value "b", toString gives "type:1
     * name:a value:b".
     */
    public static class PlatformEntry {
        public int type;
        public String name;
        public String value;

        @Override
        public String toString() {
            return "type:" + type + " name:" + name + " value:" + value;
        }
    }
}
