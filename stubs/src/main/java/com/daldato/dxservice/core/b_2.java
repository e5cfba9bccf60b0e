package com.daldato.dxservice.core;

import android.content.Context;

/**
 * Stand-in for the stats SDK's event reporter: hands each event to the StatsClient stand-in.
 */
public class b_2 {

    private final StatsClient client;

    private b_2(Context context) {
        client = StatsClient.getInstance(context);
    }

    public static b_2 a(Context context) {
        return new b_2(context);
    }

    public void a(String key, int priority, int policy, int channel, Object data) {
        client.reportEvent(key, priority, policy, channel, data);
    }
}
