package app.firelytics.event;

import android.content.Context;

import app.firelytics.Firelytic;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Firelytics event builder: the event is accepted and dropped, with no network;
 * recording only marks its action as done in {@link Firelytic}.
 */
public class FirelyticEvent {
    private final Map<String, String> params = new HashMap<>();
    private int action;

    private FirelyticEvent() {
    }

    public static FirelyticEvent with(Context context) {
        return new FirelyticEvent();
    }

    public FirelyticEvent action(int action) {
        this.action = action;
        return this;
    }

    public FirelyticEvent addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public FirelyticEvent delay(long delay, TimeUnit unit) {
        return this;
    }

    public void record() {
        Firelytic.instance().markRecorded(action);
    }
}
