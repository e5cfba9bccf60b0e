/*
 * Builds a Retrofit call to UserApi.unbindPaypal with no arguments, typed to the plain
 * ApiResponse. The listener is passed straight to the BaseRequest constructor.
 */
package com.valravan.videorecording.screenrecorder.online.net.api.request.donate;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import retrofit2.Call;

public class DefaultRequest extends BaseRequest<ApiResponse> {

    public DefaultRequest(Listener<ApiResponse> listener) {
        super(listener);
    }

    @Override
    protected Call<ApiResponse> createCall() {
        // UserApi is requested from ApiClient each time createCall runs, and no Call is kept in a
        // field.
        return ApiClient.getService(UserApi.class)
                .unbindPaypal();
    }
}
