package com.valravan.videorecording.screenrecorder.donate;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

/**
 * Response that carries the donate type.
 */
public class DonateTypeResponse extends ApiResponse {

    public DonateType type;

    /**
     * Only checks that a type came back; the value of count is not checked.
     */
    public boolean isDonateAllowed() {
        return isSuccess() && type != null;
    }

    public static class DonateType extends Placeholder {
        public int count;
    }
}
