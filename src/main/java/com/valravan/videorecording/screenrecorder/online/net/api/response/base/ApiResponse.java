/*
 * Base reply with a numeric code and a message, plus helpers that classify them. It also holds a
 * shared Callback whose two methods do nothing.
 */
package com.valravan.videorecording.screenrecorder.online.net.api.response.base;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiResponse {

    /**
     * Empty base type, which LiveResponse.RobotSettingsInfo extends.
     */
    public static class Placeholder {
    }

    public int code;
    public String message;

    public boolean isSuccess() {
        // Only code 200 counts as success, and any other code, including other 2xx values, gives
        // false.
        return code == 200;
    }

    public boolean isBadBduss() {
        // Both parts must hold. The literal comes first, so a null message gives false.
        return code == 401 && "bad bduss".equals(message);
    }

    public static Callback<ApiResponse> callback = new Callback<ApiResponse>() {

        @Override
        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
            // no-op
        }

        @Override
        public void onFailure(Call<ApiResponse> call, Throwable t) {
            // no-op
        }
    };
}
