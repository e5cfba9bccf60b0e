/*
 * Retrofit declarations for the YouTube Data API v3, covering videos, comments and threads, live
 * chat messages and moderators, subscriptions, channels and live broadcasts. Relative paths such
 * as videos resolve against the Retrofit base URL, which therefore has to end in a slash, while
 * setThumbnail uses an absolute upload URL. Most calls take part and fields strings that choose
 * which resource parts are returned. Where a QueryMap is present, each entry becomes one more
 * query parameter for optional filters or page tokens.
 */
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
import com.valravan.videorecording.screenrecorder.broadcast.CommentListResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import java.util.HashMap;

public interface YouTubeApi {
  @GET(value = "videos")
  retrofit2.Call<CategoryListResponse> getVideo(@Query(value = "id") String videoId,
      @Query(value = "part") String part, @Query(value = "fields") String fields);

  /**
   * Deletes return Call<Object>, so whatever body comes back is handed to the converter as an
   * untyped value.
   */
  @retrofit2.http.DELETE(value = "comments")
  retrofit2.Call<Object> deleteComment(@Query(value = "id") String id);

  /**
   * paramMap adds extra query pairs such as a page token, while part and fields are fixed
   * positional arguments.
   */
  @GET(value = "liveChat/messages")
  retrofit2.Call<StreamListResponse> listLiveChatMessages(@Query(value = "part") String part,
      @Query(value = "fields") String fields, @QueryMap HashMap<String, String> paramMap);

  @GET(value = "liveStreams")
  retrofit2.Call<LiveStreamListResponse> getLiveStream(@Query(value = "id") String liveStreamId,
      @Query(value = "part") String part, @Query(value = "fields") String fields);

  @retrofit2.http.DELETE(value = "liveChat/messages")
  retrofit2.Call<Object> deleteLiveChatMessage(@Query(value = "id") String id);

  /**
   * listChannels takes no fields argument, so the response is not trimmed by one unless paramMap
   * supplies it.
   */
  @GET(value = "channels")
  retrofit2.Call<ChannelListResponse> listChannels(@Query(value = "part") String part, @QueryMap HashMap<String, String> paramMap);

  /**
   * A video's comment threads, each with its first comment and its count of replies; optional
   * parameters such as pageToken go in paramMap.
   */
  @GET(value = "commentThreads")
  retrofit2.Call<CommentListResponse<BroadcastResponse>> listCommentThreads(@Query(value = "part") String part,
      @Query(value = "videoId") String videoId, @QueryMap HashMap<String, String> paramMap);

  /**
   * The replies to one comment.
   */
  @GET(value = "comments")
  retrofit2.Call<CommentListResponse<BroadcastItem>> listComments(@Query(value = "part") String part,
      @Query(value = "parentId") String parentId);

  /**
   * Replies go to comments with a BroadcastItem body, while new top-level comments go to
   * commentThreads with a BroadcastResponse body, matching the types the two list calls return.
   */
  @POST(value = "comments")
  retrofit2.Call<BroadcastItem> insertComment(@Query(value = "part") String part, @Body BroadcastItem comment);

  @POST(value = "commentThreads")
  retrofit2.Call<BroadcastResponse> insertCommentThread(@Query(value = "part") String part, @Body BroadcastResponse commentThread);

  @GET(value = "subscriptions")
  retrofit2.Call<PlaylistItemListResponse> listSubscriptions(@Query(value = "part") String part,
      @Query(value = "fields") String fields, @QueryMap HashMap<String, String> paramMap);

  /**
   * fields here limits what the inserted subscription returns.
   */
  @POST(value = "subscriptions")
  retrofit2.Call<PlaylistItem> insertSubscription(@Query(value = "part") String part,
      @Query(value = "fields") String fields, @Body PlaylistItem subscription);

  @retrofit2.http.DELETE(value = "subscriptions")
  retrofit2.Call<Object> deleteSubscription(@Query(value = "id") String id);

  /**
   * Sets a video's thumbnail to the image sent as the body, at the API's upload address.
   */
  @POST(value = "https://www.googleapis.com/upload/youtube/v3/thumbnails/set")
  retrofit2.Call<Object> setThumbnail(@Query(value = "videoId") String videoId, @Body okhttp3.RequestBody image);

  @POST(value = "liveChat/messages")
  retrofit2.Call<LiveStream> insertLiveChatMessage(@Query(value = "part") String part, @Body LiveStream liveChatMessage);

  @POST(value = "liveChat/moderators")
  retrofit2.Call<ChannelInfo> insertLiveChatModerator(@Query(value = "part") String part,
      @Body ChannelInfo liveChatModerator);

  /**
   * mine is a boolean, so Retrofit sends it as the text true or false.
   */
  @GET(value = "liveBroadcasts")
  retrofit2.Call<LiveBroadcastListResponse> listLiveBroadcasts(@Query(value = "part") String part,
      @Query(value = "fields") String fields, @Query(value = "broadcastType") String broadcastType, @Query(value = "mine") boolean mine);

  /**
   * Both this and getLiveBroadcast decode into the nested BroadcastStatus type rather than a whole
   * LiveBroadcast. broadcastStatus names the target state.
   */
  @POST(value = "liveBroadcasts/transition")
  retrofit2.Call<LiveBroadcast.BroadcastStatus> transitionLiveBroadcast(@Query(value = "id") String broadcastId,
      @Query(value = "broadcastStatus") String broadcastStatus, @Query(value = "part") String part, @Query(value = "fields") String fields);

  /**
   * PUT sends the whole LiveBroadcast as the body, and part tells the API which of its sections to
   * write.
   */
  @PUT(value = "liveBroadcasts")
  retrofit2.Call<LiveBroadcast> updateLiveBroadcast(@Query(value = "part") String part,
      @Query(value = "fields") String fields, @Body LiveBroadcast broadcast);

  @GET(value = "liveBroadcasts")
  retrofit2.Call<LiveBroadcast.BroadcastStatus> getLiveBroadcast(@Query(value = "part") String part,
      @Query(value = "fields") String fields, @Query(value = "id") String id);

  /**
   * updateVideo sends the nested CategoryItem type as the video body but decodes the reply as a
   * CategoryListResponse, the same type getVideo returns.
   */
  @PUT(value = "videos")
  retrofit2.Call<CategoryListResponse> updateVideo(@Query(value = "part") String part, @Query(value = "fields") String fields,
      @Body CategoryListResponse.CategoryItem videoItem);
}
