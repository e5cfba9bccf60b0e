/*
 * Keeps one Volley queue for the whole app and lets requests be cancelled as a group by tag; a
 * null or empty tag becomes "twirequmanager" both when adding and when cancelling.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

public class TwitchRequestManager {

    private volatile static RequestQueue queue;

    private TwitchRequestManager() {
    }

    public static RequestQueue getRequestQueue() {
        // Double-checked locking: volatile makes a queue built by another thread visible, and the
        // inner check stops two threads each building one.
        if (queue == null) {
            synchronized (TwitchRequestManager.class) {
                if (queue == null) {
                    queue = com.android.volley.toolbox.Volley.newRequestQueue(DuRecorderApplication.getAppContext());
                }
            }
        }
        return queue;
    }

    public static void addRequest(Request request, String tag) {
        if (request == null) {
            return;
        }

        tag = TextUtils.isEmpty(tag) ? "twirequmanager" : tag;
        // passed as Object so the tag setter is chosen, not the String overload
        request.setTag((Object) tag);
        getRequestQueue().add(request);
    }

    public static void cancelRequests(String tag) {
        tag = TextUtils.isEmpty(tag) ? "twirequmanager" : tag;
        // cancelAll cancels every request in this queue whose tag equals the string, e.g. all of a
        // TwitchLiveController's lookups under "twilrequest".
        getRequestQueue().cancelAll(tag);
    }
}
