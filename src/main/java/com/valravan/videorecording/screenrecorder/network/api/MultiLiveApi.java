package com.valravan.videorecording.screenrecorder.network.api;

import com.valravan.videorecording.screenrecorder.request.multicast.MulticastListRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.PlainResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.StatusListResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.TokenResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.UrlListResponse;

import f.b.a_2;
import f.b.f_2;
import f.b.i;
import f.b.o;
import f.b_2;

import java.util.ArrayList;

/**
 * Every call except update sends only the bduss value as its one input. That value is attached
 * under the name "bduss", the same as in UserApi.
 */
public interface MultiLiveApi {
  @f_2(a = "https://backend.example/live/url")
  b_2<TokenResponse> getLiveUrl(@i(a = "bduss") String bduss);

  /**
   * The full platform list is sent as the body. Callers must pass the complete set they want,
   * since no per-entry call exists.
   */
  @o(a = "https://backend.example/live/multi/update")
  b_2<ApiResponse> updateMultiLive(
      @i(a = "bduss") String bduss, @a_2 ArrayList<MulticastListRequest.PlatformEntry> platforms);

  /**
   * Start, stop and status each return a different response type. Callers must read the type
   * matching the call they made.
   */
  @o(a = "https://backend.example/live/multi/start")
  b_2<UrlListResponse> startMultiLive(@i(a = "bduss") String bduss);

  @o(a = "https://backend.example/live/multi/stop")
  b_2<PlainResponse> stopMultiLive(@i(a = "bduss") String bduss);

  @f_2(a = "https://backend.example/live/multi/status")
  b_2<StatusListResponse> getMultiLiveStatus(@i(a = "bduss") String bduss);
}
