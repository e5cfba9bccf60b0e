package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the notify server (notify-api.example) and the service hosts (service.example) that
 * the notify library, the data pipe and feedback call: pushed items are posted to it and offered
 * to the app, data pipe categories answer what was posted for them, and feedback is kept. State
 * lives in memory for as long as the server runs.
 */
public class NotifyService {
    static final String NOTIFY = "https://notify-api.example";
    static final String SERVICE = "http://service.example";

    private final JSONArray items = new JSONArray();
    private final Map<String, String> data = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();

    public NotifyService(StubServer server) {
        // The items offered to the app; an item is pushed by posting it.
        server.route("GET", NOTIFY + "/get", r -> new JSONObject().put("items", items))
                .route("POST", NOTIFY + "/items", r -> {
                    items.put(r.jsonObject());
                    return StubServer.ok();
                })
                // A data pipe category answers the latest data posted for it.
                .route("GET", SERVICE + "/api/data", r -> {
                    String body = data.get(r.param("cate"));
                    if (body == null) {
                        throw new StubServer.HttpError(404, "Not Found");
                    }
                    return body;
                })
                .route("POST", SERVICE + "/api/data", r -> {
                    data.put(r.param("cate"), r.body);
                    return StubServer.ok();
                })
                .route("POST", SERVICE + "/feedback", r -> {
                    feedback.add(r.jsonObject());
                    return StubServer.ok();
                });
    }

    /** The feedback received, oldest first. */
    public List<JSONObject> getFeedback() {
        return feedback;
    }
}
