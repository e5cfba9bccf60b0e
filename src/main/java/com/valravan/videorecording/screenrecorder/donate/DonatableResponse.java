/*
 * Models a reply on whether donating is possible, which isDonatable reduces to one check on
 * success and a non-empty URL.
 */
package com.valravan.videorecording.screenrecorder.donate;

import android.text.TextUtils;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

public class DonatableResponse extends ApiResponse {

    public DonatableResult result;

    /**
     * False when the call failed, when result is missing, or when url is null or empty. The donate
     * flag plays no part.
     */
    public boolean isDonatable() {
        return isSuccess() && result != null && result.hasUrl();
    }

    public static class DonatableResult extends ApiResponse.Placeholder {
        public int donate;
        public String url;

        /**
         * Only exactly 1 counts; 0, 2 or a negative value all read as not donated.
         */
        public boolean isDonated() {
            return donate == 1;
        }

        @Override
        public String toString() {
            return "DonatableResult{" +
                    "donate='" + donate +
                    ", url=" + url +
                    '}';
        }

        public boolean hasUrl() {
            return !TextUtils.isEmpty(url);
        }
    }
}
