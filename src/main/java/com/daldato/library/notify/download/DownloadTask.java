/*
 * Mutable record of one download. serialize turns it into JSON and deserialize turns it back for
 * NotifyItemStore, while DownloadRunnable fills status and filePath. The context and
 * networkChecker are not part of the JSON. A deserialized task gets its context from AppContext
 * and has no checker until one is assigned.
 */
package com.daldato.library.notify.download;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A download of a notify item's file, stored by NotifyItemStore under its id, which is its uri.
 * Status codes: 192 running, 200 done, 195 waiting for a network that isn't roaming, 400 and
 * above failed.
 */
public class DownloadTask {

    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_WAITING_FOR_NETWORK = 195;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_ERROR = 400;

    final Context context;
    public String id;
    public String uri;
    public String notifyId;
    public String extras;
    public String allowedNetworkTypes;
    public int status;
    /** The downloaded file, once status is 200. */
    public String filePath;
    NetworkChecker networkChecker;

    public DownloadTask(Context context) {
        this.context = context;
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are left out and
     * deserialize reads them back as null.
     */
    public String serialize() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("uri", uri);
            json.put("notifyId", notifyId);
            json.put("extras", extras);
            json.put("allowedNetworkTypes", allowedNetworkTypes);
            json.put("status", status);
            json.put("filePath", filePath);
            return json.toString();
        } catch (JSONException e) {
            // These string and int values cannot trigger a JSONException, so one is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null for data that isn't a stored task.
     */
    public static DownloadTask deserialize(String data) {
        try {
            // Text that is not a JSON object makes this constructor throw, which turns into a null
            // result.
            JSONObject json = new JSONObject(data);
            DownloadTask task = new DownloadTask(com.daldato.library.notify.AppContext.getContext());
            task.id = json.optString("id", null);
            task.uri = json.optString("uri", null);
            task.notifyId = json.optString("notifyId", null);
            task.extras = json.optString("extras", null);
            task.allowedNetworkTypes = json.optString("allowedNetworkTypes", null);
            // A missing status reads as 0, which matches none of the STATUS constants.
            task.status = json.optInt("status");
            task.filePath = json.optString("filePath", null);
            return task;
        } catch (JSONException e) {
            return null;
        }
    }
}
