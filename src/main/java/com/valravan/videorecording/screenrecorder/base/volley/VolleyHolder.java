/*
 * Lazily creates one Volley RequestQueue with the application context and routes adding and tag
 * cancellation through it, so all callers share that queue; the volatile field with a second null
 * check inside the lock means concurrent first calls build only one.
 */
package com.valravan.videorecording.screenrecorder.base.volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

/**
 * Holds the shared Volley request queue.
 */
public class VolleyHolder {

    private static volatile RequestQueue queue;

    private VolleyHolder() {
    }

    public static RequestQueue getQueue() {
        if (queue == null) {
            synchronized (VolleyHolder.class) {
                if (queue == null) {
                    queue = com.android.volley.toolbox.Volley.newRequestQueue(DuRecorderApplication.getAppContext());
                }
            }
        }
        return queue;
    }

    public static void addRequest(Request<?> request) {
        getQueue().add(request);
    }

    /**
     * Cancels every queued or running request whose tag equals the given string.
     */
    public static void cancelByTag(String tag) {
        getQueue().cancelAll(tag);
    }
}
