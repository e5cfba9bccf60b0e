/*
 * Retrofit declarations for a backend's chat-robot endpoints: reading and saving robot settings,
 * saving or deleting one custom reply item, and sending a subscription message for a channel.
 * Every path is an absolute URL, so the Retrofit base URL does not affect these calls. Each method
 * only returns an unexecuted Call that the caller must run.
 */
package com.valravan.videorecording.screenrecorder.network.api;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.CustomReplyItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.RobotSettings;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.live.LiveResponse;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

public interface DonateApi {
    /**
     * Form-encoded, so the id goes as an id=value pair in the request body, not in the query
     * string.
     */
    @POST(value = "https://backend.example/v2/robot/delCustomReplyItem")
    @FormUrlEncoded
    retrofit2.Call<ApiResponse> deleteCustomReplyItem(@Field(value = "id") long id);

    @GET(value = "https://backend.example/v2/robot/getRobotSettings")
    retrofit2.Call<LiveResponse> getRobotSettings();

    @POST(value = "https://backend.example/v2/robot/updateCustomReplyItem")
    retrofit2.Call<ApiResponse> updateCustomReplyItem(@Body CustomReplyItem customReplyItem);

    @POST(value = "https://backend.example/v2/robot/updateRobotSettings")
    retrofit2.Call<ApiResponse> updateRobotSettings(@Body RobotSettings robotSettings);

    /**
     * channelId travels in the query string while the channel list is serialized as the body.
     */
    @POST(value = "https://backend.example/robot/sendSubscriptionMessage")
    retrofit2.Call<ApiResponse> sendSubscriptionMessage(@Query(value = "channelId") String channelId, @Body List<ChannelInfo> channelIds);
}
