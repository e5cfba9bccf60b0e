/*
 * Carries one amount as a double under money, and money stays null until it is filled in.
 */
package com.valravan.videorecording.screenrecorder.donate;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

public class MoneyResponse extends ApiResponse {

    public MoneyInfo money;

    public static final class MoneyInfo {
        public double amount;
    }
}
