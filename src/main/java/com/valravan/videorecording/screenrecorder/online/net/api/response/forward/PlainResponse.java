package com.valravan.videorecording.screenrecorder.online.net.api.response.forward;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

/**
 * no additional info is needed except standard ApiResponse
 */
public class PlainResponse extends ApiResponse {
}
