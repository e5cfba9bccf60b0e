package com.valravan.videorecording.screenrecorder.network.api;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;
import com.valravan.videorecording.screenrecorder.member.MemberStatsResponse;

import f.b.c_2;
import f.b.e_2;
import f.b.f_2;
import f.b.o;
import f.b.t;
import f.b_2;

/**
 * Unlike the other interfaces, these paths are relative and begin with "/", so they depend on the
 * base URL of the client that builds this interface.
 */
public interface VportalApi {
  @f_2(a = "/vportal/searchGames.do")
  b_2<MemberResponse> searchGames(@t(a = "query") String query);

  @f_2(a = "/vportal/status.do")
  b_2<MemberStatsResponse> getVportalStatus(@t(a = "channelId") String channelId);

  /**
   * All five values go as named fields. Each is sent under the exact name in its annotation.
   */
  @o(a = "/vportal/commit.do")
  @e_2
  b_2<ApiResponse> submitVportal(@c_2(a = "channelId") String channelId, @c_2(a = "gameId") String gameId, @c_2(
      a = "email") String email, @c_2(a = "fbAccount") String fbAccount , @c_2(a = "reason") String reason);
}
