package io.reactivex.android.messaging;

import io.reactivex.android.messaging.task.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push-messaging SDK: no push service is reached, so no message arrives. It
 * keeps the task registered for each message type and the analytics hook.
 */
public class RxMessaging {
    public static final String ACTIVITY_MSG = "ACTIVITY_MSG";

    private static final RxMessaging INSTANCE = new RxMessaging();

    private final Map<String, Class<? extends Task>> tasks = new HashMap<>();
    private FireEventAnalytics eventAnalytics;

    public static RxMessaging instance() {
        return INSTANCE;
    }

    public RxMessaging addTask(String type, Class<? extends Task> task) {
        tasks.put(type, task);
        return this;
    }

    public RxMessaging setEventAnalytics(FireEventAnalytics eventAnalytics) {
        this.eventAnalytics = eventAnalytics;
        return this;
    }
}
