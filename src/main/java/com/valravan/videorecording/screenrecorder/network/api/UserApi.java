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

import f.b.c_2;
import f.b.e_2;
import f.b.f_2;
import f.b.i;
import f.b.o;
import f.b.t;
import f.b_2;

/**
 * All endpoints use absolute URLs. Only logout sends the bduss value, so the other calls carry no
 * session unless the client adds it elsewhere.
 */
public interface UserApi {
  @o(a = "https://backend.example/user/logout")
  b_2<ApiResponse> logout(@i(a = "bduss") String bduss);

  /**
   * The type query parameter carries platformId as an int. The fixed group=recorder stays in the
   * path together with that added query value.
   */
  @o(a = "https://backend.example/user/login?group=recorder")
  @e_2
  b_2<LoginResponse> login(@t(a = "type") int platformId, @c_2(a = "channelId") String channelId, @c_2(
      a = "channelTitle") String channelTitle, @c_2(a = "openId") String openId , @c_2(a = "accessToken") String accessToken);

  @f_2(a = "https://backend.example/user/donateScope")
  b_2<PaypalInfoResponse> getDonateScope();

  /**
   * The parameter is named limitTime in Java but sent as "leftInterval". Renaming either side
   * alone changes nothing the server sees.
   */
  @f_2(a = "https://backend.example/payment/getDonateRank")
  b_2<RewardListResponse> getDonateRank(@t(a = "leftInterval") int limitTime);

  @o(a = "https://backend.example/payment/report")
  b_2<ApiResponse> reportPayment(@t(a = "smid") String smid);

  @f_2(a = "https://backend.example/user/checkUserEmail")
  b_2<DonateStatusResponse> checkUserEmail(@t(a = "email") String email);

  /**
   * These three methods share one update endpoint and each sends a single field. The server
   * receives only the field named in that call.
   */
  @o(a = "https://backend.example/user/update")
  @e_2
  b_2<PaypalAccountResponse> updateMinRewardAmount(@c_2(a = "minRewardAmountFloat") long miniAmount);

  @o(a = "https://backend.example/user/update")
  @e_2
  b_2<PaypalAccountResponse> updateDonatable(@c_2(a = "donatable") int donatable);

  @o(a = "https://backend.example/user/update")
  @e_2
  b_2<PaypalAccountResponse> updateEmail(@c_2(a = "email") String email);

  /**
   * Unbinding is declared with the same annotation as the read-only lookups and takes no
   * arguments.
   */
  @f_2(a = "https://backend.example/user/unbindPaypal")
  b_2<ApiResponse> unbindPaypal();

  /**
   * Both Google identity calls return PaypalPayResponse. The refresh call identifies the user by
   * openId rather than by a code.
   */
  @f_2(a = "https://backend.example/identity/google/login")
  b_2<PaypalPayResponse> googleLogin(@t(a = "code") String code);

  @f_2(a = "https://backend.example/identity/google/refreshToken")
  b_2<PaypalPayResponse> refreshGoogleToken(@t(a = "openId") String openId);

  @f_2(a = "https://backend.example/user/checkDonateAvailable")
  b_2<DonateConfigResponse> checkDonateAvailable();

  @f_2(a = "https://backend.example/dgaming/getUserGiftInfo")
  b_2<MoneyResponse> getUserGiftInfo(@t(a = "channelId") String channelId);

  @f_2(a = "https://backend.example/user/donatable")
  b_2<DonatableResponse> isDonatable(@t(a = "channelId") String channelId);

  /**
   * "getSubcribeCount" is spelled as the server path expects. Correcting the spelling would change
   * the requested path.
   */
  @f_2(a = "https://backend.example/user/getSubcribeCount")
  b_2<DonateTypeResponse> getSubscribeCount(@t(a = "channelId") String channelId);
}
