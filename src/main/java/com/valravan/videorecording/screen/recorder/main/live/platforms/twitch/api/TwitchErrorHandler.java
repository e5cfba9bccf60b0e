package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api;

import com.a.a.a_2;
import com.a.a.h;
import com.a.a.i;
import com.a.a.j;
import com.a.a.q;
import com.a.a.r;
import com.a.a.s;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.net.HttpURLConnection;

public class TwitchErrorHandler {
    /**
     * Codes passed to the callback: 1 for r, 2 for network failures, 3 for anything else, and 4 to
     * 6 for the server status cases below.
     */
    public static void handle(s error, TwitchApi.ErrorCallback errCb) {
        Logger.info("twierrhandler", "error = " + error);
        // The error is logged even when there is no callback to notify.
        if (errCb == null) return;

        // The order matters if one error type extends another, because the first matching branch
        // wins.
        if (error instanceof r) {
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
        return error instanceof j || error instanceof h;
    }

    private static boolean isServerFailure(Object error) {
        return error instanceof q || error instanceof a_2;
    }

    private static void handleHttpStatus(s error, TwitchApi.ErrorCallback errCb) {
        i networkResponse = error.a;
        // A server failure without a response reports nothing at all.
        if (networkResponse != null) {
            if (networkResponse.a == HttpURLConnection.HTTP_FORBIDDEN) {
                Logger.info("twierrhandler", "status code = " + networkResponse.a);
            } else if (networkResponse.a == 422) {
                Logger.info("twierrhandler", "status code = " + networkResponse.a);
            } else if (networkResponse.a == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Logger.info("twierrhandler", "status code = " + networkResponse.a);
                if (error instanceof a_2) {
                    errCb.onError(6, error);
                }
                return;
            } else if (networkResponse.a >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                Logger.info("twierrhandler", "status code = " + networkResponse.a);
            } else if (networkResponse.a == 429) {
                Logger.info("twierrhandler", "status code = " + 429);
                errCb.onError(5, error);
                return;
            }
            errCb.onError(4, error);
        }
    }
}
