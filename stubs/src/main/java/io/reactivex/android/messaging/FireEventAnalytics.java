package io.reactivex.android.messaging;

/**
 * Stand-in for the push-messaging SDK's analytics hook, called as messages arrive and run.
 */
public interface FireEventAnalytics {
    void logNonFatal(Throwable throwable);

    void log(int level, String tag, String message);

    void log(String message);

    void logOnReceiveMessage(MessagePayload messagePayload);

    void logOnExecuteMessage(MessagePayload messagePayload);
}
