/*
 * Turns a Volley request failure into an integer code for the caller's error callback. Each error
 * is logged first, and with no callback nothing else happens. A timeout gives 1, a server or auth
 * failure is settled by its HTTP status in handleHttpStatus, a no-connection or network failure
 * gives 2, and any other error gives 3.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.net.HttpURLConnection;

public class TwitchErrorHandler {
    public static void handle(VolleyError error, TwitchApi.ErrorCallback errCb) {
        Logger.info("twierrhandler", "error = " + error);
        if (errCb == null) return;

        if (error instanceof TimeoutError) {
            errCb.onError(1, error);
        } else if (isServerFailure(error)) {
            handleHttpStatus(error, errCb);
        } else if (isNetworkFailure(error)) {
            errCb.onError(2, error);
        } else {
            errCb.onError(3, error);
        }
    }

    private static boolean isNetworkFailure(Object error) {
        return error instanceof NoConnectionError || error instanceof NetworkError;
    }

    private static boolean isServerFailure(Object error) {
        return error instanceof ServerError || error instanceof AuthFailureError;
    }

    /**
     * With no networkResponse, no callback fires at all. A 403, a 422 or any status of 500 or more
     * is logged and falls through to code 4. Any unlisted status, such as 404, also reaches code 4
     * but is not logged, and 429 gives 5.
     */
    private static void handleHttpStatus(VolleyError error, TwitchApi.ErrorCallback errCb) {
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            if (networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                Logger.info("twierrhandler", "status code = " + networkResponse.statusCode);
            } else if (networkResponse.statusCode == 422) {
                Logger.info("twierrhandler", "status code = " + networkResponse.statusCode);
            } else if (networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Logger.info("twierrhandler", "status code = " + networkResponse.statusCode);
                if (error instanceof AuthFailureError) {
                    errCb.onError(6, error);
                }
                return;
            } else if (networkResponse.statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                Logger.info("twierrhandler", "status code = " + networkResponse.statusCode);
            } else if (networkResponse.statusCode == 429) {
                Logger.info("twierrhandler", "status code = " + 429);
                errCb.onError(5, error);
                return;
            }
            errCb.onError(4, error);
        }
    }
}
