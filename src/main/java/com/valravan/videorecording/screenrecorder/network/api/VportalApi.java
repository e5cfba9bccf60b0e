/*
 * Retrofit calls for a vportal service: game search, a channel's status, and a form submission
 * tying a channel to a game with contact details. Paths start with a slash, so Retrofit keeps only
 * the host of the base URL and replaces its path.
 */
package com.valravan.videorecording.screenrecorder.network.api;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;
import com.valravan.videorecording.screenrecorder.member.MemberStatsResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

public interface VportalApi {
  @GET(value = "/vportal/searchGames.do")
  Call<MemberResponse> searchGames(@Query(value = "query") String query);

  @GET(value = "/vportal/status.do")
  Call<MemberStatsResponse> getVportalStatus(@Query(value = "channelId") String channelId);

  /**
   * All five values are sent form-encoded in the body.
   */
  @POST(value = "/vportal/commit.do")
  @FormUrlEncoded
  Call<ApiResponse> submitVportal(@Field(value = "channelId") String channelId, @Field(value = "gameId") String gameId, @Field(
      value = "email") String email, @Field(value = "fbAccount") String fbAccount , @Field(value = "reason") String reason);
}
