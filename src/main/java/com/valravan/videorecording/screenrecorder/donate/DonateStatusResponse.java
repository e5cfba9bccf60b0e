/*
 * Carries one donated flag under status. The flag reads false when unset, and status itself may be
 * null.
 */
package com.valravan.videorecording.screenrecorder.donate;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

public class DonateStatusResponse extends ApiResponse {

    public DonateStatus status;

    public static class DonateStatus {
        public boolean donated;
    }
}
