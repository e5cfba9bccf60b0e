/*
 * Looks up whether a channel accepts donations through the Retrofit UserApi isDonatable call. It
 * can run asynchronously with a DonateInfoCallback or blocking with a DonateInfo return value.
 * Both paths turn a DonatableResponse into a DonateInfo, copying the inner result's isDonated()
 * flag and url. The async path reports every failure as a VolleyError, the type the callback
 * declares. The sync path signals every failure by returning null.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.channel;

import android.content.Context;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.DonateInfo;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.base.volley.VolleyHolder;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.donate.DonatableResponse;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

public class DonateInfoLoader {

    /**
     * Cancels whatever VolleyHolder has queued under the "dntmng" tag, the same tag this class
     * uses for its log lines.
     */
    public static void cancelRequests() {
        VolleyHolder.cancelByTag("dntmng");
    }

    /**
     * onError receives either a VolleyError with the message "empty body" or one carrying the
     * network throwable's message.
     */
    public interface DonateInfoCallback {
        void onSuccess(DonateInfo info);

        void onError(VolleyError error);
    }

    /**
     * Reads the current-language string resource from the application context and logs the channel
     * id before handing off to fetchDonateInfo.
     */
    public static void loadDonateInfo(String channelId, final DonateInfoCallback callback) {
        Context context = DuRecorderApplication.getAppContext();
        final String language = context.getString(R.string.durec_current_language);
        Logger.info("dntmng", "channelId = " + channelId);
        fetchDonateInfo(channelId, language, callback);
    }

    private static void fetchDonateInfo(String channelId, String language, final DonateInfoCallback callback) {

        Logger.info("dntmng", "getDonateInfoOfChannelFromCMS");

        // On Android, Retrofit delivers onResponse and onFailure on the main thread by default, so
        // callback implementations run there.
        ApiClient.getService(UserApi.class)
                .isDonatable(channelId)
                .enqueue(new Callback<DonatableResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<DonatableResponse> call,
                                  Response<DonatableResponse> response) {
                        Logger.info("dntmng", "onResponse");
                        // A null callback is accepted; the outcome is then only logged and
                        // dropped.
                        if (callback == null) {
                            Logger.info("dntmng", "callback is null");
                            return;
                        }
                        DonatableResponse result = response.body();
                        // Retrofit gives a null body for non-2xx statuses, so an HTTP error lands
                        // here too and is reported the same way as isDonatable() being false.
                        if (result == null || !result.isDonatable()) {
                            callback.onError(new VolleyError("empty body"));
                            Logger.info("dntmng", "empty body");
                        } else {
                            // This branch is reached only when isDonatable() is true, and
                            // result.result is dereferenced directly, so the response must carry
                            // it in that case.
                            DonatableResponse.DonatableResult donateInfo = result.result;
                            DonateInfo info = new DonateInfo();
                            // canDonate comes from the inner isDonated() flag, not from the outer
                            // isDonatable() flag, which only gates this branch.
                            info.canDonate = donateInfo.isDonated();
                            info.url = donateInfo.url;
                            callback.onSuccess(info);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<DonatableResponse> call, Throwable throwable) {
                        Logger.info("dntmng", "onFail", throwable);
                        // Like the response path, this checks callback for null first.
                        if (callback == null) {
                            Logger.info("dntmng", "callback is null");
                            return;
                        }
                        callback.onError(new VolleyError(throwable.getMessage()));
                    }
                });

    }

    /**
     * Runs the same call with execute() on the calling thread, so it must not be called on the
     * main thread. It returns null for a non-200 status, a missing or non-donatable body, or an
     * IOException.
     */
    public static DonateInfo loadDonateInfoSync(String channelId) {
        Logger.info("dntmng", "getDonateInfoOfChannelSync");
        try {
            Response<DonatableResponse> response =
                    ApiClient.getService(UserApi.class)
                            .isDonatable(channelId)
                            .execute();
            Logger.info("dntmng", "onResponse");
            // Only exactly 200 passes this check, so 204 or any other 2xx status also yields null.
            if (response.code() != 200) {
                Logger.info("dntmng", "not 200");
                return null;
            }
            DonatableResponse result = response.body();
            if (result == null || !result.isDonatable()) {
                Logger.info("dntmng", "empty body");
                return null;
            }
            DonatableResponse.DonatableResult donateInfo = result.result;
            DonateInfo info = new DonateInfo();
            info.canDonate = donateInfo.isDonated();
            info.url = donateInfo.url;
            return info;
        } catch (IOException e) {
            return null;
        }
    }

}
