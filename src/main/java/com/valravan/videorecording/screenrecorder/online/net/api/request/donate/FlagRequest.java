/*
 * Sends the donatable on/off setting to UserApi.updateDonatable and expects a
 * PaypalAccountResponse. The flag is fixed in the constructor and read whenever createCall runs.
 */
package com.valravan.videorecording.screenrecorder.online.net.api.request.donate;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.donate.PaypalAccountResponse;

import retrofit2.Call;

public class FlagRequest extends BaseRequest<PaypalAccountResponse> {

    private boolean enabled;

    public FlagRequest(Listener<PaypalAccountResponse> listener, boolean enabled) {
        super(listener);
        this.enabled = enabled;
    }

    @Override
    protected Call<PaypalAccountResponse> createCall() {
        // The boolean is sent as an int, 1 for true and 0 for false; for example new
        // FlagRequest(l, false) calls updateDonatable(0).
        return ApiClient.getService(UserApi.class)
                .updateDonatable(enabled ? 1 : 0);
    }
}
