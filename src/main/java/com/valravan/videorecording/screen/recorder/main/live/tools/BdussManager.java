/*
 * Exchanges Google credentials with the app's user service for a session token and stores the
 * result in YouTubeSessionState. requestBduss sends a Google access token and ends in success,
 * failure, or need-auth depending on whether the returned account is bound. refreshBduss and
 * refreshBdussSync refresh the token with the stored open id, one asynchronously and one blocking.
 * Callbacks may be null, and failure messages are prefixed with "BDUSS_". hasUsableBduss tells
 * callers whether a refresh or login is needed at all.
 */
package com.valravan.videorecording.screen.recorder.main.live.tools;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeSessionState;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.donate.PaypalPayResponse;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;

public class BdussManager {

    public static void requestBduss(String accessToken, NeedAuthCallback callback) {
        fetchBduss(accessToken, callback);
    }

    /**
     * A reply counts as a failure when the body is missing, isPaypalReady is false, or the email
     * is empty. Otherwise the login info is saved before the callback is told whether the account
     * is bound.
     */
    private static void fetchBduss(String accessToken, final NeedAuthCallback callback) {
        ApiClient.getService(UserApi.class).googleLogin(accessToken).enqueue(new retrofit2.Callback<PaypalPayResponse>() {
            @Override
            public void onResponse(Call<PaypalPayResponse> call, Response<PaypalPayResponse> response) {
                PaypalPayResponse respData = response.body();
                if (respData == null || !respData.isPaypalReady() || TextUtils.isEmpty(respData.payInfo.email)) {
                    String bdussErrorMsg = bdussErrorMessage(describeResponse(respData));
                    notifyFailure(callback, bdussErrorMsg);
                } else {
                    PaypalPayResponse.PaypalPayInfo payInfo = respData.payInfo;
                    saveAccount(payInfo);
                    if (payInfo.bound) {
                        notifySuccess(callback);
                    } else {
                        notifyNeedAuth(callback);
                    }
                }
            }

            @Override
            public void onFailure(Call<PaypalPayResponse> call, Throwable t) {
                // A throwable with no message gives "BDUSS_null", since concatenating null yields
                // "null".
                String errorMessage = bdussErrorMessage(t.getMessage());
                notifyFailure(callback, errorMessage);
            }
        });
    }

    private static String bdussErrorMessage(String msg) {
        return "BDUSS_" + msg;
    }

    /**
     * For a 200 reply, it names the first empty field among status, account and email. For
     * example, an empty status gives "access token,is null". Any other code gives code and
     * message, so 500 with "x" becomes "500_x".
     */
    private static String describeResponse(PaypalPayResponse response) {
        StringBuilder s = new StringBuilder();
        if (response == null) {
            s.append("response is null");
        } else if (response.code == 200) {
            if (TextUtils.isEmpty(response.payInfo.status)) {
                s.append("access token,");
            } else if (TextUtils.isEmpty(response.payInfo.account)) {
                s.append("bduss,");
            } else if (TextUtils.isEmpty(response.payInfo.email)) {
                s.append("openId");
            }
            s.append("is null");
        } else {
            s.append(response.code).append("_").append(response.message);
        }
        return s.toString();
    }


    /***
     * Refreshes the access token and bduss.
     */
    public static void refreshBduss(final NeedAuthCallback callback) {
        String openId = LiveToolsPrefs.getOpenId();
        // The open id comes from LiveToolsPrefs, so a prior successful login is assumed.
        ApiClient.getService(UserApi.class).refreshGoogleToken(openId).enqueue(new retrofit2.Callback<PaypalPayResponse>() {
            @Override
            public void onResponse(Call<PaypalPayResponse> call, Response<PaypalPayResponse> response) {
                // This is checked before the body, because a 403 with that exact message means the
                // server may not refresh and the user must grant offline access again.
                if (isNeedAuthResponse(response)) {
                    notifyNeedAuth(callback);
                    return;
                }

                PaypalPayResponse respData = response.body();
                if (respData == null || !respData.isPaypalReady()) {
                    if (callback != null) {
                        String errorMessage = bdussErrorMessage("refresh failed_" + describeResponse(respData));
                        notifyFailure(callback, errorMessage);
                    }
                    return;
                }
                PaypalPayResponse.PaypalPayInfo payInfo = respData.payInfo;
                // Only the token, account and expiry are updated here; the full login info is
                // saved only by requestBduss.
                YouTubeSessionState.getInstance().saveToken(payInfo.status, payInfo.account, payInfo.expireTime);
                notifySuccess(callback);
            }

            @Override
            public void onFailure(Call<PaypalPayResponse> call, Throwable t) {
                String errorMessage = bdussErrorMessage(t.getMessage());
                notifyFailure(callback, errorMessage);
            }
        });
    }

    /**
     * Blocks on execute, so it must run off the Android main thread. It returns false for both I/O
     * errors and bad replies, and it does not detect the need-auth case.
     */
    public static boolean refreshBdussSync() {
        try {
            String openId = LiveToolsPrefs.getOpenId();
            Response<PaypalPayResponse> response = ApiClient.getService(UserApi.class).refreshGoogleToken(openId).execute();
            PaypalPayResponse respData = response.body();
            if (respData == null || !respData.isPaypalReady()) {
                return false;
            } else {
                PaypalPayResponse.PaypalPayInfo payInfo = respData.payInfo;
                YouTubeSessionState.getInstance().saveToken(payInfo.status, payInfo.account, payInfo.expireTime);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void saveAccount(PaypalPayResponse.PaypalPayInfo payInfo) {
        YouTubeSessionState.getInstance().saveLoginInfo(payInfo);
    }

    private static void notifySuccess(Callback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private static void notifyNeedAuth(NeedAuthCallback callback) {
        if (callback != null) {
            callback.onNeedAuth();
        }
    }

    /**
     * Logging happens only when a callback exists, so failures with a null callback leave no
     * trace.
     */
    private static void notifyFailure(Callback callback, String msg) {
        if (callback != null) {
            Logger.info("bdussmgr", "request bduss fail:" + msg);
            callback.onFailure(msg);
        }
    }

    public static boolean isAccountChanged() {
        return YouTubeSessionState.getInstance().isAccountChanged();
    }

    /**
     * Usable means both stored credentials, an unexpired token and isAccountChanged being false.
     */
    public static boolean hasUsableBduss() {
        return !TextUtils.isEmpty(YouTubeSessionState.getInstance().getBduss()) && !TextUtils.isEmpty(LiveToolsPrefs.getSsudb())
                && !YouTubeSessionState.getInstance().isTokenExpired()&& !isAccountChanged();
    }

    private static boolean isNeedAuthResponse(Response<PaypalPayResponse> response) {
        // Matches the status text exactly, so any change in the server's wording turns this case
        // into an ordinary failure.
        return response != null && response.code() == 403 && "The user didn't authorize sever to refresh token".equals(response.message());
    }

    public interface Callback {
        void onSuccess();

        void onFailure(String msg);
    }

    /**
     * Extends Callback with the case where the server needs the user to re-authorize before a
     * token can be issued.
     */
    public interface NeedAuthCallback extends Callback {
        void onNeedAuth();
    }
}
