/*
 * Exchanges the current Facebook access token for the app's bduss through one Retrofit login call,
 * which can serve many waiting callers. Callers join a static pending list, and only the first one
 * while no request is running starts the network call. Whether the call succeeds or fails, every
 * waiting callback is notified once, then the list is emptied and the requesting flag is reset so
 * the next caller starts a new request.
 */
package com.valravan.videorecording.screen.recorder.main.account.facebook;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.donate.LoginResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class FacebookBdussRequest {
    /**
     * Callbacks that are waiting for the request in flight; it is emptied after each dispatch.
     */
    private static List<BdussCallback> pendingCallbacks = new ArrayList<>();
    /**
     * True between starting the login call and dispatching its outcome.
     */
    private static boolean requesting;

    /**
     * Waits for the login already running, or starts one with the signed-in Facebook token. No
     * Tamago token goes with a Facebook sign-in.
     */
    public static void addCallback(BdussCallback bdussCallback) {
        // The callback is always queued, even when a request is already running, so it receives
        // that request's result.
        pendingCallbacks.add(bdussCallback);
        if (!requesting) {
            requesting = true;
            requestBduss(FacebookApi.getAccessToken(), null);
        }
    }

    public interface BdussCallback {
        void onSuccess(String bduss);

        void onFailure(Exception e);
    }

    /**
     * The call is asynchronous. The outcome reaches the queued callbacks through dispatchSuccess
     * or dispatchFailure, never through a return value.
     */
    private static void requestBduss(String fbToken, final String tamagoToken) {
        ApiClient.getService(UserApi.class)
                .login(1, null, null, fbToken, tamagoToken)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        LoginResponse body = response.body();
                        String bduss = null;
                        // Retrofit leaves the body null when the response is not successful, so an
                        // HTTP error status ends up here as a failure.
                        if (body == null) {
                            dispatchFailure(new NullPointerException("body is null"));
                            return;
                        }
                        LoginResponse.LoginInfo result = body.login;
                        if (result == null) {
                            dispatchFailure(new NullPointerException("result is null"));
                            return;
                        }

                        // Success needs both a non-empty bduss and a non-empty user id; if either
                        // is missing, the whole response counts as a failure.
                        if (result.userInfo == null
                                || TextUtils.isEmpty(result.bduss)
                                || TextUtils.isEmpty(result.userInfo.userId)) {
                            dispatchFailure(new NullPointerException("request fb bdusss failed."));
                        } else {
                            // The user id is stored before any callback runs, so callbacks can
                            // already read it.
                            FacebookPrefs.getInstance().setRecordUserId(result.userInfo.userId);
                            bduss = result.bduss;
                            Logger.info("fbdrequest", "request fb bduss,result:" + result);
                            notifySuccess(bduss);
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        Logger.error("fbdrequest",
                                "request bduss failure:" + t);
                        dispatchFailure((Exception) t);
                    }
                });

    }

    /**
     * Package-level entry point that delivers a bduss to every waiting callback, the same way a
     * real response does.
     */
    static void notifySuccess(String bduss) {
        dispatchSuccess(bduss);
    }

    private static void dispatchSuccess(String bduss) {
        for (BdussCallback callback : pendingCallbacks) {
            callback.onSuccess(bduss);
        }
        // Clearing the list and resetting the flag after the loop means a callback added during
        // dispatch waits for a new request.
        pendingCallbacks.clear();
        requesting = false;
    }

    private static void dispatchFailure(Exception e) {
        for (BdussCallback callback : pendingCallbacks) {
            callback.onFailure(e);
        }
        pendingCallbacks.clear();
        requesting = false;
    }

}
