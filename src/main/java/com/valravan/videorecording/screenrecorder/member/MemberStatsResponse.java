/*
 * Carries a member's level and last-seen time under stats. Unset values read as 0.
 */
package com.valravan.videorecording.screenrecorder.member;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

public class MemberStatsResponse extends ApiResponse {

    public MemberStats stats;

    public static class MemberStats extends Placeholder {
        public int level;
        public long lastSeenTime;
    }
}
