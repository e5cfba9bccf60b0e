/*
 * One lazily made instance serves every caller and ignores the context; priority, policy and
 * channel arguments go unused.
 */
package com.daldato.dxservice.core;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the stats SDK's analytics client: analytics can't be sent here, so each report is
 * written to the log.
 */
public class StatsClient {

    private static StatsClient instance;

    private int reportMode;

    private StatsClient() {
    }

    public static synchronized StatsClient getInstance(Context context) {
        if (instance == null) {
            instance = new StatsClient();
        }
        return instance;
    }

    public void setReportMode(int mode) {
        reportMode = mode;
    }

    public void reportAlive() {
        log("alive", null);
    }

    public void reportStart() {
        log("start", null);
    }

    public void reportCount(String key, String value, Integer count) {
        log(key, value + "=" + count);
    }

    public void reportEvent(String key, int priority, Object data) {
        log(key, data);
    }

    public void reportEvent(String key, int priority, int policy, int channel, Object data) {
        log(key, data);
    }

    private void log(String key, Object data) {
        Log.i("StatsClient", "mode " + reportMode + " " + key + ": " + data);
    }
}
