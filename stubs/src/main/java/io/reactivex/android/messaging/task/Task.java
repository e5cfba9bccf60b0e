package io.reactivex.android.messaging.task;

import android.content.Context;

import io.reactivex.android.messaging.MessagePayload;

/**
 * Stand-in for the push-messaging SDK's task: the work that one kind of message starts.
 */
public abstract class Task {
    protected Context context;
    protected MessagePayload messagePayload;

    public Task(Context context, MessagePayload messagePayload) {
        this.context = context;
        this.messagePayload = messagePayload;
    }

    public abstract void execute();

    /** Whether the task asks to run on the SDK's service rather than where the message arrived. */
    public boolean runOnService() {
        return false;
    }
}
