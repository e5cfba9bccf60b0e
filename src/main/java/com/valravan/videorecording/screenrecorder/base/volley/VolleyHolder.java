package com.valravan.videorecording.screenrecorder.base.volley;

import com.a.a.l;
import com.a.a.m;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

/**
 * Holds the shared Volley request queue.
 */
public class VolleyHolder {

    /**
     * Volatile so the double-checked lazy creation below publishes a fully built queue.
     */
    private static volatile m queue;

    private VolleyHolder() {
    }

    public static m getQueue() {
        if (queue == null) {
            synchronized (VolleyHolder.class) {
                if (queue == null) {
                    queue = com.a.a.a.m.a(DuRecorderApplication.getAppContext());
                }
            }
        }
        return queue;
    }

    public static void addRequest(l<?> request) {
        getQueue().a(request);
    }

    /**
     * Cancels the queued requests whose tag equals this string.
     */
    public static void cancelByTag(String tag) {
        getQueue().a(tag);
    }
}
