/*
 * Retrofit declarations for the backend's account and donation endpoints: login and logout, Google
 * identity, donation settings, ranks and payment reports, and per-channel lookups. Each path is an
 * absolute URL, so these calls bypass the Retrofit base URL. Logout is the only call here that
 * sends the bduss header; the rest identify the user by query or form values alone.
 */
package com.valravan.videorecording.screenrecorder.network.api;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.donate.DonatableResponse;
import com.valravan.videorecording.screenrecorder.donate.DonateConfigResponse;
import com.valravan.videorecording.screenrecorder.donate.DonateStatusResponse;
import com.valravan.videorecording.screenrecorder.donate.PaypalPayResponse;
import com.valravan.videorecording.screenrecorder.donate.LoginResponse;
import com.valravan.videorecording.screenrecorder.donate.MoneyResponse;
import com.valravan.videorecording.screenrecorder.donate.PaypalAccountResponse;
import com.valravan.videorecording.screenrecorder.donate.PaypalInfoResponse;
import com.valravan.videorecording.screenrecorder.donate.RewardListResponse;
import com.valravan.videorecording.screenrecorder.donate.DonateTypeResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

public interface UserApi {
  @POST(value = "https://backend.example/user/logout")
  Call<ApiResponse> logout(@Header(value = "bduss") String bduss);

  /**
   * The URL already holds group=recorder, so Retrofit appends type after it; for example type=2
   * gives ?group=recorder&type=2. The four account values go form-encoded in the body.
   */
  @POST(value = "https://backend.example/user/login?group=recorder")
  @FormUrlEncoded
  Call<LoginResponse> login(@Query(value = "type") int platformId, @Field(value = "channelId") String channelId, @Field(
      value = "channelTitle") String channelTitle, @Field(value = "openId") String openId , @Field(value = "accessToken") String accessToken);

  @GET(value = "https://backend.example/user/donateScope")
  Call<PaypalInfoResponse> getDonateScope();

  /**
   * limitTime is sent under the query name leftInterval.
   */
  @GET(value = "https://backend.example/payment/getDonateRank")
  Call<RewardListResponse> getDonateRank(@Query(value = "leftInterval") int limitTime);

  @POST(value = "https://backend.example/payment/report")
  Call<ApiResponse> reportPayment(@Query(value = "smid") String smid);

  /**
   * The email goes as a query parameter, so it appears in the request URL.
   */
  @GET(value = "https://backend.example/user/checkUserEmail")
  Call<DonateStatusResponse> checkUserEmail(@Query(value = "email") String email);

  /**
   * These three methods post to the same /user/update path, each sending exactly one form field,
   * so a call carries only the value it changes. The long amount is sent as its decimal text under
   * minRewardAmountFloat.
   */
  @POST(value = "https://backend.example/user/update")
  @FormUrlEncoded
  Call<PaypalAccountResponse> updateMinRewardAmount(@Field(value = "minRewardAmountFloat") long miniAmount);

  @POST(value = "https://backend.example/user/update")
  @FormUrlEncoded
  Call<PaypalAccountResponse> updateDonatable(@Field(value = "donatable") int donatable);

  @POST(value = "https://backend.example/user/update")
  @FormUrlEncoded
  Call<PaypalAccountResponse> updateEmail(@Field(value = "email") String email);

  @GET(value = "https://backend.example/user/unbindPaypal")
  Call<ApiResponse> unbindPaypal();

  /**
   * Both Google identity calls return PaypalPayResponse. The refresh call identifies the user by
   * openId rather than by a code.
   */
  @GET(value = "https://backend.example/identity/google/login")
  Call<PaypalPayResponse> googleLogin(@Query(value = "code") String code);

  @GET(value = "https://backend.example/identity/google/refreshToken")
  Call<PaypalPayResponse> refreshGoogleToken(@Query(value = "openId") String openId);

  @GET(value = "https://backend.example/user/checkDonateAvailable")
  Call<DonateConfigResponse> checkDonateAvailable();

  /**
   * The channel lookups below each pass channelId as a query parameter and differ only in path and
   * response type.
   */
  @GET(value = "https://backend.example/dgaming/getUserGiftInfo")
  Call<MoneyResponse> getUserGiftInfo(@Query(value = "channelId") String channelId);

  @GET(value = "https://backend.example/user/donatable")
  Call<DonatableResponse> isDonatable(@Query(value = "channelId") String channelId);

  @GET(value = "https://backend.example/user/getSubcribeCount")
  Call<DonateTypeResponse> getSubscribeCount(@Query(value = "channelId") String channelId);
}
