/*
 * Retrofit calls that manage a multi-platform live session on the backend: fetch a live URL,
 * upload the platform list, start, stop and poll status. Every call carries the caller's bduss
 * value as a header of that name, so callers need it before any request.
 */
package com.valravan.videorecording.screenrecorder.network.api;

import com.valravan.videorecording.screenrecorder.request.multicast.MulticastListRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.PlainResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.StatusListResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.TokenResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.UrlListResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.Call;

import java.util.ArrayList;

public interface MultiLiveApi {
  @GET(value = "https://backend.example/live/url")
  Call<TokenResponse> getLiveUrl(@Header(value = "bduss") String bduss);

  /**
   * The platform entries are serialized as the request body by the configured converter. Only this
   * call sends them, since start, stop and status carry just the header.
   */
  @POST(value = "https://backend.example/live/multi/update")
  Call<ApiResponse> updateMultiLive(
      @Header(value = "bduss") String bduss, @Body ArrayList<MulticastListRequest.PlatformEntry> platforms);

  @POST(value = "https://backend.example/live/multi/start")
  Call<UrlListResponse> startMultiLive(@Header(value = "bduss") String bduss);

  @POST(value = "https://backend.example/live/multi/stop")
  Call<PlainResponse> stopMultiLive(@Header(value = "bduss") String bduss);

  @GET(value = "https://backend.example/live/multi/status")
  Call<StatusListResponse> getMultiLiveStatus(@Header(value = "bduss") String bduss);
}
