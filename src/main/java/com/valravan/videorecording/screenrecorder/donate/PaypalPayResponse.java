/*
 * Models a payment setup reply with status, expiry, flags, account and contact fields, plus nested
 * profile and bank blocks. isPaypalReady reduces it to one readiness check.
 */
package com.valravan.videorecording.screenrecorder.donate;

import android.text.TextUtils;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

public class PaypalPayResponse extends ApiResponse {
    public PaypalPayInfo payInfo;

    /**
     * Needs success, a payInfo block, and non-empty status and account. verified, bound and
     * expireTime are never read, so any non-empty status text passes.
     */
    public boolean isPaypalReady() {
        return isSuccess() && payInfo != null
                && !TextUtils.isEmpty(payInfo.status)
                && !TextUtils.isEmpty(payInfo.account);
    }

    public static final class PaypalPayInfo extends Placeholder {
        public String status;
        public long expireTime;
        public boolean verified;
        public boolean bound;
        public String account;
        public String email;
        public String name;
        public PaypalPayProfile profile;
        public PaypalPayBank bank;

        public static final class PaypalPayProfile {
            public int level;
            /**
             * 1 -> verified
             */
            public int verifiedState;
            public String accountId;
            public String channelId;
            public String channelTitle;
            public String phone;
            public String firstName;
            public String lastName;
            public String country;
            public String address;

            /**
             * Only verifiedState 1 counts; any other value, including an unset 0, reads as
             * unverified.
             */
            public boolean isVerified() {
                return verifiedState == 1;
            }
        }

        public static final class PaypalPayBank {
            public String accountUnit;
        }
    }
}
