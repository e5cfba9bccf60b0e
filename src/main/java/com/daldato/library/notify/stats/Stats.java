/*
 * Sends notify events to the shared StatsClient under the "notify" key, with a JSON body of the
 * item id and an event type; the one-argument form reports "show".
 */
package com.daldato.library.notify.stats;

import com.daldato.dxservice.core.StatsClient;
import com.daldato.library.notify.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports how notify items are shown.
 */
public class Stats {

    public static void report(String notifyId) {
        report(notifyId, "show");
    }

    public static void report(String notifyId, String type) {
        try {
            JSONObject data = new JSONObject();
            data.put("id", notifyId);
            data.put("type", type);
            StatsClient.getInstance(AppContext.getContext()).reportEvent("notify", 0, data);
        } catch (JSONException e) {
            // A JSONException is only printed, so that event is dropped.
            e.printStackTrace();
        }
    }
}
