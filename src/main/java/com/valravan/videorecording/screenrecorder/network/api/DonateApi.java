package com.valravan.videorecording.screenrecorder.network.api;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.CustomReplyItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.RobotSettings;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.live.LiveResponse;

import f.b.a_2;
import f.b.c_2;
import f.b.e_2;
import f.b.f_2;
import f.b.o;
import f.b.t;

import java.util.List;

/**
 * Every endpoint here is declared with a full absolute URL, so none of these paths depends on a
 * client base URL.
 */
public interface DonateApi {
    /**
     * The id travels as a named field alongside the annotation on the next line, unlike the update
     * calls, which send whole objects.
     */
    @o(a = "https://backend.example/v2/robot/delCustomReplyItem")
    @e_2
    f.b_2<ApiResponse> deleteCustomReplyItem(@c_2(a = "id") long id);

    @f_2(a = "https://backend.example/v2/robot/getRobotSettings")
    f.b_2<LiveResponse> getRobotSettings();

    /**
     * The whole item is sent as the body, so every field it carries goes to the server, not just
     * the changed ones.
     */
    @o(a = "https://backend.example/v2/robot/updateCustomReplyItem")
    f.b_2<ApiResponse> updateCustomReplyItem(@a_2 CustomReplyItem customReplyItem);

    @o(a = "https://backend.example/v2/robot/updateRobotSettings")
    f.b_2<ApiResponse> updateRobotSettings(@a_2 RobotSettings robotSettings);

    /**
     * The path has no v2 segment, unlike the other robot endpoints. The channelId goes in a query
     * parameter while the ChannelInfo list forms the body.
     */
    @o(a = "https://backend.example/robot/sendSubscriptionMessage")
    f.b_2<ApiResponse> sendSubscriptionMessage(@t(a = "channelId") String channelId, @a_2 List<ChannelInfo> channelIds);
}
