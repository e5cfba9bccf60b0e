/*
 * Carries one enabled flag under config. The config field may be null, so check it before reading
 * the flag.
 */
package com.valravan.videorecording.screenrecorder.donate;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

public class DonateConfigResponse extends ApiResponse {

    public DonateConfig config;

    public static class DonateConfig {
        public boolean enabled;
    }
}
