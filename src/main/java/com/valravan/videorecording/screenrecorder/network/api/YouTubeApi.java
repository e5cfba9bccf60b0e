package com.valravan.videorecording.screenrecorder.network.api;

import com.valravan.videorecording.screenrecorder.broadcast.ChannelListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.BroadcastItem;
import com.valravan.videorecording.screenrecorder.broadcast.BroadcastResponse;
import com.valravan.videorecording.screenrecorder.broadcast.LiveBroadcast;
import com.valravan.videorecording.screenrecorder.broadcast.LiveBroadcastListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.LiveStream;
import com.valravan.videorecording.screenrecorder.broadcast.StreamListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.ChannelInfo;
import com.valravan.videorecording.screenrecorder.broadcast.LiveStreamListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.PlaylistItem;
import com.valravan.videorecording.screenrecorder.broadcast.PlaylistItemListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.CategoryListResponse;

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
  f.b_2<CategoryListResponse> getVideo(@t(a = "id") String videoId,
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
  f.b_2<StreamListResponse> listLiveChatMessages(@t(a = "part") String part,
      @t(a = "fields") String fields, @u HashMap<String, String> paramMap);

  @f_2(a = "liveStreams")
  f.b_2<LiveStreamListResponse> getLiveStream(@t(a = "id") String liveStreamId,
      @t(a = "part") String part, @t(a = "fields") String fields);

  @f.b.b_2(a = "liveChat/messages")
  f.b_2<Object> deleteLiveChatMessage(@t(a = "id") String id);

  @f_2(a = "channels")
  f.b_2<ChannelListResponse> listChannels(@t(a = "part") String part, @u HashMap<String, String> paramMap);

  @o(a = "comments")
  f.b_2<BroadcastItem> insertComment(@t(a = "part") String part, @a_2 BroadcastItem comment);

  @o(a = "commentThreads")
  f.b_2<BroadcastResponse> insertCommentThread(@t(a = "part") String part, @a_2 BroadcastResponse commentThread);

  @f_2(a = "subscriptions")
  f.b_2<PlaylistItemListResponse> listSubscriptions(@t(a = "part") String part,
      @t(a = "fields") String fields, @u HashMap<String, String> paramMap);

  @o(a = "subscriptions")
  f.b_2<PlaylistItem> insertSubscription(@t(a = "part") String part,
      @t(a = "fields") String fields, @a_2 PlaylistItem subscription);

  @f.b.b_2(a = "subscriptions")
  f.b_2<Object> deleteSubscription(@t(a = "id") String id);

  @o(a = "liveChat/messages")
  f.b_2<LiveStream> insertLiveChatMessage(@t(a = "part") String part, @a_2 LiveStream liveChatMessage);

  @o(a = "liveChat/moderators")
  f.b_2<ChannelInfo> insertLiveChatModerator(@t(a = "part") String part,
      @a_2 ChannelInfo liveChatModerator);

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
  f.b_2<CategoryListResponse> updateVideo(@t(a = "part") String part, @t(a = "fields") String fields,
      @a_2 CategoryListResponse.CategoryItem videoItem);
}
