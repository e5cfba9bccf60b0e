/*
 * Adds a single token string, null unless set, to the base code and message.
 */
package com.valravan.videorecording.screenrecorder.online.net.api.response.forward;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

@SuppressWarnings("WeakerAccess")
public class TokenResponse extends ApiResponse {

    public String token;
}
