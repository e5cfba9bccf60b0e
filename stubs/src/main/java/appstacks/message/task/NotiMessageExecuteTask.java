package appstacks.message.task;

import android.content.Context;

import io.reactivex.android.messaging.MessagePayload;
import io.reactivex.android.messaging.task.Task;

/**
 * Stand-in for the appstacks SDK's notification-message task: no push service delivers one here,
 * and the message is dropped.
 */
public class NotiMessageExecuteTask extends Task {
    public NotiMessageExecuteTask(Context context, MessagePayload messagePayload) {
        super(context, messagePayload);
    }

    @Override
    public void execute() {
    }
}
