/*
 * Lists rewards, each a name with a float amount. The list field is null until it is filled in.
 */
package com.valravan.videorecording.screenrecorder.donate;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import java.util.List;

public class RewardListResponse extends ApiResponse {

    public List<RewardItem> rewards;

    public static class RewardItem extends Placeholder {
        public String name;
        public float amount;
    }
}
