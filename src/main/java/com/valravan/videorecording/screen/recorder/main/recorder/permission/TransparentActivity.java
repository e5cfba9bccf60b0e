/*
 * Starts a transparent activity in a new task that consumes key presses. Each time it becomes
 * visible it runs a stored UI callback, and it can close itself after a delay. start() stores the
 * callback in a static field and launches through a PendingIntent. onStart posts the callback and,
 * if kill_time is positive, schedules a quit broadcast tagged with this activity's affinity.
 * onStop clears the callback, so a later restart does not run it again.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

public class TransparentActivity extends QuitBroadcastActivity {

    /**
     * 需要在透明Activity显示后回调
     */
    private static Runnable pendingAction;

    @Override
    public String getActivityAlias() {
        return "透明 Activity";
    }

    @Override
    protected String getQuitAffinity() {
        return "transparent";
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            int autoFinishTime = intent.getIntExtra("kill_time", 0);
            // A zero or negative kill_time, including a missing extra, turns auto-closing off.
            if (autoFinishTime > 0) {
                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The quit is sent as a broadcast tagged "transparent", which matches
                        // getQuitAffinity, rather than a direct finish.
                        QuitBroadcastActivity.sendQuitIncludeBroadcast("transparent");
                    }
                }, autoFinishTime);
            }
        }
        // The callback is posted rather than run inline, so it runs after onStart returns.
        if (pendingAction != null) {
            ThreadUtils.post(pendingAction);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pendingAction = null;
    }

    /**
     * @param runnable   activity开始后需要执行的UI回调
     * @param killAfterMillis 一段时间后自动结束当前activity
     */
    public static void start(Context context, Runnable runnable, int killAfterMillis) {
        // Stored before launching so onStart can see it. A second start() before the first onStop
        // replaces the first callback.
        pendingAction = runnable;
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.putExtra("kill_time", killAfterMillis);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras, so the latest kill_time is the one delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key-down is reported as handled, so default key handling such as back does not run
        // here.
        return true;
    }
}
