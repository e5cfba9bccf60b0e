/*
 * Turns a Volley error into an integer code for the caller's ErrorCallback: 1 for a timeout, the
 * HTTP status for server or auth failures, 2 for connection errors and 3 for anything else. With a
 * null callback the error is only logged.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class TamagoErrorHandler {
    public static void handleError(VolleyError error, TamagoApi.ErrorCallback errorCallback) {
        Logger.info("tamerrhandler", "error = " + error);
        if (errorCallback == null) {
            return;
        }
        if (error instanceof TimeoutError) {
            errorCallback.onError(1, error);
        } else if (isHttpError(error)) {
            NetworkResponse httpError = error.networkResponse;
            // If the HTTP-type error has no networkResponse, no code is passed and the callback is
            // not called.
            if (httpError != null) {
                int statusCode = httpError.statusCode;
                if (statusCode == 400) {
                    ToastUtil.showToastRes(R.string.durec_feedback_send_fail);
                }
                Logger.info("tamerrhandler", "server error, status code = " + statusCode);

                errorCallback.onError(statusCode, error);
            }
        } else if (isConnectionError(error)) {
            errorCallback.onError(2, error);
        } else {
            errorCallback.onError(3, error);
        }
    }

    private static boolean isConnectionError(Object error) {
        return error instanceof NoConnectionError
                || error instanceof NetworkError;
    }

    private static boolean isHttpError(Object error) {
        return error instanceof ServerError
                || error instanceof com.android.volley.AuthFailureError;
    }
    
}
