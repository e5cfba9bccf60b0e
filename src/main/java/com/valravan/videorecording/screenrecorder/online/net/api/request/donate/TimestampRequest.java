package com.valravan.videorecording.screenrecorder.online.net.api.request.donate;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.donate.PaypalAccountResponse;

import retrofit2.Call;

/**
 * Sets the minimum reward amount through updateMinRewardAmount.
 */
@SuppressWarnings("WeakerAccess")
public class TimestampRequest extends BaseRequest<PaypalAccountResponse> {

    /**
     * Held as a long and passed with no sign or range check, so zero or negative amounts reach
     * updateMinRewardAmount as given.
     */
    private long minRewardAmount;

    public TimestampRequest(Listener<PaypalAccountResponse> listener, long minRewardAmount) {
        super(listener);
        this.minRewardAmount = minRewardAmount;
    }

    @Override
    protected Call<PaypalAccountResponse> createCall() {
        // The amount is read from the field at call time, so the value set in the constructor is
        // the one sent.
        return ApiClient.getService(UserApi.class)
                .updateMinRewardAmount(minRewardAmount);
    }
}
