/*
 * Describes a payout account: ids, type, email, an integer enabled flag, a minimum reward amount
 * and a donate URL. isPaypalEnabled turns the integer flag into a boolean.
 */
package com.valravan.videorecording.screenrecorder.donate;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

public class PaypalAccountResponse extends ApiResponse {

    public PaypalAccountInfo account;

    public static class PaypalAccountInfo extends ApiResponse.Placeholder {
        public String userId;
        public String accountType;
        public String email;
        public int enabled;
        public long minRewardAmount;
        public String donateUrl;

        /**
         * Only exactly 1 means enabled; 0 or any other value reads as disabled.
         */
        public boolean isPaypalEnabled() {
            return enabled == 1;
        }

        @Override
        public String toString() {
            return "PaypalInfo{" +
                    "userId='" + userId + '\'' +
                    ", accountType='" + accountType + '\'' +
                    ", email='" + email + '\'' +
                    ", minRewardAmount=" + minRewardAmount +
                    ", donateUrl='" + donateUrl + '\'' +
                    '}';
        }
    }
}
