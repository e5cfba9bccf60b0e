package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util;

import com.a.a.h;
import com.a.a.i;
import com.a.a.j;
import com.a.a.q;
import com.a.a.r;
import com.a.a.s;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Maps a network error to a code for the callback: 1 for r, the HTTP status for q or a_2, 2 for j
 * or h, and 3 for anything else.
 */
public class TamagoErrorHandler {
    public static void handleError(s error, TamagoApi.ErrorCallback errorCallback) {
        Logger.info("tamerrhandler", "error = " + error);
        // With no callback, the error is only logged.
        if (errorCallback == null) {
            return;
        }
        if (error instanceof r) {
            errorCallback.onError(1, error);
        } else if (isHttpError(error)) {
            i httpError = error.a;
            // An HTTP-type error with no response object reaches no callback at all.
            if (httpError != null) {
                int statusCode = httpError.a;
                // A status of 400 also shows a toast before the callback runs.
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
        return error instanceof j
                || error instanceof h;
    }

    private static boolean isHttpError(Object error) {
        return error instanceof q
                || error instanceof com.a.a.a_2;
    }
    
}
