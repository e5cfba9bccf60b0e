/*
 * Adds a list of StatusItem entries, each pairing a forward URL with an int status, to the base
 * code and message.
 */
package com.valravan.videorecording.screenrecorder.online.net.api.response.forward;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class StatusListResponse extends ApiResponse {

    /**
     * Left null unless assigned, with no empty default.
     */
    public ArrayList<StatusItem> statuses;

    public static class StatusItem {

        public String forwardUrl;
        public int status;

        /**
         * Leaves forwardUrl null and status 0.
         */
        public StatusItem() {
        }

        public StatusItem(String forwardUrl, int status) {
            this.forwardUrl = forwardUrl;
            this.status = status;
        }

        @Override
        public String toString() {
            // For example, new StatusItem("a", 1) prints Status{forwardUrl='a', status=1}.
            return "Status{" +
                    "forwardUrl='" + forwardUrl + '\'' +
                    ", status=" + status +
                    '}';
        }
    }
}
