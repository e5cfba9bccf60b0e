/*
 * Posts feedback as one JSON object to the host configured under "feedback" in ServiceCore,
 * merging the caller's extras with fixed fields. A missing host and JSON or network errors all
 * become a false result.
 */
package com.daldato.dxservice.core;

import android.content.Context;

import com.daldato.DXStatService.stat.LocaleUtil;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends user feedback to the "feedback" service.
 */
public class FeedbackClient {

    /**
     * Posts the message as JSON; returns whether the service took it.
     */
    public static boolean sendFeedback(Context context, String appKey, String version, String message, JSONObject extras) {
        String host = ServiceCore.getHost("feedback");
        if (host == null) {
            return false;
        }
        try {
            // The extras are copied through their text, which leaves the caller's object
            // untouched; the four fixed keys then overwrite any extra of the same name.
            JSONObject body = extras == null ? new JSONObject() : new JSONObject(extras.toString());
            body.put("app", appKey);
            body.put("version", version);
            body.put("message", message);
            body.put("lc", LocaleUtil.getLocale(context));
            HttpURLConnection connection = (HttpURLConnection) new URL(BackendHost.rewrite(host)).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any 2xx answer counts as accepted: 201 / 100 is 2, while 302 gives 3 and returns
                // false.
                return connection.getResponseCode() / 100 == 2;
            } finally {
                // Runs after the status is read or when an exception leaves the block, so the
                // connection is released on every path.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
