/*
 * Wraps a single StatsClient in a process-wide singleton and turns app-level calls into analytics
 * reports. Every report method except reportInstallReferrer hands its work to ThreadUtils.execute,
 * so it returns at once while the client call and its log line run later; reportInstallReferrer
 * calls the client on the caller's thread. The drec methods send a JSON string under
 * "drec_json_v1", built from an "ac" action plus a label and/or a value. The exception is
 * reportDrecEvent with an empty label.
 */
package com.valravan.videorecording.screen.recorder.report.pasta;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.dxservice.core.StatsClient;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportManager {
    private static final String TAG = "a";
    private static ReportManager instance;
    private StatsClient statsClient;

    private ReportManager(Context context) {
        // The client receives the application context rather than whatever context the caller
        // passed in.
        Context applicationContext = context.getApplicationContext();
        this.statsClient = StatsClient.getInstance(applicationContext);
        this.statsClient.setReportMode(0);
    }

    /**
     * The context matters only on the first call, which builds the instance. Later calls return
     * the same object and ignore their argument.
     */
    public static ReportManager getInstance(Context context) {
        synchronized (ReportManager.class) {
            if (instance == null) {
                instance = new ReportManager(context);
            }
        }
        return instance;
    }

    public void reportAlive() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                statsClient.reportAlive();
                Logger.info(TAG, "report RecordMaster alive()");
            }
        });
    }

    public void reportStart() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                statsClient.reportStart();
                Logger.info(TAG, "report RecordMaster start()");
            }
        });
    }

    public void reportSign(final String sign) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Adds one to the "sign" counter for the given sign value.
                statsClient.reportCount("sign", sign, Integer.valueOf(1));
                Logger.info(TAG, "report sign" + sign);
            }
        });
    }

    public void reportEvent(final String key, final JSONObject eventData) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                statsClient.reportEvent(key, 0, eventData);
                Logger.info(TAG,
                        "report event, key: " + key + ", data: " + String.valueOf(eventData));
            }
        });
    }

    @Deprecated
    public void reportTextEvent(final String key, final String data) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                statsClient.reportEvent(key, 0, data);
                Logger.info(TAG, "report event, key: " + key + ", json: " + data);
            }
        });
    }

    /**
     * Builds {"r": referrer, "r_t": current epoch millis}. With a null referrer, Android's
     * JSONObject.put drops the "r" key. Since reportEvent sits inside the try, a JSONException
     * means nothing is sent, and the trace is printed only in debug builds.
     */
    public void reportInstallReferrer(Context context, String referrer) {
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("r", referrer);
            eventData.put("r_t", System.currentTimeMillis());
            this.statsClient.reportEvent("install_referrer", 0, 0, 4, eventData);
        } catch (JSONException e) {
            if (FeatureFlags.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    @Deprecated
    public void reportDrecEvent(final String action, final String label) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // An empty or null label sends a plain count of the action under "drec_v1".
                // Otherwise the action and label go as JSON under "drec_json_v1".
                if (TextUtils.isEmpty(label)) {
                    statsClient.reportCount("drec_v1", action, Integer.valueOf(1));
                } else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("ac", toAction(action));
                        data.put("label", label);
                        Logger.info(TAG, "report event, key: drec_json_v1, json: " + data.toString());
                    } catch (JSONException ignored) {

                    }
                    // Sent even if a put above failed, carrying whatever fields were added before
                    // the exception.
                    statsClient.reportEvent("drec_json_v1", 0, data.toString());
                }
            }
        });
    }

    public void reportDrecJson(final String action, final String label) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    data.put("ac", toAction(action));
                    // The label is not checked here, so a null label leaves the object with only
                    // "ac".
                    data.put("label", label);
                    Logger.info(TAG, "report event, key: drec_json_v1, json: " + data.toString());
                } catch (JSONException ignored) {
                }
                statsClient.reportEvent("drec_json_v1", 0, data.toString());
            }
        });
    }

    /**
     * Example: action "stop", label "" and value 12 produce {"ac":"stop","value":12}. A non-empty
     * label also adds "label".
     */
    public void reportDrecValue(final String action, final String label, final long value) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    data.put("ac", toAction(action));
                    data.put("value", value);
                    if (!TextUtils.isEmpty(label)) {
                        data.put("label", label);
                    }
                    Logger.info(TAG, "report event, key: drec_json_v1, json: " + data.toString());
                } catch (JSONException ignored) {
                }
                statsClient.reportEvent("drec_json_v1", 0, data.toString());
            }
        });
    }

    /**
     * Returns the action unchanged; every drec method routes its "ac" field through here.
     */
    private String toAction(final String rawAction) {
        return rawAction;
    }
}
