package com.valravan.videorecording.screenrecorder.network.api;

import com.valravan.videorecording.screenrecorder.broadcast.ChannelListResponse;
import com.valravan.videorecording.screenrecorder.network.server.api.model.youtube.Comment;
import com.valravan.videorecording.screenrecorder.network.server.api.model.youtube.CommentThread;
import com.valravan.videorecording.screenrecorder.broadcast.LiveBroadcast;
import com.valravan.videorecording.screenrecorder.broadcast.LiveBroadcastListResponse;
import com.valravan.videorecording.screenrecorder.network.server.api.model.youtube.LiveChatMessage;
import com.valravan.videorecording.screenrecorder.network.server.api.model.youtube.LiveChatMessageListResponse;
import com.valravan.videorecording.screenrecorder.network.server.api.model.youtube.LiveChatModerator;
import com.valravan.videorecording.screenrecorder.broadcast.LiveStreamListResponse;
import com.valravan.videorecording.screenrecorder.network.server.api.model.youtube.Subscription;
import com.valravan.videorecording.screenrecorder.network.server.api.model.youtube.SubscriptionListResponse;
import com.valravan.videorecording.screenrecorder.network.server.api.model.youtube.VideoListResponse;

import f.b.a_2;
import f.b.f_2;
import f.b.o;
import f.b.p;
import f.b.t;
import f.b.u;

import java.util.HashMap;

/**
 * Paths here have no leading slash, so they are appended to the client's base URL path instead of
 * replacing it.
 */
public interface YouTubeApi {
  @f_2(a = "videos")
  f.b_2<VideoListResponse> getVideo(@t(a = "id") String videoId,
      @t(a = "part") String part, @t(a = "fields") String fields);

  /**
   * The delete calls return Object, and callers treat only success or failure as meaningful.
   */
  @f.b.b_2(a = "comments")
  f.b_2<Object> deleteComment(@t(a = "id") String id);

  /**
   * Fixed parameters are typed arguments. Optional ones go in paramMap, whose entries are added
   * under their own keys, so callers must not repeat part or fields there.
   */
  @f_2(a = "liveChat/messages")
  f.b_2<LiveChatMessageListResponse> listLiveChatMessages(@t(a = "part") String part,
      @t(a = "fields") String fields, @u HashMap<String, String> paramMap);

  @f_2(a = "liveStreams")
  f.b_2<LiveStreamListResponse> getLiveStream(@t(a = "id") String liveStreamId,
      @t(a = "part") String part, @t(a = "fields") String fields);

  @f.b.b_2(a = "liveChat/messages")
  f.b_2<Object> deleteLiveChatMessage(@t(a = "id") String id);

  @f_2(a = "channels")
  f.b_2<ChannelListResponse> listChannels(@t(a = "part") String part, @u HashMap<String, String> paramMap);

  @o(a = "comments")
  f.b_2<Comment> insertComment(@t(a = "part") String part, @a_2 Comment comment);

  @o(a = "commentThreads")
  f.b_2<CommentThread> insertCommentThread(@t(a = "part") String part, @a_2 CommentThread commentThread);

  @f_2(a = "subscriptions")
  f.b_2<SubscriptionListResponse> listSubscriptions(@t(a = "part") String part,
      @t(a = "fields") String fields, @u HashMap<String, String> paramMap);

  @o(a = "subscriptions")
  f.b_2<Subscription> insertSubscription(@t(a = "part") String part,
      @t(a = "fields") String fields, @a_2 Subscription subscription);

  @f.b.b_2(a = "subscriptions")
  f.b_2<Object> deleteSubscription(@t(a = "id") String id);

  @o(a = "liveChat/messages")
  f.b_2<LiveChatMessage> insertLiveChatMessage(@t(a = "part") String part, @a_2 LiveChatMessage liveChatMessage);

  @o(a = "liveChat/moderators")
  f.b_2<LiveChatModerator> insertLiveChatModerator(@t(a = "part") String part,
      @a_2 LiveChatModerator liveChatModerator);

  /**
   * The boolean mine is sent as a query value alongside the broadcast type.
   */
  @f_2(a = "liveBroadcasts")
  f.b_2<LiveBroadcastListResponse> listLiveBroadcasts(@t(a = "part") String part,
      @t(a = "fields") String fields, @t(a = "broadcastType") String broadcastType, @t(a = "mine") boolean mine);

  /**
   * The id and target status go only as query values. The result is read as a BroadcastStatus, not
   * a full LiveBroadcast.
   */
  @o(a = "liveBroadcasts/transition")
  f.b_2<LiveBroadcast.BroadcastStatus> transitionLiveBroadcast(@t(a = "id") String broadcastId,
      @t(a = "broadcastStatus") String broadcastStatus, @t(a = "part") String part, @t(a = "fields") String fields);

  /**
   * The part value decides which sections of the sent broadcast apply. Sections left out of part
   * are not updated from the body.
   */
  @p(a = "liveBroadcasts")
  f.b_2<LiveBroadcast> updateLiveBroadcast(@t(a = "part") String part,
      @t(a = "fields") String fields, @a_2 LiveBroadcast broadcast);

  /**
   * This shares the liveBroadcasts path with the list call but selects by id and maps the reply to
   * BroadcastStatus.
   */
  @f_2(a = "liveBroadcasts")
  f.b_2<LiveBroadcast.BroadcastStatus> getLiveBroadcast(@t(a = "part") String part,
      @t(a = "fields") String fields, @t(a = "id") String id);

  /**
   * The video is sent as a single item, yet the reply is read as a list response.
   */
  @p(a = "videos")
  f.b_2<VideoListResponse> updateVideo(@t(a = "part") String part, @t(a = "fields") String fields,
      @a_2 VideoListResponse.Video videoItem);
}
