/*
 * Carries a reward range as two longs and reduces it to one yes-or-no check.
 */
package com.valravan.videorecording.screenrecorder.donate;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

public class PaypalInfoResponse extends ApiResponse {

    public RewardScope scope;

    /**
     * True only when the call succeeded, scope is present and the range is open.
     */
    public boolean isRewardAvailable() {
        return isSuccess() && scope != null && scope.isScopeOpen();
    }

    public static class RewardScope extends ApiResponse.Placeholder {
        public long minRewardScopeLeft;
        public long minRewardScopeRight;

        /**
         * Strictly greater: left 5 and right 10 gives true. Equal bounds such as 10 and 10 give
         * false, and so does a reversed range.
         */
        public boolean isScopeOpen() {
            return minRewardScopeRight > minRewardScopeLeft;
        }

        @Override
        public String toString() {
            return "PaypalInfo{" +
                    "minRewardScopeLeft='" + minRewardScopeLeft + '\'' +
                    "minRewardScopeRight='" + minRewardScopeRight + '\'' +
                    '}';
        }
    }
}
