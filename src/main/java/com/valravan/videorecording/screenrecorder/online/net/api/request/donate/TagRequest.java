/*
 * Sends an email to UserApi.updateEmail and expects a PaypalAccountResponse. The email is captured
 * in the constructor and used by createCall.
 */
package com.valravan.videorecording.screenrecorder.online.net.api.request.donate;

import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.donate.PaypalAccountResponse;

import retrofit2.Call;

@SuppressWarnings("WeakerAccess")
public class TagRequest extends BaseRequest<PaypalAccountResponse> {

    private String email;

    /**
     * Parameter order is listener then value, the same as FlagRequest and TimestampRequest, so
     * calls look alike across these request types.
     */
    public TagRequest(Listener<PaypalAccountResponse> listener, String email) {
        super(listener);
        this.email = email;
    }

    @Override
    protected Call<PaypalAccountResponse> createCall() {
        // The email is sent to updateEmail without any format check, so empty or null values
        // pass through.
        return ApiClient.getService(UserApi.class)
                .updateEmail(email);
    }
}
